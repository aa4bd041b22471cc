/*
 * Fetches the advertising id and limit-tracking flag in the background on the Params scope and
 * holds them; any failure is swallowed, leaving the empty and false defaults.
 */
package com.system.app.a.fox.tba

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.system.app.a.fox.app.FoxApplication
import kotlinx.coroutines.launch

object GoogleAdId {
    var googleAdId: String = ""
        private set
    var limitAdTrackingEnabled = false
        private set

    fun send() {
        Params.scope.launch {
            kotlin.runCatching {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FoxApplication.instance)
                googleAdId = adInfo.id
                limitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled
            }
        }
    }
}
