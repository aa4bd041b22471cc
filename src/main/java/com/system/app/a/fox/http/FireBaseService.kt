/*
 * Runs on the shared scope. The common Comm(logId) fields get the event nested under its name and
 * are posted to the event path. If join returns false, the whole body goes to saveParams.
 */
package com.system.app.a.fox.http

import com.alibaba.fastjson.JSONObject
import com.system.app.a.fox.http.bean.Comm
import com.system.app.a.fox.utils.logId
import com.system.app.a.fox.utils.toJSONObject
import kotlinx.coroutines.launch

/** Sends each Firebase event, with its parameters, to the API too. */
object FireBaseService : ApiServers() {
    fun send(key: String, map: MutableMap<String, String>?) {
        coroutineScope.launch {
            val business = toJSONObject(Comm(logId))
            // A null map still sends the key, with an empty object.
            business[key] = JSONObject().apply { map?.let { putAll(it) } }
            if (!OkHttp.client.newCall(getRequest(business, "event")).join()) {
                saveParams(business)
            }
        }
    }
}
