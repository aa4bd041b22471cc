// Stand-in for Google Mobile Ads' interstitial ad (see stubs/com/google/android/gms/ads/Ads.kt).
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.noFill

/**
 * Unlike the SDK, load never contacts a server: it succeeds only when MobileAds.fill is set, and
 * responseInfo is always null.
 */
class InterstitialAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    var paidListener: OnPaidEventListener? = null
    val responseInfo: ResponseInfo? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener) { paidListener = listener }

    fun show(activity: Activity) {
        showing = this
        activity.startActivity(Intent(activity, AdActivity::class.java))
    }

    companion object {
        /** The ad AdActivity is showing. */
        var showing: InterstitialAd? = null

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            if (MobileAds.fill) callback.onAdLoaded(InterstitialAd()) else callback.onAdFailedToLoad(noFill())
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interAd: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
