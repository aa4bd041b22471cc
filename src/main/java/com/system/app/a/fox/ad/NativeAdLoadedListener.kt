/*
 * Resumes the coroutine in AdManagers.loadNativeAd with the loaded native ad, wrapped in a
 * ResultNativeAd for its AdItem.
 */
package com.system.app.a.fox.ad

import com.google.android.gms.ads.nativead.NativeAd
import com.system.app.a.fox.ad.bean.AdItem
import com.system.app.a.fox.ad.bean.ResultAd
import com.system.app.a.fox.ad.bean.ResultNativeAd

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class NativeAdLoadedListener(

    private val adItem: AdItem,
    private val callback: CancellableContinuation<ResultAd?>

) : NativeAd.OnNativeAdLoadedListener {
    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        // Only the AdItem is needed here, because the result carries it for priority sorting in
        // the cache.
        callback.resume(ResultNativeAd(adItem).also {
            it.nativeAd = nativeAd
        })
    }

}
