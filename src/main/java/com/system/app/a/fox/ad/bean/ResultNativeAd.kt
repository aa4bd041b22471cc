/*
 * Renders a loaded native ad into a caller-supplied ViewGroup. With no ad loaded, the group is
 * cleared and an optional fallback image is added. Otherwise a layout chosen by position is
 * inflated and the ad assets are bound to their views. The asset views are registered with the
 * NativeAdView, and the group's contents are replaced with it. Paid events are forwarded to
 * AdService.send. When RemoteHelper.onlyInstall is set, the media, icon, title and body views are
 * disabled.
 */
package com.system.app.a.fox.ad.bean

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.qulik.fox.app.R
import com.system.app.a.fox.ad.AdPosition
import com.system.app.a.fox.firebase.RemoteHelper
import com.system.app.a.fox.http.AdService

class ResultNativeAd(adItem: AdItem) : ResultAd(adItem) {
    var nativeAd: NativeAd? = null
    fun show(
        activity: AppCompatActivity,
        adPosition: AdPosition,
        group: ViewGroup,
        defaultImage: Int
    ) {
        if (nativeAd == null) {
            group.removeAllViews()
            // Passing -1 as defaultImage leaves the group empty.
            if (defaultImage != -1) {
                val view = ImageView(activity)
                view.setImageResource(defaultImage)
                group.addView(view)
            }
        } else {
            val adView = when (adPosition) {
                AdPosition.home -> {
                    LayoutInflater.from(activity).inflate(R.layout.layout_home_ad, null, false)
                }
                AdPosition.result -> {
                    LayoutInflater.from(activity).inflate(R.layout.layout_result_ad, null, false)
                }
                else -> {
                    null
                }
            } ?: return
            nativeAd?.setOnPaidEventListener {
                AdService.send(it, this, adPosition)
            }
            adItem.className = nativeAd?.responseInfo?.mediationAdapterClassName ?: "admob"
            val mediaView = adView.findViewById<MediaView>(R.id.mediaView)
            val iconView = adView.findViewById<ImageView>(R.id.iconView)
            val titleView = adView.findViewById<TextView>(R.id.titleView)
            // Despite its name, descView holds the call-to-action text.
            val descView = adView.findViewById<TextView>(R.id.callToActionView)
            val bodyView = adView.findViewById<TextView>(R.id.bodyView)

            // The call-to-action view is left out of these four lines, so it stays enabled even
            // when onlyInstall is true.
            mediaView?.isEnabled = !RemoteHelper.onlyInstall
            iconView?.isEnabled = !RemoteHelper.onlyInstall
            titleView?.isEnabled = !RemoteHelper.onlyInstall
            bodyView?.isEnabled = !RemoteHelper.onlyInstall
            // Both layouts must have a NativeAdView as their root, or this cast throws
            // ClassCastException.
            adView as NativeAdView
            mediaView?.mediaContent = nativeAd?.mediaContent
            iconView?.setImageDrawable(nativeAd?.icon?.drawable)
            titleView?.text = nativeAd?.headline
            descView?.text = nativeAd?.callToAction
            bodyView?.text = nativeAd?.body
            // Asset views are registered before setNativeAd so the SDK attaches click and
            // impression tracking to them.
            adView.iconView = iconView
            adView.mediaView = mediaView
            adView.headlineView = titleView
            adView.bodyView = bodyView
            adView.callToActionView = descView
            adView.setNativeAd(nativeAd)
            // The layout was inflated without a parent, so layout params are set here: full width
            // and wrap height.
            adView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Clearing first ensures the group shows only this ad view, replacing any previous ad
            // or fallback image.
            group.removeAllViews()
            group.addView(adView)
        }

    }
}
