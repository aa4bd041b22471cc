/*
 * One MockWebServer serves the whole class and is reached through the fox.api.host system
 * property. Its dispatcher records every path and body and answers with settable codes, so posts
 * can fail into Room and later succeed. Polling happens in real time because the posts run on
 * other threads.
 */
package com.system.app.a.fox.http

import com.alibaba.fastjson.JSON
import com.google.android.gms.ads.AdValue
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.system.app.a.fox.ad.AdPosition
import com.system.app.a.fox.ad.bean.AdItem
import com.system.app.a.fox.ad.bean.ResultInterAd
import com.system.app.a.fox.tba.databse.TBAEventDatabaseV2
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Events sent to a local API server, kept in Room when it fails and sent again from there. */
@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    companion object {
        val server = MockWebServer()
        /**
         * Server threads write to this list while the test reads it, hence a copy-on-write list.
         */
        val requests = java.util.concurrent.CopyOnWriteArrayList<Pair<String, String>>()
        @Volatile var code = 500
        @Volatile var adCodes = mutableListOf<Int>()

        @BeforeClass @JvmStatic
        fun start() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val body = request.body.readUtf8()
                    requests.add(request.path!! to body)
                    // Ad revenue bodies (those containing continuo) take codes from adCodes in
                    // turn, then 200. The ip call always gets 200, and everything else gets code.
                    // With adCodes [500], the first ad post fails and the retry succeeds.
                    val answer = if (body.contains("continuo")) adCodes.removeFirstOrNull() ?: 200
                        else if (request.path!!.contains("&ip=1")) 200 else code
                    // Every answer has the same body, which IpService stores as the ip.
                    return MockResponse().setResponseCode(answer).setBody("203.0.113.7")
                }
            }
            server.start()
            System.setProperty("fox.api.host", server.url("/api").toString())
        }

        @AfterClass @JvmStatic
        fun stop() {
            // Points the API host away from the stopped server for whatever runs next.
            System.setProperty("fox.api.host", "http://127.0.0.1:9/")
            server.shutdown()
        }
    }

    private fun waitFor(done: () -> Boolean) {
        // 600 polls at 100 ms give about one minute.
        repeat(600) { if (done()) return; Thread.sleep(100) }
        throw AssertionError("timed out")
    }

    /**
     * Each call's kind is marked in its path as &key=1.
     */
    private fun sent(key: String) = requests.filter { it.first.contains("&$key=1") }.map { it.second }

    @Test
    fun startEventsFailIntoRoomAndAreResent() {
        val dao = TBAEventDatabaseV2.database.getDao()
        // With code 500 the start posts fail, so their bodies end up in Room.
        waitFor { sent("session").size >= 2 && dao.getParamsDataList().any { it.data.contains("dandy") } }
        assertTrue(sent("first_open").last().contains("first_open"))
        assertTrue(Firebase.analytics.events.any { it.first == "start_a" })
        waitFor { dao.getParamsDataList().any { it.data.contains("start_a") } }

        code = 200
        // Each poll resends from Room; the table is empty once a resend gets 200.
        waitFor { runBlocking { SendFromDatabase.send() }; dao.getParamsDataList().isEmpty() }
        val resent = sent("sendFromDb").last()
        // The stored rows go out together as one JSON array.
        assertTrue(JSON.parseArray(resent).size > 1)
        assertTrue(resent.contains("dandy"))
        assertTrue(resent.contains("first_open"))
    }

    @Test
    fun adPaidEventIsRetriedUntilSentWithTheDeviceIp() {
        IpService.send()
        waitFor { IpService.ip == "203.0.113.7" }
        adCodes = mutableListOf(500)
        // AdValue is in micros, so 6000 means 0.006 USD, the VALUE logged to Firebase.
        AdService.send(AdValue(AdValue.PrecisionType.PRECISE, "USD", 6000), ResultInterAd(AdItem("connect-1", 1, 1)), AdPosition.connect)
        waitFor { requests.count { it.second.contains("continuo") } == 2 }
        val event = JSON.parseObject(requests.last { it.second.contains("continuo") }.second).getJSONObject("continuo")
        assertEquals(6000L, event.getLongValue("maxim"))
        assertEquals("InterstitialAd", event.getString("heighten"))
        // c_i is the connect position's key, as in AdTest's config.
        assertEquals("c_i", event.getString("surly"))
        assertEquals("203.0.113.7", event.getString("infract"))
        assertTrue(Firebase.analytics.events.any { it.first == "Ad_Impression_Revenue" && it.second.getString("VALUE") == "0.006" })
        val pool = OkHttp.client.connectionPool
        // When every pooled connection is idle, no response was left open.
        waitFor { pool.connectionCount() > 0 && pool.idleConnectionCount() == pool.connectionCount() }
    }
}
