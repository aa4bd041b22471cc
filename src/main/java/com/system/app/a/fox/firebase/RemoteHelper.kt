/*
 * Wraps the remote config instance: getConfig fetches and activates values, and onlyInstall reads
 * the "install" key from the values currently active.
 */
package com.system.app.a.fox.firebase

import android.annotation.SuppressLint
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig

object RemoteHelper {

    @SuppressLint("StaticFieldLeak")
    val remoteConfig = Firebase.remoteConfig

    fun getConfig() = remoteConfig.fetchAndActivate()

    val onlyInstall: Boolean
        get() {
            val install = remoteConfig.getString("install")
            // Both an empty value and "1" count as true.
            return install.isEmpty() || "1" == install
        }

}
