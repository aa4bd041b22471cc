// Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves: an ad service
// is not rebuilt. Loads answer "no fill" unless MobileAds.fill is set; a filled ad is a plain object
// that reports shown, clicked and dismissed through the app's callbacks. No revenue is invented.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd

object MobileAds {
    /** Whether loads are filled; the ad service answers no fill by default. */
    @JvmStatic var fill = false
    @JvmStatic fun initialize(context: Context) {}
}

class AdRequest {
    class Builder { fun build() = AdRequest() }
}

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

fun noFill() = LoadAdError(3, "No fill.", "com.google.android.gms.ads")

class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long) {
    object PrecisionType {
        const val UNKNOWN = 0
        const val ESTIMATED = 1
        const val PUBLISHER_PROVIDED = 2
        const val PRECISE = 3
    }
}

fun interface OnPaidEventListener { fun onPaidEvent(value: AdValue) }

class ResponseInfo(val mediationAdapterClassName: String?)

abstract class AdListener {
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdImpression() {}
    open fun onAdClicked() {}
}

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

class AdLoader(private val listener: NativeAd.OnNativeAdLoadedListener?, private val adListener: AdListener?) {
    fun loadAd(request: AdRequest) {
        if (MobileAds.fill) listener?.onNativeAdLoaded(NativeAd(adListener)) else adListener?.onAdFailedToLoad(noFill())
    }

    class Builder(context: Context, adUnitId: String) {
        private var listener: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null
        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { this.listener = listener }
        fun withAdListener(listener: AdListener) = apply { adListener = listener }
        fun build() = AdLoader(listener, adListener)
    }
}

/** The full-screen page an interstitial shows on; a tap on it is a click, closing it dismisses. */
class AdActivity : Activity() {
    private val ad = InterstitialAd.showing
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = "Ad"
            setOnClickListener { ad?.fullScreenContentCallback?.onAdClicked() }
        })
        ad?.fullScreenContentCallback?.onAdShowedFullScreenContent()
    }

    override fun onDestroy() {
        super.onDestroy()
        ad?.fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }
}
