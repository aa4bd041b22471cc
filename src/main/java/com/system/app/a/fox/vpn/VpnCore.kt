/*
 * Keeps process-wide VPN client state in a singleton that receives Shadowsocks service callbacks
 * and passes them on to UI listeners. The service reports its state through onServiceConnected and
 * stateChanged, which keep currentState up to date. stateChanged and trafficUpdated then invoke
 * stateAction and speedAction, while the coroutine launched by startTimer raises connectedTime and
 * calls connectTimerAction. The chosen server is stored in Store.vpnStore as Gson JSON, and the
 * server list is rebuilt from remote config on every read of servers. Each listener is a single
 * nullable lambda, so assigning a new one replaces the previous one.
 */
package com.system.app.a.fox.vpn

import android.content.Context
import android.os.RemoteException
import android.util.Base64

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.util.TypeUtils
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.google.gson.Gson
import com.qulik.fox.app.R
import com.system.app.a.fox.app.FoxApplication
import com.system.app.a.fox.bean.ServerItem
import com.system.app.a.fox.firebase.RemoteHelper
import com.system.app.a.fox.utils.iconMap
import com.system.app.a.fox.utils.Store

import kotlin.math.ceil

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object VpnCore : ShadowsocksConnection.Callback {

    /**
     * Default entry that selectedServer returns when nothing is stored, and the starting value of
     * currentConnectedServer.
     */
    val fastServer = ServerItem(
        "** ** *** ***",
        "Smart Server",
        "fast",
        R.mipmap.smart,
        1
    )

    var currentConnectedServer = fastServer

    /**
     * Shared binding to the service; onBinderDied clears its fields by hand and then calls connect
     * on this same instance.
     */
    val connection = ShadowsocksConnection(false)

    /**
     * Starts as Idle and is then overwritten with whatever the service reports; isConnected and
     * trafficUpdated both read it.
     */
    var currentState = BaseService.State.Idle

    val connectedList = mutableListOf<String>()

    /**
     * Elapsed connection time in milliseconds. startTimerLoop adds 1000 on each tick and sets it
     * to 0 only when the loop ends by failure, so startTimer itself does not reset it.
     */
    var connectedTime = 0L

    /**
     * Receives (upload, download), each as a (value, unit) pair built by flowRate from txRate and
     * rxRate.
     */
    var speedAction: ((Pair<String, String>, Pair<String, String>) -> Unit)? = null

    /**
     * Called about once per second with connectedTime in milliseconds.
     */
    var connectTimerAction:((time: Long)->Unit)? = null

    var stateAction:  ((state: BaseService.State) -> Unit)? = null

    var connectJob: Job? = null

    var clickJob: Job? = null

    /**
     * Cancelling this job makes delay throw CancellationException, which startTimerLoop catches
     * and turns into a reset to zero.
     */
    var timeJob: Job? = null

    /**
     * Indexed by the number of times flowRate divided the rate by 1024.
     */
    val units = arrayOf("b/s", "Kb/s", "Mb/s")

    fun startTimer() {
        // Each call launches in a fresh MainScope and overwrites timeJob, so a running timer must
        // be cancelled first or both keep adding to connectedTime.
        timeJob = MainScope().launch { startTimerLoop() }
    }

    /**
     * There is no in-memory cache: every get decodes the "selectedServer" key and every set
     * re-encodes it, and a missing or empty value yields fastServer.
     */
    var selectedServer: ServerItem
        get() {
            return Store.vpnStore.decodeString("selectedServer", "").let {
                if (it.isNullOrEmpty()) {
                    fastServer
                } else {
                    // Gson builds a new ServerItem on each read, so the result is never the same
                    // object as fastServer or any entry in servers.
                    Gson().fromJson(it, ServerItem::class.java)
                }
            }
        }
        set(value) {
            Store.vpnStore.encode("selectedServer", Gson().toJson(value))
        }

    fun isConnected(): Boolean {
        return currentState == BaseService.State.Connected
    }

    /**
     * Rebuilt on every access. runCatching swallows any decoding or parsing exception, so the list
     * returned holds only the entries added before the failure and may be empty.
     */
    val servers: MutableList<ServerItem> get() {
        val resultList = mutableListOf<ServerItem>()
        runCatching {
            // Falls back to the built-in server list when the remote config has none
            val parseArray =
                JSON.parseArray(
                    String(
                        Base64.decode(
                            RemoteHelper.remoteConfig.getString("remote_s")
                                .let {
                                    // The chosen string is Base64-decoded with DEFAULT flags and
                                    // read as UTF-8 before JSON parsing.
                                    it.ifEmpty {
                                        "WwogIHsKICAgICJuYW1lIjogIkphcGFuIiwKICAgICJjb2RlIjogImpwIiwKICAgICJzZXJ2ZXJzIjogWwogICAgICB7CiAgICAgICAgImlwIjogIjUuMjUyLjE5OC43NiIsCiAgICAgICAgIm5hbWUiOiAiVG9reW8iLAogICAgICAgICJ3ZWlnaHQiOiAxCiAgICAgIH0KICAgIF0KICB9LAogIHsKICAgICJuYW1lIjogIkphcGFuIiwKICAgICJjb2RlIjogImpwIiwKICAgICJzZXJ2ZXJzIjogWwogICAgICB7CiAgICAgICAgImlwIjogIjE4NS4xNzIuMTE1LjExOSIsCiAgICAgICAgIm5hbWUiOiAiVG9reW8iLAogICAgICAgICJ3ZWlnaHQiOiAxCiAgICAgIH0KICAgIF0KICB9LAogIHsKICAgICJuYW1lIjogIkphcGFuIiwKICAgICJjb2RlIjogImpwIiwKICAgICJzZXJ2ZXJzIjogWwogICAgICB7CiAgICAgICAgImlwIjogIjE4NS4xNzIuMTE1LjgwIiwKICAgICAgICAibmFtZSI6ICJUb2t5byIsCiAgICAgICAgIndlaWdodCI6IDEKICAgICAgfQogICAgXQogIH0sCiAgewogICAgIm5hbWUiOiAiSmFwYW4iLAogICAgImNvZGUiOiAianAiLAogICAgInNlcnZlcnMiOiBbCiAgICAgIHsKICAgICAgICAiaXAiOiAiMTg1LjE3Mi4xMTIuOTIiLAogICAgICAgICJuYW1lIjogIlRva3lvIiwKICAgICAgICAid2VpZ2h0IjogMQogICAgICB9CiAgICBdCiAgfSwKICB7CiAgICAibmFtZSI6ICJVbml0ZWQgU3RhdGVzIiwKICAgICJjb2RlIjogInVzIiwKICAgICJzZXJ2ZXJzIjogWwogICAgICB7CiAgICAgICAgImlwIjogIjIxMy4xNTYuMTM2LjQyIiwKICAgICAgICAibmFtZSI6ICJNaWFtaSIsCiAgICAgICAgIndlaWdodCI6IDEKICAgICAgfQogICAgXQogIH0sCiAgewogICAgIm5hbWUiOiAiVW5pdGVkIFN0YXRlcyIsCiAgICAiY29kZSI6ICJ1cyIsCiAgICAic2VydmVycyI6IFsKICAgICAgewogICAgICAgICJpcCI6ICIyMTMuMTU2LjEzNi4zOSIsCiAgICAgICAgIm5hbWUiOiAiTWlhbWkiLAogICAgICAgICJ3ZWlnaHQiOiAxCiAgICAgIH0KICAgIF0KICB9LAogIHsKICAgICJuYW1lIjogIlVuaXRlZCBTdGF0ZXMiLAogICAgImNvZGUiOiAidXMiLAogICAgInNlcnZlcnMiOiBbCiAgICAgIHsKICAgICAgICAiaXAiOiAiMzEuMTMuMjEzLjkzIiwKICAgICAgICAibmFtZSI6ICJBdGxhbnRhIiwKICAgICAgICAid2VpZ2h0IjogMQogICAgICB9CiAgICBdCiAgfSwKICB7CiAgICAibmFtZSI6ICJVbml0ZWQgU3RhdGVzIiwKICAgICJjb2RlIjogInVzIiwKICAgICJzZXJ2ZXJzIjogWwogICAgICB7CiAgICAgICAgImlwIjogIjUuMTg4LjExMS45IiwKICAgICAgICAibmFtZSI6ICJTYW50YSBDbGFyYSIsCiAgICAgICAgIndlaWdodCI6IDEKICAgICAgfQogICAgXQogIH0sCiAgewogICAgIm5hbWUiOiAiQ2FuYWRhIiwKICAgICJjb2RlIjogImNhIiwKICAgICJzZXJ2ZXJzIjogWwogICAgICB7CiAgICAgICAgImlwIjogIjUxLjE2MS4xMzEuNjgiLAogICAgICAgICJuYW1lIjogIk1vbnRyZWFsIiwKICAgICAgICAid2VpZ2h0IjogMQogICAgICB9CiAgICBdCiAgfSwKICB7CiAgICAibmFtZSI6ICJDYW5hZGEiLAogICAgImNvZGUiOiAiY2EiLAogICAgInNlcnZlcnMiOiBbCiAgICAgIHsKICAgICAgICAiaXAiOiAiMTkyLjk5LjQyLjExMCIsCiAgICAgICAgIm5hbWUiOiAiTW9udHJlYWwiLAogICAgICAgICJ3ZWlnaHQiOiAxCiAgICAgIH0KICAgIF0KICB9LAogIHsKICAgICJuYW1lIjogIkNhbmFkYSIsCiAgICAiY29kZSI6ICJjYSIsCiAgICAic2VydmVycyI6IFsKICAgICAgewogICAgICAgICJpcCI6ICI1MS43OS42OS44IiwKICAgICAgICAibmFtZSI6ICJNb250cmVhbCIsCiAgICAgICAgIndlaWdodCI6IDEKICAgICAgfQogICAgXQogIH0sCiAgewogICAgIm5hbWUiOiAiQ2FuYWRhIiwKICAgICJjb2RlIjogImNhIiwKICAgICJzZXJ2ZXJzIjogWwogICAgICB7CiAgICAgICAgImlwIjogIjUxLjc5LjY2LjQ4IiwKICAgICAgICAibmFtZSI6ICJNb250cmVhbCIsCiAgICAgICAgIndlaWdodCI6IDEKICAgICAgfQogICAgXQogIH0sCiAgewogICAgIm5hbWUiOiAiQXVzdHJhbGlhIiwKICAgICJjb2RlIjogImF1IiwKICAgICJzZXJ2ZXJzIjogWwogICAgICB7CiAgICAgICAgImlwIjogIjE5OC4yNDQuMTg4LjUzIiwKICAgICAgICAibmFtZSI6ICJTeWRuZXkiLAogICAgICAgICJ3ZWlnaHQiOiAxCiAgICAgIH0KICAgIF0KICB9LAogIHsKICAgICJuYW1lIjogIkF1c3RyYWxpYSIsCiAgICAiY29kZSI6ICJhdSIsCiAgICAic2VydmVycyI6IFsKICAgICAgewogICAgICAgICJpcCI6ICIxMzkuOTkuMTM1LjI0IiwKICAgICAgICAibmFtZSI6ICJTeWRuZXkiLAogICAgICAgICJ3ZWlnaHQiOiAxCiAgICAgIH0KICAgIF0KICB9LAogIHsKICAgICJuYW1lIjogIkF1c3RyYWxpYSIsCiAgICAiY29kZSI6ICJhdSIsCiAgICAic2VydmVycyI6IFsKICAgICAgewogICAgICAgICJpcCI6ICI1MS4xNjEuMTMxLjIxMSIsCiAgICAgICAgIm5hbWUiOiAiU3lkbmV5IiwKICAgICAgICAid2VpZ2h0IjogMQogICAgICB9CiAgICBdCiAgfSwKICB7CiAgICAibmFtZSI6ICJBdXN0cmFsaWEiLAogICAgImNvZGUiOiAiYXUiLAogICAgInNlcnZlcnMiOiBbCiAgICAgIHsKICAgICAgICAiaXAiOiAiNTEuMTYxLjEzMC4yNTAiLAogICAgICAgICJuYW1lIjogIlN5ZG5leSIsCiAgICAgICAgIndlaWdodCI6IDEKICAgICAgfQogICAgXQogIH0sCiAgewogICAgIm5hbWUiOiAiS29yZWEiLAogICAgImNvZGUiOiAia3IiLAogICAgInNlcnZlcnMiOiBbCiAgICAgIHsKICAgICAgICAiaXAiOiAiMTU4LjI0Ny4xOTIuMjU1IiwKICAgICAgICAibmFtZSI6ICJTZW91bCIsCiAgICAgICAgIndlaWdodCI6IDEwCiAgICAgIH0KICAgIF0KICB9LAogIHsKICAgICJuYW1lIjogIktvcmVhIiwKICAgICJjb2RlIjogImtyIiwKICAgICJzZXJ2ZXJzIjogWwogICAgICB7CiAgICAgICAgImlwIjogIjE1OC4yNDcuMTkyLjI1NSIsCiAgICAgICAgIm5hbWUiOiAiU2VvdWwiLAogICAgICAgICJ3ZWlnaHQiOiAxMAogICAgICB9CiAgICBdCiAgfQpd"
                                    }
                                }, Base64.DEFAULT
                            ), Charsets.UTF_8
                        )
                    )

                // Each top-level element is expected to be a country object with name, code and a
                // servers array; elements that are not objects are skipped.
                parseArray.forEach {
                    if (it is JSONObject) {
                        val country = it.getString("name").trim()
                        val code = it.getString("code").trim()
                        val servers = it.getJSONArray("servers")
                        servers.forEach { item ->
                            if (item is JSONObject) {
                                val ip = item.getString("ip").trim()
                                val name = item.getString("name").trim()
                                // castToInt turns the raw weight value into an Int before it is
                                // stored on the item.
                                val weight = TypeUtils.castToInt(item.get("weight"))
                                // Servers sharing a country and city name get numbered suffixes
                                if (resultList.filter { it.name.contains("$country - $name") }
                                        .isNotEmpty()) {
                                    // Example: with three Japan/Tokyo entries, the first is added
                                    // as "Japan - Tokyo". The second finds one match, renames the
                                    // first to "Japan - Tokyo - 1" and is added as "Japan - Tokyo
                                    // - 2". The third finds two matches and becomes "Japan - Tokyo
                                    // - 3".
                                    val savedServerCount =
                                        resultList.filter { it.name.contains("$country - $name") }
                                    // An exact, unnumbered match exists only when the second
                                    // duplicate arrives; after the rename, later duplicates find
                                    // nothing to rename here.
                                    resultList.firstOrNull { it.name == "$country - $name" }
                                        ?.let {
                                            it.name = "$country - $name - 1"
                                        }
                                    resultList.add(
                                        ServerItem(
                                            ip,
                                            "$country - $name - ${savedServerCount.size + 1}",
                                            code,
                                            iconMap[code.lowercase().trim()] ?: R.mipmap.unkonwn,
                                            weight
                                        )
                                    )
                                } else {
                                    // Codes that are not in iconMap get the unkonwn icon. The code
                                    // is lowercased only for the lookup, and the stored code keeps
                                    // its original case.
                                    val icon = iconMap[code.lowercase().trim()] ?: R.mipmap.unkonwn
                                    resultList.add(
                                        ServerItem(
                                            ip,
                                            "$country - $name",
                                            code,
                                            icon,
                                            weight
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }
        return resultList
    }

    /**
     * The integer from the service is used as an ordinal into State. A RemoteException leaves the
     * state Idle, and stateAction is not notified in either case.
     */
    override fun onServiceConnected(service: IShadowsocksService) {
        currentState = try {
            BaseService.State.values()[service.state]
        } catch (e: RemoteException) {
            BaseService.State.Idle
        }
    }

    /**
     * Resets to Idle without invoking stateAction.
     */
    override fun onServiceDisconnected() {
        currentState = BaseService.State.Idle
    }

    override fun onBinderDied() {
        val context: Context = FoxApplication.instance
        // Releases the dead binding before connecting again
        connection.apply {
            val boundService = service
            // Unregistering is attempted only when a service is present and the callback flag is
            // set. A RemoteException is ignored because the binder is already dead.
            if (boundService != null && callbackRegistered) {
                try {
                    boundService.unregisterCallback(serviceCallback)
                } catch (e: RemoteException) {
                }
            }
            callbackRegistered = false
            // unbindService throws IllegalArgumentException when the connection is not bound; it
            // is ignored so that the rest of the teardown still runs.
            if (connectionActive) {
                try {
                    context.unbindService(this)
                } catch (e: IllegalArgumentException) {
                }
            }
            connectionActive = false
            // Runs before service is set to null, since it needs the old reference.
            try {
                service?.stopListeningForBandwidth(serviceCallback)
            } catch (e: RemoteException) {
            }
            service = null
            callback = null
        }
        // Rebinds with this object as the callback, so later service events reach these overrides
        // again.
        connection.connect(FoxApplication.instance, this)
    }

    /**
     * Stores the state first, so a listener that calls isConnected sees the new value. profileName
     * and msg are ignored.
     */
    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        currentState = state
        stateAction?.invoke(currentState)
    }

    /**
     * Outside Connected the listener gets fixed "0.00" Mb/s readings instead of the reported
     * rates.
     */
    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
        if (isConnected()) {
            speedAction?.invoke(flowRate(stats.txRate), flowRate(stats.rxRate))
        } else {
            speedAction?.invoke(
                Pair("0.00", "Mb/s"),
                Pair("0.00", "Mb/s")
            )
        }
    }

    /**
     * Persisted traffic totals are not used here.
     */
    override fun trafficPersisted(profileId: Long) {

    }

    // Scales a byte rate into the largest unit that keeps the value at or below 900
    fun flowRate(rate: Long): Pair<String, String> {
        var currentRate = rate.toDouble()
        var unitIndex = 0
        // Example: 1,500,000 becomes 1464.84 after one division, which is still above 900, then
        // 1.43 after a second division, giving index 2. A rate of 850 never loops and stays at
        // index 0.
        while (currentRate > 900) {
            currentRate /= 1024
            unitIndex++
        }
        // ceil rounds any fraction up, so 1.43 shows as "2" and 0.1 shows as "1", while 0 stays
        // "0".
        return Pair(ceil(currentRate).toInt().toString(), units[unitIndex])
    }

}
