/*
 * Base for API senders. It supplies the host URL, an IO coroutine scope whose uncaught errors are
 * only logged, a builder for POST requests with the shared headers, and storage of unsent JSON
 * bodies in the event database. Each subclass instance gets its own scope.
 */
package com.system.app.a.fox.http

import com.alibaba.fastjson.JSONObject
import com.system.app.a.fox.http.bean.ParamsData
import com.system.app.a.fox.tba.databse.TBAEventDatabaseV2
import com.system.app.a.fox.utils.log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder

abstract class ApiServers {

    /**
     * Read on every access: the fox.api.host system property wins, otherwise the built-in URL is
     * used.
     */
    val host get() = System.getProperty("fox.api.host") ?: "https://api.example/beguile/abscond/prodigal/thyme"

    val coroutineExceptionHandler: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        // Errors thrown in coroutines on this scope stop there and become a log line; an exception
        // without a message logs an empty string.
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            log("ApiServers", exception.message ?: "" )
        }
    }

    val coroutineScope = CoroutineScope(Dispatchers.IO+coroutineExceptionHandler)

    fun getRequest(jsonObject: JSONObject, key:String): Request {
        val builder = Request.Builder()
        // Same base query as AdService's inline request, plus "&key=1" so the server can tell the
        // request kind.
        builder.url("$host?schaefer=&scruple=${URLEncoder.encode("1.1.2")}&$key=1")

        val requestBody: RequestBody =
            jsonObject.toJSONString().toRequestBody()

        builder.method("POST", requestBody);
        OkHttp.addHeader(builder)
        return builder.build()
    }

    /**
     * Stores the body as a JSON string row through the DAO. It runs on the caller's thread.
     */
    fun saveParams(jsonObject: JSONObject){
        TBAEventDatabaseV2.database.getDao().insertParams(ParamsData(jsonObject.toJSONString()))
    }
}
