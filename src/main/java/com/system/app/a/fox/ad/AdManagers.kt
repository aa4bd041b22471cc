/*
 * Loads ads for a position and reports completion through one stored callback. send falls through
 * four checks (position limited, no items configured, a fresh cached ad, a load already running)
 * and only then launches a coroutine. That coroutine tries items by ascending priority, suspending
 * on the AdMob callbacks, and puts the first ad that loads into the position's cacheList for
 * AdPosition.cache to hand out.
 */
package com.system.app.a.fox.ad

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.system.app.a.fox.ad.bean.Ad
import com.system.app.a.fox.ad.bean.AdItem
import com.system.app.a.fox.ad.bean.ResultAd
import com.system.app.a.fox.app.FoxApplication
import com.system.app.a.fox.utils.log

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

object AdManagers {
    //TODO 加载
    fun send(
        ad: Ad,
        method: (() -> Unit)?
    ): Job? {
        // The callback is stored before any check, so a call made while a load is running replaces
        // the callback that the running job invokes when it finishes.
        ad.method = method
        //TODO 广告已限制
        if (ad.adPosition.isLimited()) {
            ad.method?.invoke()
            return ad.job
        }
        //TODO 未配置广告
        if (ad.adPosition.list.isEmpty()) {
            ad.method?.invoke()
            return ad.job
        }
        //TODO 存在缓存
        val cacheList = ad.adPosition.cacheList.filter {
            // 3000000 ms is 50 minutes; older cached ads are ignored here and in AdPosition.cache.
            System.currentTimeMillis() - it.createTime <= 3000000L
        }
        if (cacheList.isNotEmpty()) {
            ad.adPosition.name.log("存在缓存")
            ad.method?.invoke()
            return ad.job
        }
        //TODO 广告加载中
        if (ad.job?.isActive == true) {
            ad.adPosition.name.log("广告加载中")
            // No callback is invoked here; the running job calls ad.method, which was already
            // updated above.
            return ad.job
        }
        //TODO 加载新广告
        ad.job = MainScope().launch {
            //循环优先级排序后的广告配置，取第一个加载成功的广告
            val result = ad.adPosition.list.sortedBy { it.priority }.firstNotNullOfOrNull {
                //需要取消携程
                if (!this.isActive) return@launch
                ad.adPosition.name.log("开始加载广告 id=${it.id} 优先级=${it.priority}  ")
                // Any other type yields null, so that item is skipped. Example: items with
                // priorities 2 and 1 are tried as 1 then 2, stopping at the first non-null result.
                when (it.type) {
                    // 1 = 插屏, 2 = 原生
                    1 -> loadInterAd(ad, it)
                    2 -> loadNativeAd(ad, it)
                    else -> null
                }
            }
            //取消携程 走失败回调
            if (result == null) {
                // A cancelled job ends without a callback; only a finished attempt where every
                // item failed invokes it.
                if (this.isActive) {
                    ad.method?.invoke()
                }
                return@launch
            }
            //TODO 获取成功
            ad.adPosition.cacheList.add(result.also {
                it.createTime = System.currentTimeMillis()
            })
            ad.adPosition.name.log("广告加载成功  id=${result.adItem.id} priority=${result.adItem.priority}")
            ad.method?.invoke()
        }
        return ad.job
    }


    //TODO 加载插屏
    private suspend fun loadInterAd(ad: Ad, item: AdItem): ResultAd? {
        return suspendCancellableCoroutine {
            // 加载插屏
            InterstitialAd.load(FoxApplication.instance, item.id, AdRequest.Builder().build(),
                InterAdLoadCallback(
                    ad, item, it
                )
            )
        }
    }

    //TODO 加载原生
    private suspend fun loadNativeAd(ad: Ad, item: AdItem): ResultAd? {
        return suspendCancellableCoroutine {
            // NativeAdLoadedListener resumes on success and NativeAdListener resumes with null on
            // failure. The latter stays attached to count impressions and clicks.
            val builder = AdLoader.Builder(FoxApplication.instance, item.id)
            //广告加载回调
            builder.forNativeAd(NativeAdLoadedListener(item, it))
            //广告监听回调
            builder.withAdListener(NativeAdListener(ad, item, it))
            //TODO 加载
            builder.build().loadAd(AdRequest.Builder().build())
        }
    }

}
