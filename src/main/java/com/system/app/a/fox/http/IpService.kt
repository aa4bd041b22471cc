package com.system.app.a.fox.http

import com.system.app.a.fox.http.bean.Comm
import com.system.app.a.fox.utils.logId
import com.system.app.a.fox.utils.toJSONObject
import kotlinx.coroutines.launch

/** Asks the API for the device's public ip; the answer's body is the ip, "" until it comes. */
object IpService : ApiServers() {
    var ip = ""

    fun send() {
        coroutineScope.launch {
            // A failed call must not throw: that would end the object's scope for later sends.
            runCatching { OkHttp.client.newCall(getRequest(toJSONObject(Comm(logId)), "ip")).execute() }.getOrNull()?.use {
                if (it.code == 200) ip = it.body!!.string().trim()
            }
        }
    }
}
