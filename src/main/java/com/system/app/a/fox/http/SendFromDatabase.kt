/*
 * Uploads every stored event row as one JSON array and deletes those rows once the server answers
 * with 200. The mutex makes checking and starting sendJob one atomic step, so at most one upload
 * job runs from this object; a call made while a job is active does nothing. Each run makes up to
 * two attempts, 10 seconds apart, and leaves the rows in place if both fail. resend waits 65
 * seconds, then calls send every 65 seconds without end.
 */
package com.system.app.a.fox.http

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.system.app.a.fox.tba.databse.TBAEventDatabaseV2
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder

object SendFromDatabase : ApiServers() {
    private var sendJob: Job? = null
    private val lock = Mutex()
    suspend fun resend() {
        delay(65000)
        while (true) {
            send()
            delay(65000)
        }
    }

    suspend fun send() {
        lock.withLock {
            // "!= true" treats a job that has never started (null) the same as a finished one.
            if (sendJob?.isActive != true) {
                sendJob = coroutineScope.launch {
                    val paramsData = TBAEventDatabaseV2.database.getDao()
                        .getParamsDataList()
                    // Nothing is sent when there are no stored rows.
                    if (paramsData.isNullOrEmpty()) {
                        return@launch
                    }

                    val strJson = if (paramsData.isEmpty()) {
                        ""
                    } else {
                        val listJson: MutableList<JSONObject> = mutableListOf()
                        paramsData.forEach { data ->
                            listJson.add(JSON.parseObject(data.data))
                        }
                        JSON.toJSONString(listJson)
                    }
                    if (strJson.isEmpty()) {
                        return@launch
                    }
                    // Two attempts, i = 0 and i = 1.
                    for (i in 0..1) {
                        val builder =
                            Request.Builder().url("$host?schaefer=&scruple=${URLEncoder.encode("1.1.2")}&sendFromDb=1")
                        val params = strJson.toRequestBody()
                        builder.post(params)
                        OkHttp.addHeader(builder)
                        val call = OkHttp.client.newCall(builder.build())
                        val result = call.join()
                        if (result) {
                            // Only the rows read at the start are deleted, so rows added during
                            // the upload stay for the next run.
                            TBAEventDatabaseV2.database.getDao().deleteParamsData(paramsData)
                            // Cancelling its own job ends this coroutine at its next suspension
                            // point; the break stops the loop right away.
                            this@launch.cancel()
                            break
                        }
                        // It also waits after the second failed attempt, so a job that fails holds
                        // off new uploads for about 20 seconds plus request time.
                        delay(10000)
                    }
                    if (this@launch.isActive) {
                        this@launch.cancel()
                    }
                }
            }
        }
    }
}
