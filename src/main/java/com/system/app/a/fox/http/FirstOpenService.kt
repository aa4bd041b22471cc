/*
 * Posts the common fields with an empty first_open object. Only a successful join sets
 * fox_is_first_open_success in userStore; a failed one keeps the body through saveParams.
 */
package com.system.app.a.fox.http

import com.alibaba.fastjson.JSONObject
import com.system.app.a.fox.http.bean.Comm
import com.system.app.a.fox.utils.Store
import com.system.app.a.fox.utils.logId
import com.system.app.a.fox.utils.toJSONObject
import kotlinx.coroutines.launch

object FirstOpenService : ApiServers() {
    fun send() {
        coroutineScope.launch {
            val business = toJSONObject(Comm(logId))
            business["first_open"] = JSONObject()
            if (OkHttp.client.newCall(getRequest(business, "first_open")).join()) {
                Store.userStore.encode("fox_is_first_open_success", true)
            } else {
                saveParams(business)
            }
        }
    }
}
