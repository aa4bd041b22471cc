/*
 * Holds one record of device, locale, network and app attributes. Only logId must be passed; every
 * other field takes its default when an instance is built, so the values reflect the device at
 * that moment.
 */
package com.system.app.a.fox.http.bean

import android.os.Build
import com.system.app.a.fox.http.IpService
import com.system.app.a.fox.tba.GoogleAdId
import com.system.app.a.fox.tba.Params
import java.util.Locale
import java.util.TimeZone

/**
 * averring defaults to logId. bitch joins language and country, such as "en_US". include is whole
 * hours by integer division: rawOffset 19,800,000 ms divided by 3,600,000 gives 5, which drops the
 * half hour and ignores daylight saving. deadhead is the only mutable field.
 */
data class Comm(
    val logId: String,
    val converge: String = "wifi",
    val bitch: String = Locale.getDefault().language + "_" + Locale.getDefault().country,
    val mervin: Boolean = false,
    val skiff: String = Params.androidId(),
    val include: Int = TimeZone.getDefault().rawOffset / (60 * 60 * 1000L).toInt(),
    val darius: String = "durable",
    val arboreal: List<String>? = null,
    val dutchman: String = Locale.getDefault().country,
    val averring: String = logId,
    val tallow: String = Build.MANUFACTURER,
    val sisal: String = "com.qulik.fox.app",
    val nothing: String = "",
    val scathe: String = Params.mccMnc(),
    val scruple: String = "1.1.2",
    val tuneful: String = GoogleAdId.googleAdId,
    val term: String = Build.BRAND,
    val doneck: String = "",
    val toponym: String = Params.androidId(),
    var deadhead: Long = System.currentTimeMillis(),
    val ip: String = IpService.ip,
    val schaefer: String = "",
    val slipshod: String = Build.MODEL,
    val depose: String = Build.VERSION.RELEASE,
) {

}
