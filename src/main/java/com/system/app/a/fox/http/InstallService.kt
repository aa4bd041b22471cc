/*
 * Posts the common fields with an Install object's fields under install. A false join keeps the
 * body through saveParams so it can be sent again.
 */
package com.system.app.a.fox.http

import com.system.app.a.fox.http.bean.Comm
import com.system.app.a.fox.http.bean.Install
import com.system.app.a.fox.utils.logId
import com.system.app.a.fox.utils.toJSONObject
import kotlinx.coroutines.launch

object InstallService : ApiServers() {
    fun send() {
        coroutineScope.launch {
            val business = toJSONObject(Comm(logId))
            business["install"] = toJSONObject(Install())
            if (!OkHttp.client.newCall(getRequest(business, "install")).join()) {
                saveParams(business)
            }
        }
    }
}
