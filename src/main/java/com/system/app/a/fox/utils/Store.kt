/*
 * Holds three lazily opened MMKV stores; loading the object first checks a version marker in the
 * vpn store.
 */
package com.system.app.a.fox.utils

import com.tencent.mmkv.MMKV

object Store {

    val vpnStore: MMKV by lazy {
        MMKV.mmkvWithID("fox_vpn_store", 0)
    }

    val adStore: MMKV by lazy {
        MMKV.mmkvWithID("fox_ad_store", 0)
    }

    val userStore: MMKV by lazy {
        MMKV.mmkvWithID("user_store", 0)
    }

    init {
        // Clears the vpn store whenever the stored version code differs from 112
        val preCode = vpnStore.decodeInt("versionCode", 0)
        // Zero means no marker has been written yet, as on a first run, so the marker is written
        // without clearing anything.
        if (preCode == 0) {
            vpnStore.encode("versionCode", 112)
        } else if (112 != preCode) {
            vpnStore.clearAll()
            vpnStore.encode("versionCode", 112)
        }
    }

}
