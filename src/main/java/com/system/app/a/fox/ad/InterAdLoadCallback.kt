/*
 * Passes AdMob's interstitial load result to the coroutine suspended in AdManagers.loadInterAd.
 */
package com.system.app.a.fox.ad

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.system.app.a.fox.ad.bean.Ad
import com.system.app.a.fox.ad.bean.AdItem
import com.system.app.a.fox.ad.bean.ResultAd
import com.system.app.a.fox.ad.bean.ResultInterAd
import com.system.app.a.fox.utils.log

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class InterAdLoadCallback(
    private val ad: Ad,
    private val adItem: AdItem,
    private val callback: CancellableContinuation<ResultAd?>
) : InterstitialAdLoadCallback() {

    override fun onAdFailedToLoad(error: LoadAdError) {
        ad.adPosition.name.log("加载失败 id=${adItem.id} 优先级=${adItem.priority} error=${error.message}")
        // Resuming with null makes AdManagers move on to the next item by priority.
        callback.resume(null)
    }

    override fun onAdLoaded(interAd: InterstitialAd) {
        // Wraps the loaded ad with its AdItem, so the cache can sort it by priority.
        callback.resume(ResultInterAd(adItem).also {
            it.interAd = interAd
        })
    }
}
