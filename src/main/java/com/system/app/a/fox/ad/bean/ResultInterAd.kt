/*
 * Wraps a loaded interstitial for display. If nothing is loaded, show runs closeAction at once.
 * Otherwise it attaches full-screen callbacks, registers a paid-event listener and shows the ad.
 * Impressions and clicks are reported through adPosition.update with false and true respectively.
 * Paid events go to AdService.send together with this wrapper. closeAction runs on dismissal and
 * on show failure, so the caller continues in both cases.
 */
package com.system.app.a.fox.ad.bean

import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.system.app.a.fox.ad.AdPosition
import com.system.app.a.fox.http.AdService

class ResultInterAd(adItem: AdItem) : ResultAd(adItem) {
    var interAd: InterstitialAd? = null
    fun show(
        activity: AppCompatActivity,
        adPosition: AdPosition,
        showAction: (() -> Unit)? = null,
        closeAction: (() -> Unit)? = null
    ) {
        // A local copy lets the null check smart-cast the mutable property.
        val interAd = this.interAd
        if (interAd == null) {
            closeAction?.invoke()
        } else {
            // Falls back to "admob" when the response info or adapter name is null.
            adItem.className = interAd.responseInfo?.mediationAdapterClassName ?: "admob"
            interAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    adPosition.update(true, adItem)
                }

                override fun onAdDismissedFullScreenContent() {
                    closeAction?.invoke()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    closeAction?.invoke()
                }

                override fun onAdShowedFullScreenContent() {
                    adPosition.update(false, adItem)
                    showAction?.invoke()
                }
            }
            interAd.setOnPaidEventListener {
                AdService.send(it, this, adPosition)
            }
            interAd.show(activity)
        }
    }
}
