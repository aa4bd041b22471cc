// Stand-in for the Shadowsocks core library (not served here). A device-level VPN is a host this
// machine lacks: the "service" lives in the app's process, loads the chosen profile, moves its
// state Connecting -> Connected (or Stopped when the profile is missing) and reports the device's
// traffic rates to the bound connections.
package com.github.shadowsocks

import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.preference.DataStore

/**
 * Unlike the library, where the service runs a real tunnel in its own process, this stub keeps the
 * service in the app's process. start only looks up the profile on the main looper and moves to
 * Connected, or to Stopped with "profile not found"; it never opens a tunnel.
 */
object Core {
    lateinit var app: Application
    lateinit var configureIntent: (Context) -> PendingIntent
    val deviceStorage: Context by lazy { app.createDeviceProtectedStorageContext() }
    val user by lazy { app.getSystemService(UserManager::class.java)!! }
    val packageInfo get() = app.packageManager.getPackageInfo(app.packageName, 0)
    val notification by lazy { app.getSystemService(NotificationManager::class.java)!! }

    val service = Service()

    fun startService() = service.start()
    fun stopService() = service.stop()

    class Service : IShadowsocksService {
        private val handler = Handler(Looper.getMainLooper())
        private val callbacks = mutableMapOf<IShadowsocksServiceCallback, Long>()
        override var state = BaseService.State.Idle.ordinal
        private var profileName: String? = null
        private var lastTx = android.net.TrafficStats.getTotalTxBytes()
        private var lastRx = android.net.TrafficStats.getTotalRxBytes()

        private fun change(state: BaseService.State, msg: String? = null) {
            this.state = state.ordinal
            callbacks.keys.toList().forEach { it.stateChanged(state.ordinal, profileName, msg) }
        }

        fun start() {
            change(BaseService.State.Connecting)
            handler.post {
                val profile = PrivateDatabase.profileDao[DataStore.profileId]
                profileName = profile?.name
                if (profile == null) change(BaseService.State.Stopped, "profile not found") else {
                    change(BaseService.State.Connected)
                    report()
                }
            }
        }

        fun stop() {
            change(BaseService.State.Stopping)
            handler.post { change(BaseService.State.Stopped) }
        }

        private fun report() {
            if (state != BaseService.State.Connected.ordinal) return
            val timeout = callbacks.values.filter { it > 0 }.minOrNull() ?: return
            val tx = android.net.TrafficStats.getTotalTxBytes()
            val rx = android.net.TrafficStats.getTotalRxBytes()
            // Rates come from device-wide TrafficStats deltas, not from tunnel traffic, scaled by
            // the smallest positive timeout. For example, 5000 bytes sent over a 500 ms timeout
            // gives 10000 bytes per second.
            val stats = TrafficStats((tx - lastTx).coerceAtLeast(0) * 1000 / timeout, (rx - lastRx).coerceAtLeast(0) * 1000 / timeout)
            lastTx = tx
            lastRx = rx
            callbacks.filter { it.value > 0 }.keys.forEach { it.trafficUpdated(DataStore.profileId, stats) }
            handler.postDelayed({ report() }, timeout)
        }

        override fun registerCallback(cb: IShadowsocksServiceCallback) { callbacks.putIfAbsent(cb, 0L) }
        override fun unregisterCallback(cb: IShadowsocksServiceCallback) { callbacks.remove(cb) }
        override fun startListeningForBandwidth(cb: IShadowsocksServiceCallback, timeout: Long) {
            val first = callbacks.values.none { it > 0 }
            callbacks[cb] = timeout
            if (first) handler.postDelayed({ report() }, timeout)
        }
        override fun stopListeningForBandwidth(cb: IShadowsocksServiceCallback) { if (cb in callbacks) callbacks[cb] = 0L }
    }
}
