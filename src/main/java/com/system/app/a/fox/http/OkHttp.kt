/*
 * Holds one shared OkHttpClient and small request helpers, and turns an OkHttp call into a suspend
 * function. Call.join enqueues the call and resumes with true only for HTTP 200, and with false
 * for any other status or an IOException. Every response it gets, whatever its status, also starts
 * SendFromDatabase.send on the IO dispatcher, so stored events are retried each time a request
 * gets through.
 */
package com.system.app.a.fox.http

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import com.alibaba.fastjson.JSONObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume

object OkHttp {
    val client = OkHttpClient()

    fun addHeader(builder: Request.Builder) {
        builder.addHeader("Content-Type", "application/json")
    }

    /** Stamps the send time on an event built earlier. */
    fun addCommonProperty(params: JSONObject) {
        params["deadhead"] = System.currentTimeMillis()
    }
}

/**
 * Resumes only while the continuation is still active; otherwise it cancels it, so a cancelled
 * caller is never resumed.
 */
suspend fun Call.join() = suspendCancellableCoroutine {
    FirebasePerfOkHttpClient.enqueue(this, object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            if (it.isActive) {
                it.resume(false)
            } else {
                it.cancel()
            }
        }

        override fun onResponse(call: Call, response: Response) {
            // This runs in a new scope that nobody keeps or cancels, so the upload outlives the
            // caller.
            CoroutineScope(Dispatchers.IO).launch {
                SendFromDatabase.send()
            }
            // The body is never read; the status code is still available after close.
            response.close()
            if (it.isActive) {
                if (response.code == 200) {
                    it.resume(true)
                } else {
                    it.resume(false)
                }
            } else {
                it.cancel()
            }
        }

    })
}
