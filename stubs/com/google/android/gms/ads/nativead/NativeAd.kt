// Stand-in for Google Mobile Ads' native ad and its views (see stubs/com/google/android/gms/ads/Ads.kt).
// The plain ad has no assets; binding it to a NativeAdView counts an impression, a tap on its
// call-to-action a click, both through the AdListener it was loaded with.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo

class NativeAd(val adListener: AdListener?) {
    val headline: String? = null
    val body: String? = null
    val callToAction: String? = null
    val icon: Image? = null
    val mediaContent: MediaContent? = null
    val responseInfo: ResponseInfo? = null
    var paidListener: OnPaidEventListener? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener) { paidListener = listener }

    fun interface OnNativeAdLoadedListener { fun onNativeAdLoaded(nativeAd: NativeAd) }

    class Image(val drawable: Drawable?)
}

class MediaContent

class MediaView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var mediaContent: MediaContent? = null
}

class NativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var iconView: View? = null
    var mediaView: MediaView? = null
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null

    fun setNativeAd(ad: NativeAd?) {
        callToActionView?.setOnClickListener { ad?.adListener?.onAdClicked() }
        ad?.adListener?.onAdImpression()
    }
}
