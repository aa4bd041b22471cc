/*
 * Picks a VPN server for connecting and handles the connect ad and disconnect flow. getFastServer
 * builds a candidate list with getLists and reduceList, splits it with splitList into groups of
 * 20, and pings every candidate concurrently under nested timeouts. It keeps servers with a
 * positive delay, then draws one by weight. The chosen server's IP goes into the shared
 * VpnCore.connectedList so later smart selections skip it, and a Profile is saved and made current
 * in DataStore. showConnectAd and disConnect are independent UI helpers run in viewModelScope.
 */
package com.system.app.a.fox.activity.main

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.shadowsocks.Core
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.preference.DataStore
import com.google.gson.Gson
import com.system.app.a.fox.activity.ResultActivity
import com.system.app.a.fox.ad.AdManagers
import com.system.app.a.fox.ad.AdPosition
import com.system.app.a.fox.ad.bean.ResultInterAd
import com.system.app.a.fox.ad.bean.connect
import com.system.app.a.fox.bean.ServerItem
import com.system.app.a.fox.firebase.FireBaseHelper
import com.system.app.a.fox.utils.isInFront
import com.system.app.a.fox.utils.log
import com.system.app.a.fox.vpn.VpnCore
import kotlin.coroutines.resume
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class MainViewModel : ViewModel() {
    /**
     * Second ping pass, used only when the first pass in getFastServer found no reachable server;
     * it repeats the same grouping, timeouts and filtering, but runs in the caller's coroutine.
     */
    private suspend fun repeatGetFastServer() : MutableList<ServerItem>{
        var list = getLists()

        // 去掉已连接过的ip
        if (VpnCore.selectedServer.name == VpnCore.fastServer.name) {
            list = reduceList(list)
        }
        val groupCount = if (list.size <= 20) {
            1
        } else {
            ceil(list.size / 20f).toInt()
        }
        val group = splitList(list, 20)
        withTimeoutOrNull(15*1000) {
            log("ping", "分组成" + group.size + "组")
            launch {
                // The inner budget is 2.2 s per group, e.g. 45 servers give 3 groups and 6.6 s,
                // and the outer 15 s cap still applies. Both timeout scopes wait for their child
                // launches, so the filter below runs only after every ping has finished or been
                // cancelled.
                withTimeoutOrNull((groupCount * 2.2 * 1000).toLong()) {
                    group.forEach {
                        launch {
                            it.forEach {
                                launch ( Dispatchers.IO ){
                                    FireBaseHelper.logEvent("smartPA", mutableMapOf("tunnel" to it.ip))
                                    val pingTime = getPingTime(it.ip, 2.0)
                                    it.delayTime = pingTime
                                    if (pingTime > 0) {
                                        FireBaseHelper.logEvent("smartPB", mutableMapOf("tunnel" to it.ip))
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

        // Servers whose ping failed or was cut off by the timeout keep a non-positive delayTime
        // and are dropped here.
        list =  list.filter { it.delayTime > 0.0 }.toMutableList()
        return list
    }

    /**
     * Suspends until the launched job resumes it, with null when no server could be chosen.
     */
    suspend fun getFastServer(): ServerItem? = suspendCancellableCoroutine<ServerItem?> { coroutine->
        // 取一组服务器
        var list = getLists()

        // 去掉已连接过的ip
        if (VpnCore.selectedServer.name==VpnCore.fastServer.name){
            list = reduceList(list)
        }

        // 每20个分一组做ping测试
        val groupCount = if (list.size <= 20) {
            1
        } else {
            ceil(list.size / 20f).toInt()
        }
        // Work runs in viewModelScope, not the caller's scope, so it continues while the ViewModel
        // lives.
        viewModelScope.launch {
            val group = splitList(list, 20)
            // The outer scope waits for the ping job, the 2.3 s delay and the ad load, so the
            // result takes the longest of the three, capped at 15 s.
            withTimeoutOrNull(15*1000) {
                log("ping", "分组成" + group.size + "组")
                launch {
                    withTimeoutOrNull((groupCount * 2.2 * 1000).toLong()) {
                        group.forEach {
                            launch {
                                it.forEach {
                                    launch ( Dispatchers.IO ){
                                        FireBaseHelper.logEvent("smartPA", mutableMapOf("tunnel" to it.ip))
                                        val pingTime = getPingTime(it.ip, 2.0)
                                        it.delayTime = pingTime
                                        if (pingTime > 0) {
                                            FireBaseHelper.logEvent("smartPB", mutableMapOf("tunnel" to it.ip))
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
                // 至少等待2.3秒再取结果
                launch { delay(2300) }

                // 同时拉取连接广告
                launch { AdManagers.send(connect, null)?.join()  }
            }
            // Uses delayTime values written by the ping coroutines above.
            var addressList = list.filter { it.delayTime > 0 }.toMutableList()

            // 如果ping的都是0 需要重新循环
            if (addressList.isEmpty()) {
                // 只有智能选择才重新循环
                if (VpnCore.selectedServer.name==VpnCore.fastServer.name) {
                    log("ping", "ping通为0 清除数据 重新ping")
                    VpnCore.connectedList.clear()
                    addressList = repeatGetFastServer()
                }
            }
            // 权重随机选取 有权重为0的值不会被选到 权重相同概率就相同
            val percentList = arrayListOf<ServerItem>()
            // The branch tests the full candidate list, not the reachable one. With one candidate,
            // its weight is ignored and it is added as is. Otherwise each server is added weight
            // times, so weights 3 and 1 give 4 entries and a 75% / 25% chance.
            if (list.size > 1) {
                addressList.forEach { item ->
                    if (item.weight>0){
                        repeat(item.weight) {
                            percentList.add(item)
                        }
                    }
                }
            } else {
                percentList.addAll(addressList)
            }

            // 统计概率用
            val hashMap = linkedMapOf<String, Int>()
            // This sampling only feeds the log lines below and does not affect which server is
            // picked.
            repeat(100000) {
                val randomOrNull = percentList.randomOrNull()
                randomOrNull?.apply {
                    hashMap[ip] = if (hashMap[ip] == null) {
                        1
                    } else {
                        hashMap[ip]!! + 1
                    }
                }

            }
            log("percent", "list-->" + Gson().toJson(percentList))
            hashMap.forEach {
                log("ping", "weight:" + it.key + "   percent:" + it.value / 100000f * 100)
            }


            // Null when no reachable server has a positive weight; that null is what the caller
            // receives.
            val hostServer = percentList.randomOrNull()
            if (hostServer != null) {
                // Recording the IP lets reduceList skip this server on the next smart selection.
                if (!VpnCore.connectedList.contains(hostServer.ip)) {
                    VpnCore.connectedList.add(hostServer.ip)
                }


                FireBaseHelper.logEvent("smartStartB", null)
                VpnCore.currentConnectedServer = hostServer

                val profile = Profile()
                profile.apply {
                    name = hostServer.name
                    host = hostServer.ip
                    password = "<shadowsocks-password>"
                    remotePort = 3649
                    method = "chacha20-ietf-poly1305"
                    id = 0
                    // The order is set before create, and create's return value replaces the
                    // placeholder id of 0, so DataStore receives the stored row's id.
                    userOrder = PrivateDatabase.profileDao.nextOrder() ?: 0
                    id = PrivateDatabase.profileDao.create(this)
                }
                DataStore.profileId = profile.id

                log(
                    "ping",
                    "final choose server: name:${hostServer.name}  ip:${hostServer.ip} weight:${hostServer.weight} delayTime:${hostServer.delayTime}"
                )
                log(
                    "percent",
                    "final choose server: name:${hostServer.name}  ip:${hostServer.ip} weight:${hostServer.weight} delayTime:${hostServer.delayTime}"
                )
            }
            coroutine.resume(hostServer)
        }

    }

    /**
    获取自选还是智能选择的数据
     */
    fun getLists() : MutableList<ServerItem> {
        val list = mutableListOf<ServerItem>()
        if (VpnCore.selectedServer.name == VpnCore.fastServer.name) {
            // 智能选择 全部选出来
            list.addAll(VpnCore.servers)
        } else {
            // 自选 值取自选的
            list.add(VpnCore.selectedServer)
        }
        return list
    }

    /**
     *  上次连接的ip去掉 以及全部连接过重试
     */
    fun reduceList(list : MutableList<ServerItem>) : MutableList<ServerItem> {
        list.removeAll {
            VpnCore.connectedList.contains(it.ip)
        }
        // 表示所有ip 都被连接过 清除所有连接过得ip 重新循环
        if (list.isEmpty()) {
            log("ping", "所有ip已连接过 重新循环")
            VpnCore.connectedList.clear()
            return VpnCore.servers
        }

        return list
    }

    /**
     * startAction runs first, then after 2.3 s the service is stopped. errorAction fires only if
     * any of these steps threw while VpnCore still reports a connection.
     */
    fun disConnect(startAction: () -> Unit, errorAction: () -> Unit) {
        viewModelScope.launch {
            val result = runCatching {

                startAction()
                delay(2300)
                Core.stopService()
            }

            // 断开失败且仍处于连接状态时回调错误
            if (result.exceptionOrNull() != null && VpnCore.isConnected()) {
                errorAction()
            }
        }
    }

    /**
     * needToResult 为true 表示显示广告然后进入结果页
     * needToResult 为false 表示尝试展示广告 但是界面停留在当前界面
     */
    fun showConnectAd(needToResult: Boolean, activity: AppCompatActivity) {
        // After a 200 ms pause, nothing happens unless the activity is at least RESUMED. Without a
        // cached ResultInterAd, the result page opens directly. With one, it opens only from the
        // ad's callback, and in both cases only while the app is in front.
        viewModelScope.launch {
            delay(200)
            if (activity.lifecycle.currentState >= Lifecycle.State.RESUMED){
                // 有缓存才展示 否则直接进结果页
                val position = AdPosition.connect
                val ad = position.cache
                if (ad is ResultInterAd) {
                    ad.show(activity, position) {
                        if (isInFront() && needToResult) {
                            activity.startActivity(Intent(activity, ResultActivity::class.java))
                        }
                    }
                } else {
                    if (isInFront() && needToResult) {
                        activity.startActivity(Intent(activity, ResultActivity::class.java))
                    }
                }
            }
        }
    }

    /**
     * Cuts the list into consecutive subList views of groupSize items, the last one shorter. For
     * example, 45 items with size 20 give ranges 0–20, 20–40 and 40–45. A null list throws at the
     * non-null assertion, and an empty list gives no groups.
     */
    fun <T> splitList(list: List<T>?, groupSize: Int): MutableList<List<T>> {
        val length = list!!.size
        // 计算可以分成多少组
        val num = (length + groupSize - 1) / groupSize
        val newList = ArrayList<List<T>>(num)
        for (i in 0 until num) {
            // 开始位置
            val fromIndex = i * groupSize
            // 结束位置
            val toIndex = if ((i + 1) * groupSize < length) (i + 1) * groupSize else length
            newList.add(
                list.subList(fromIndex, toIndex)
            )
        }
        return newList
    }
}
