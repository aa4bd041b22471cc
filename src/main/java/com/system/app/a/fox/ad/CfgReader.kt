/*
 * Reads a Base64-encoded JSON ad config from the remote config key "remote_d" and uses it to fill
 * the click and show limits and each AdPosition's list of AdItem entries. When the remote string
 * is empty, a built-in encoded default is decoded instead. The init block loads the config on
 * first access to the object, and getAd can be called again later to refresh it. Any decode or
 * parse failure is swallowed by runCatching, which leaves whatever values were already assigned
 * before the failure.
 */
package com.system.app.a.fox.ad

import android.util.Base64
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.system.app.a.fox.ad.bean.AdItem
import com.system.app.a.fox.firebase.RemoteHelper

object CfgReader {

    var clickTimes = 0
    var showTimes = 0

    init {
        getAd()
    }

    fun getAd() {
        runCatching {
            //解 base64
            val ads = RemoteHelper.remoteConfig.getString("remote_d")
            val json = Base64.decode(
                ads.ifEmpty { "ewogICJjbGlja1RpbWVzIjogMTAsCiAgInNob3dUaW1lcyI6IDMwLAogICJsX2kiOiBbCiAgICB7CiAgICAgICJpZCI6ICJjYS1hcHAtcHViLTY3NTM1MTkwOTU1NTk4NjQvMTE3MzA0NjQ4MCIsCiAgICAgICJwcmlvcml0eSI6IDEsCiAgICAgICJ0eXBlIjogMQogICAgfQogIF0sCiAgImNfaSI6IFsKICAgIHsKICAgICAgImlkIjogImNhLWFwcC1wdWItNjc1MzUxOTA5NTU1OTg2NC84ODU5OTY0ODEwIiwKICAgICAgInByaW9yaXR5IjogMSwKICAgICAgInR5cGUiOiAxCiAgICB9CiAgXSwKICAiYl9pIjogWwogICAgewogICAgICAiaWQiOiAiY2EtYXBwLXB1Yi02NzUzNTE5MDk1NTU5ODY0LzYyMzM4MDE0NzEiLAogICAgICAicHJpb3JpdHkiOiAxLAogICAgICAidHlwZSI6IDEKICAgIH0KICBdLAogICJyX24iOiBbCiAgICB7CiAgICAgICJpZCI6ICJjYS1hcHAtcHViLTY3NTM1MTkwOTU1NTk4NjQvMTc5Njk2NjY2MiIsCiAgICAgICJwcmlvcml0eSI6IDEsCiAgICAgICJ0eXBlIjogMgogICAgfQogIF0sCiAgImhfbiI6IFsKICAgIHsKICAgICAgImlkIjogImNhLWFwcC1wdWItNjc1MzUxOTA5NTU1OTg2NC84MTcwODAzMzI5IiwKICAgICAgInByaW9yaXR5IjogMSwKICAgICAgInR5cGUiOiAyCiAgICB9CiAgXQp9" },
                Base64.DEFAULT
            ).toString(Charsets.UTF_8)
            // fastjson's getIntValue yields 0 when a key is absent, so a config without these keys
            // sets both counters to 0.
            val obj = JSON.parseObject(json)
            clickTimes = obj.getIntValue("clickTimes")
            showTimes = obj.getIntValue("showTimes")
            AdPosition.values().forEach {
                // The old list is emptied before parsing, so a position whose key is missing ends
                // up with an empty list.
                it.list.clear()
                val temp = mutableListOf<AdItem>()
                // Each position is looked up under its own value as the JSON key. Array entries
                // that are not JSON objects are skipped.
                obj.getJSONArray(it.value)?.forEach { item ->
                    if (item is JSONObject) {
                        val id = item.getString("id")
                        val priority = item.getIntValue("priority")
                        val type = item.getIntValue("type")
                        temp.add(
                            AdItem(
                                id = id,
                                priority = priority,
                                type = type
                            )
                        )
                    }
                }
                // The list is replaced with a freshly built one rather than appended to.
                it.list = temp
            }
        }
    }
}
