/*
 * Reports one ad impression's revenue. It first logs analytics events, including one each time the
 * running total reaches 0.01. It then builds a JSON body and posts it to the API host on the
 * inherited IO scope. Up to two attempts are made, and if neither succeeds the body is saved
 * through saveParams for a later upload.
 */
package com.system.app.a.fox.http

import com.alibaba.fastjson.JSONObject
import com.google.android.gms.ads.AdValue
import com.system.app.a.fox.ad.AdPosition
import com.system.app.a.fox.ad.bean.ResultAd
import com.system.app.a.fox.firebase.FireBaseHelper
import com.system.app.a.fox.http.bean.Comm
import com.system.app.a.fox.utils.Store
import com.system.app.a.fox.utils.logId
import com.system.app.a.fox.utils.toJSONObject
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder

object AdService : ApiServers() {

    /**
     * Maps the precision enum to its name, and any other value maps to "UNKNOWN".
     */
    fun getPrecisionType(adValue: AdValue): String {
        return when (adValue.precisionType) {
            AdValue.PrecisionType.UNKNOWN -> "UNKNOWN"
            AdValue.PrecisionType.ESTIMATED -> "ESTIMATED"
            AdValue.PrecisionType.PUBLISHER_PROVIDED -> "PUBLISHER_PROVIDED"
            AdValue.PrecisionType.PRECISE -> "PRECISE"
            else -> "UNKNOWN"
        }
    }

    fun send(adValue: AdValue, ad: ResultAd, adPosition: AdPosition) {
        try {
            // Micros are converted to currency units, so 4000 micros becomes 0.004.
            val moneyDou = adValue.valueMicros / 1000000f
            val newValues =
                Store.userStore.decodeFloat("fox_total_ad_values", 0F) + moneyDou
            Store.userStore.encode("fox_total_ad_values", newValues)
            // Three impressions of 0.004 reach 0.012, which is at least 0.01, so the total is
            // reset to 0 and Total_Ads_Revenue_001 is logged once.
            if (Store.userStore.decodeFloat("fox_total_ad_values", 0F) >= 0.01) {
                Store.userStore.encode("fox_total_ad_values", 0F)
                FireBaseHelper.logEvent("Total_Ads_Revenue_001", null)
            }
            FireBaseHelper.logEvent(
                "Ad_Impression_Revenue", mutableMapOf<String, String>(
                    "VALUE" to moneyDou.toString(),
                    "CURRENCY" to adValue.currencyCode,
                    "precisionType" to getPrecisionType(adValue),
                    "adNetwork" to ad.adItem.className
                )
            )
        } catch (e: Throwable) {
        }
        val params = toJSONObject(Comm(logId))
        val continuo = JSONObject()
        continuo.put("maxim", adValue.valueMicros) //value
        continuo.put("husky", adValue.currencyCode) //currencyCode
        continuo.put("tinder", ad.adItem.className) //network
        continuo.put("sense", "admob")
        continuo.put("spatlum", ad.adItem.id)
        continuo.put("surly", adPosition.value)
        continuo.put("vibrant", "")
        continuo.put("cake", "")
        // Type 1 is sent as InterstitialAd, and every other type as NativeAd.
        continuo.put("heighten", if (ad.adItem.type == 1) "InterstitialAd" else "NativeAd") //ad_format
        continuo.put("arlene", getPrecisionType(adValue)) //precision
        continuo.put("infract", ad.requestIp) //request ip
        continuo.put("swell", ad.showIp)
        params.put("continuo", continuo)

        OkHttp.addCommonProperty(params)


        // Two attempts in total, with a 10 second wait after each failed one.
        var retry = 2
        coroutineScope.launch {

            while (retry > 0) {
                val builder = Request.Builder()
                builder.url("$host?schaefer=&scruple=${URLEncoder.encode("1.1.2")}")
                builder.method("POST", params.toJSONString().toRequestBody())
                OkHttp.addHeader(builder)
                val response = OkHttp.client.newCall(builder.build()).join()
                // The call's result is used as a success flag. On success, the launched coroutine
                // cancels itself and returns, so it never reaches the save step.
                if (response) {
                    retry = 0
                    cancel()
                    return@launch
                }
                retry -= 1
                delay(10000)
            }

            // not sent: keep the event for a later upload
            if (isActive) {
                saveParams(params)
            }
        }
    }
}
