/*
 * Collects install-referrer and package-install data into one record. Stored referrer values are
 * read from ReferHelper.mmkv by fixed keys when an instance is built.
 */
package com.system.app.a.fox.http.bean

import android.os.Build
import android.webkit.WebSettings
import com.system.app.a.fox.app.FoxApplication
import com.system.app.a.fox.refer.ReferHelper
import com.system.app.a.fox.tba.GoogleAdId
import com.system.app.a.fox.tba.Params

/**
 * A missing stored string becomes "" and a missing timestamp becomes 0. newborn is "madrigal" when
 * limited ad tracking is on, otherwise "tablet". witt and pump turn package times from
 * milliseconds into seconds. dye needs FoxApplication.instance to be set before construction.
 */
data class Install(
    val massacre: String = "build/" + Build.ID,
    val pinnacle: String = ReferHelper.mmkv.decodeString(
        "fox_refer_url", ""
    ) ?: "",
    val initiate: String = ReferHelper.mmkv.decodeString(
        "fox_install_refer_version", ""
    ) ?: "",
    val dye: String = WebSettings.getDefaultUserAgent(FoxApplication.instance),
    val newborn: String = if (GoogleAdId.limitAdTrackingEnabled) {
        "madrigal"
    } else {
        "tablet"
    },
    val fawn: Long = ReferHelper.mmkv.decodeLong(
        "fox_referrer_click_timestamp_seconds", 0L
    ),
    val thornton: Long = ReferHelper.mmkv.decodeLong(
        "fox_install_begin_timestamp_seconds", 0L
    ),
    val neck: Long = ReferHelper.mmkv.decodeLong(
        "fox_referrer_click_timestamp_server_seconds", 0L
    ),
    val chatham: Long = ReferHelper.mmkv.decodeLong(
        "fox_install_begin_timestamp_server_seconds", 0L
    ),
    val witt: Long = Params.packageInfo.firstInstallTime / 1000,
    var pump: Long = Params.packageInfo.lastUpdateTime / 1000
) {
}
