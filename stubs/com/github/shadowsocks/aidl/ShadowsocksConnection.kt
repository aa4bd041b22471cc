// Stand-in for the Shadowsocks core's service connection (see stubs/com/github/shadowsocks/Core.kt):
// connect binds to the in-process service and hands its callbacks on to the app's Callback.
package com.github.shadowsocks.aidl

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService

class TrafficStats(val txRate: Long, val rxRate: Long)

interface IShadowsocksServiceCallback {
    fun stateChanged(state: Int, profileName: String?, msg: String?)
    fun trafficUpdated(profileId: Long, stats: TrafficStats)
}

interface IShadowsocksService {
    val state: Int
    fun registerCallback(cb: IShadowsocksServiceCallback)
    fun unregisterCallback(cb: IShadowsocksServiceCallback)
    fun startListeningForBandwidth(cb: IShadowsocksServiceCallback, timeout: Long)
    fun stopListeningForBandwidth(cb: IShadowsocksServiceCallback)
}

/**
 * Unlike the library's connection, this stub never binds a service and ignores listenForDeath.
 * connect calls onServiceConnected itself with the in-process Core.service, which registers
 * serviceCallback and resumes bandwidth listening when bandwidthTimeout is positive.
 */
class ShadowsocksConnection(private val listenForDeath: Boolean) : ServiceConnection {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats) {}
        fun trafficPersisted(profileId: Long) {}
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
    }

    var callbackRegistered = false
    var connectionActive = false
    var callback: Callback? = null
    var service: IShadowsocksService? = null
    var bandwidthTimeout = 0L
        set(value) {
            field = value
            service?.startListeningForBandwidth(serviceCallback, value)
        }

    val serviceCallback = object : IShadowsocksServiceCallback {
        override fun stateChanged(state: Int, profileName: String?, msg: String?) {
            callback?.stateChanged(BaseService.State.values()[state], profileName, msg)
        }
        override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
            callback?.trafficUpdated(profileId, stats)
        }
    }

    fun connect(context: Context, callback: Callback) {
        if (connectionActive) return
        connectionActive = true
        this.callback = callback
        onServiceConnected(null, null)
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        val service = Core.service
        this.service = service
        service.registerCallback(serviceCallback)
        callbackRegistered = true
        if (bandwidthTimeout > 0) service.startListeningForBandwidth(serviceCallback, bandwidthTimeout)
        callback?.onServiceConnected(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
        callback?.onServiceDisconnected()
    }
}
