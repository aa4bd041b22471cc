/*
 * Each enum entry holds one ad slot's configured items, its cache of loaded ads and its last
 * impression time, shared app-wide because enum entries are singletons. The cache getter hands out
 * the best fresh ad, isLimited gates loading and serving on show and click counts, and update
 * raises those counts from ad events.
 */
package com.system.app.a.fox.ad

import com.system.app.a.fox.utils.MathUtils

import com.system.app.a.fox.ad.bean.AdItem
import com.system.app.a.fox.ad.bean.ResultAd
import com.system.app.a.fox.utils.Store
import com.system.app.a.fox.utils.log

enum class AdPosition(val value: String) {
    //TODO 广告位 name   地址配置值
    loading("l_i"),
    connect("c_i"),
    back("b_i"),
    result("r_n"),
    home("h_n");

    var lastAdShowTime: Long = 0 //记录最后一次广告展示时间

    var list = mutableListOf<AdItem>() //广告配置对象集合
    var cacheList = mutableListOf<ResultAd>() //缓存广告集合


    //TODO 获取缓存
    val cache: ResultAd? get() {
        //被限制，不予返回缓存
        if (isLimited()) return null
        //缓存未过期且按优先级排序
        val cacheList = cacheList
            //拿到缓存未过期广告
            .filter { System.currentTimeMillis() - it.createTime <= 3000000L }
            .sortedBy { it.adItem.priority }.toMutableList()

        // Removes the ad with the lowest priority value from the filtered copy and then from the
        // real cacheList, so each cached ad is handed out once.
        val ad = if (cacheList.isEmpty()) null else cacheList.removeAt(0)
        ad?.let { this.cacheList.remove(it) }
        return ad
    }

    //TODO 检测是否被限制
    fun isLimited(): Boolean {
        // Both counts must stay below their limits, and reaching either one blocks ads. Example:
        // with CfgReader.clickTimes at 3, a third click makes this return true.
        if (MathUtils.getClickTimes() < CfgReader.clickTimes &&
            MathUtils.getShowTimes() < CfgReader.showTimes
        ) {
            return false
        } else {
            name.log("已经被展示  展示次数:[${MathUtils.getShowTimes()}/${CfgReader.showTimes}]  点击次数:[${MathUtils.getClickTimes()}/${CfgReader.clickTimes}]")
            return true
        }
    }

    //TODO 更新数据
    fun update(click: Boolean, adItem: AdItem) {
        if (click) {
            // Each event adds one to the current count and writes it to Store.adStore.
            Store.adStore.encode("clickTimes", MathUtils.getClickTimes() + 1)
            name.log("广告点击了 [${MathUtils.getClickTimes()}/${CfgReader.clickTimes}] id=${adItem.id} priority=${adItem.priority}")
        } else {
            Store.adStore.encode("showTimes", MathUtils.getShowTimes() + 1)
            name.log("广告展示了 [${MathUtils.getShowTimes()}/${CfgReader.showTimes}] id=${adItem.id} priority=${adItem.priority}")
            // Only impressions set lastAdShowTime; clicks leave it unchanged.
            lastAdShowTime = System.currentTimeMillis()
        }
    }


}
