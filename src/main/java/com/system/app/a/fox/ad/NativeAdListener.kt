/*
 * Reports native ad load failures to the waiting coroutine. After the ad is shown, it feeds
 * impressions and clicks into the position's limit counters.
 */
package com.system.app.a.fox.ad

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.system.app.a.fox.ad.bean.Ad
import com.system.app.a.fox.ad.bean.AdItem
import com.system.app.a.fox.ad.bean.ResultAd
import com.system.app.a.fox.utils.log

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class NativeAdListener(
    private val ad: Ad,
    private val adItem: AdItem,
    private val callback: CancellableContinuation<ResultAd?>
) : AdListener() {
    override fun onAdFailedToLoad(error: LoadAdError) {
        ad.adPosition.name.log("加载失败 id=${adItem.id} 优先级=${adItem.priority} error=${error.message}")
        // Success is not handled here; NativeAdLoadedListener resumes the coroutine on load.
        callback.resume(null)
    }

    override fun onAdImpression() {
        // Passing false counts an impression and also sets lastAdShowTime.
        ad.adPosition.update(false, adItem)
    }

    override fun onAdClicked() {
        ad.adPosition.update(true, adItem)
    }

}
