/*
 * Reacts to system and in-app broadcasts. Connectivity and Wi-Fi actions work out whether the
 * active network uses Wi-Fi, and only a change from NoticeHelper.wifiEnable stores the new value
 * and may show a network-changed notification. Screen events are only logged. The two custom
 * actions cancel a notification by id or show one again by type. The companion holds an instance
 * and a registration flag that this class itself never reads.
 */
package com.system.app.a.fox.notice.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.system.app.a.fox.app.FoxApplication
import com.system.app.a.fox.notice.NoticeHelper
import com.system.app.a.fox.refer.ReferHelper
import com.system.app.a.fox.utils.log

class NoticeActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or action does nothing; the context parameter is never used, since the
        // system service comes from the application instance.
        intent?.action?.also {
            var enable: Boolean
            when (it) {
                ConnectivityManager.CONNECTIVITY_ACTION, WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                    log("NoticeHelper", "wifi state changed")
                    // Starting at false means no active network, or no capabilities for it, counts
                    // as Wi-Fi off.
                    enable = false
                    val connectivityManager = FoxApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetwork = connectivityManager.activeNetwork
                    if (activeNetwork != null) {
                        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                        if (capabilities != null) {
                            enable = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        }
                    }
                    // Several of these actions can arrive for one change, so comparing with the
                    // stored value lets only a real on/off flip through; two broadcasts both
                    // reporting Wi-Fi notify once. The new value is stored even when the time
                    // check below then skips the notification.
                    if (NoticeHelper.wifiEnable != enable) {
                        NoticeHelper.wifiEnable = enable
                        // True only once ReferHelper.getRefer has stored referModel 1.
                        if (ReferHelper.referResult()) {
                            // referred installs are only notified 20 minutes after a cold launch
                            if (System.currentTimeMillis() - NoticeHelper.coldLauncherTime > 1200000L) {
                                NoticeHelper.showNetworkChangedNotification()
                            }
                        } else {
                            NoticeHelper.showNetworkChangedNotification()
                        }
                    }
                }
                Intent.ACTION_SCREEN_ON -> {
                    log("NoticeHelper","screen on");
                }
                Intent.ACTION_USER_PRESENT -> {
                    log("NoticeHelper","user present");
                }
                Intent.ACTION_SCREEN_OFF -> {
                    log("NoticeHelper","screen off");
                }
                "cancel_action" -> {
                    // A missing id falls back to 0, so cancel(0) runs.
                    val id = intent.getIntExtra("id", 0)
                    NoticeHelper.mManager.cancel(id)
                }
                "retry_action" -> {
                    val type = intent.getIntExtra("type", 1)
                    // Intents with isRetry set are ignored; the others show the notification of
                    // the given type (default 1), passing true.
                    if (!intent.getBooleanExtra("isRetry", false)) {
                        NoticeHelper.showNotification(type, true)
                    }
                }
            }
        }
    }

    companion object {
        //监听wifi广播
        var receiver: NoticeActionReceiver? = null
        var isRegisterReceiver: Boolean = false
    }
}
