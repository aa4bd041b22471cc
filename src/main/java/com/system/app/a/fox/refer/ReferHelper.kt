/*
 * Works out once how the app was installed and remembers it. getRefer retries loadRefer.
 * parseRefer sorts the referrer string into a Firebase "cvv" user property and a boolean, which is
 * saved as referModel 1 or 2 for referResult. loadRefer wraps the callback-based
 * InstallReferrerClient in a suspend call, and ReferrerListener resumes it and closes the
 * connection. On success it also copies the referrer details into a separate MMKV store and calls
 * InstallService.send. A null result means "unknown, try again" and is never saved.
 */
package com.system.app.a.fox.refer

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.system.app.a.fox.app.FoxApplication
import com.system.app.a.fox.firebase.FireBaseHelper
import com.system.app.a.fox.http.InstallService
import com.system.app.a.fox.utils.Store
import com.system.app.a.fox.utils.log
import com.tencent.mmkv.MMKV
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object ReferHelper {

    val mmkv = MMKV.mmkvWithID("fox_install_refer_store",0)

    var referJob: Job? = null

    /**
     * Before anything is stored, decodeInt gives MMKV's default 0, so an install that is not yet
     * sorted counts as not referred.
     */
    fun referResult() : Boolean {
        val referModel = Store.userStore.decodeInt("referModel")
        return referModel == 1
    }

    /**
     * Makes up to three attempts, each capped at 15 s, with a 5 s pause after every null. Three
     * timeouts take about 3 × (15 + 5) = 60 s, and then the scope is cancelled without saving
     * referModel.
     */
    suspend fun getRefer(scope: CoroutineScope) {
        var index = 0
        while (true) {
            val result = withTimeoutOrNull(15000L) {
                parseRefer()
            }
            log("ReferHelper","parse refer count: $index, result: $result")
            if (result != null) {
                Store.userStore.encode("referModel", if (result) 1 else 2)
                // This cancels the whole scope that was passed in, not only this loop, so any
                // other work started in it stops too.
                scope.cancel()
                break
            } else {
                delay(5000)
            }
            index ++
            if (index > 2) {
                scope.cancel()
                break
            }
        }
    }

    private suspend fun parseRefer() : Boolean? {
        // An empty referrer is treated like a failure, so getRefer tries again.
        val refer = loadRefer() ?: return null
        if (refer.isEmpty()) {
            return null
        } else if (refer.contains("fb4a", true)) {
            FireBaseHelper.setUserProperty("cvv", "fb")
            return true
        } else if (refer.contains("gclid", true) || refer.contains("not%20set", true) || refer.contains("not set", true) || refer.contains("youtubeads", true)) {
            FireBaseHelper.setUserProperty("cvv", "gg")
            return true
        } else if (refer.contains("organic", true)) {
            FireBaseHelper.setUserProperty("cvv", "orgnic")
            return false
        } else {
            FireBaseHelper.setUserProperty("cvv", "other")
            return false
        }
    }

    private suspend fun loadRefer() : String? {
        return suspendCancellableCoroutine { continuation ->
            val referrerClient = InstallReferrerClient.newBuilder(FoxApplication.instance).build()
            // When withTimeoutOrNull cancels after 15 s, this closes the client so the connection
            // is not left open.
            continuation.invokeOnCancellation { endConnection(referrerClient) }
            try {
                referrerClient.startConnection(ReferrerListener(continuation,referrerClient))
            } catch (e: Throwable) {
                // If startConnection throws, the call resumes with null at once instead of waiting
                // for the timeout.
                continuation.resume(null)
                endConnection(referrerClient)
            }
        }
    }

    /**
     * Any error from closing is ignored, because close is reached from several success, failure
     * and cancel paths.
     */
    private fun endConnection(client: InstallReferrerClient) {
        try {
            client.endConnection()
        } catch (_: Throwable) {
        }
    }

    private class ReferrerListener(private val callback: CancellableContinuation<String?>, private val client: InstallReferrerClient) : InstallReferrerStateListener {
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                try {
                    // The referrer is read first so it can be returned; a null referrer is stored
                    // as an empty string.
                    val refer = client.installReferrer.installReferrer
                    mmkv.encode("fox_refer_url", client.installReferrer.installReferrer ?: "")
                    mmkv.encode("fox_install_refer_version", client.installReferrer.installVersion ?: "1.1.2")
                    mmkv.encode("fox_referrer_click_timestamp_seconds", client.installReferrer.referrerClickTimestampSeconds)
                    mmkv.encode("fox_referrer_click_timestamp_server_seconds", client.installReferrer.referrerClickTimestampServerSeconds)
                    mmkv.encode("fox_install_begin_timestamp_seconds", client.installReferrer.installBeginTimestampSeconds)
                    mmkv.encode("fox_install_begin_timestamp_server_seconds", client.installReferrer.installBeginTimestampServerSeconds)
                    InstallService.send()
                    // If any getter or write above throws, the catch resumes with null, and some
                    // of the MMKV keys may already have been written.
                    callback.resume(refer)
                    endConnection(client)
                } catch (e: Throwable) {
                    callback.resume(null)
                    endConnection(client)
                }
            } else {
                callback.resume(null)
                endConnection(client)
            }
        }

        override fun onInstallReferrerServiceDisconnected() {
            // A lost connection counts as a failed attempt and yields null.
            callback.resume(null)
            endConnection(client)
        }
    }
}
