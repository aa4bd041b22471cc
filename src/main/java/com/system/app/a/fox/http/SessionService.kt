/*
 * Sends a "session" event built from Comm with the current logId, plus an empty "dandy" object. It
 * makes up to two attempts, 10 seconds apart. If neither gets a 200, the event goes to saveParams.
 * On success it cancels the calling scope, and the isActive check relies on that to tell success
 * from failure. Any exception is swallowed.
 */
package com.system.app.a.fox.http

import com.alibaba.fastjson.JSONObject
import com.system.app.a.fox.http.bean.Comm
import com.system.app.a.fox.utils.logId
import com.system.app.a.fox.utils.toJSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

object SessionService : ApiServers() {
    suspend fun CoroutineScope.send() {
        try {
            val business = toJSONObject(Comm(
                logId = logId
            ))
            business["dandy"] = JSONObject()
            for (i in 0..1) {
                val call = OkHttp.client.newCall(getRequest(business, "session"))
                val result = call.join()
                if (result) {
                    // This cancels the caller's whole scope, not just this function, so other work
                    // in that scope stops too.
                    this@send.cancel()
                    break
                }
                delay(10000)
            }
            if (this@send.isActive) {
                saveParams(business)
            }
        } catch (ignored: Throwable) {
        }
    }
}
