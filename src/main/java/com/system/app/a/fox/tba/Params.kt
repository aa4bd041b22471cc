/*
 * Supplies device identifiers: an Android id that falls back to a random install id kept in the
 * user store, the network operator code, and the app's package info, plus a shared IO scope for
 * background work.
 */
package com.system.app.a.fox.tba

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager
import com.system.app.a.fox.app.FoxApplication
import com.system.app.a.fox.utils.Store
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object Params {
    var installId = Store.userStore.decodeString("app_install_id", "")

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others launched on this
     * scope.
     */
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    init {
        // Resolves the ids on load, so a fallback install id is created and stored early
        androidId()
        mccMnc()
    }

    fun androidId(): String {
        var deviceId = ""
        try {
            deviceId = Settings.Secure.getString(
                FoxApplication.instance.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        } catch (e: Exception) {
            deviceId = ""
        }
        // A null or empty ANDROID_ID falls back to the install id, which is generated once and
        // stored so later calls and launches reuse it.
        if (deviceId.isNullOrEmpty()) {
            if (installId.isNullOrEmpty()) {
                installId = UUID.randomUUID().toString()
                Store.userStore.encode("app_install_id", installId)
            }
            deviceId = installId ?: ""
        }
        return deviceId
    }


    fun mccMnc(): String {
        var netMccMnc = ""
        try {
            val manager =
                FoxApplication.instance.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Empty when no operator is registered; otherwise the MCC followed by the MNC.
            netMccMnc = manager.networkOperator ?: ""
        } catch (e: Exception) {
            netMccMnc = ""
        }
        return netMccMnc
    }

    val packageInfo =
        FoxApplication.instance.packageManager.getPackageInfo(FoxApplication.instance.packageName, 0)

}
