// Stand-in for Firebase Remote Config (see stubs/com/google/firebase/FirebaseApp.kt): there is no
// console to fetch from, so getString answers the in-app defaults set with setDefaultsAsync, or "".
package com.google.firebase.remoteconfig.ktx

import com.google.firebase.ktx.Firebase

class FirebaseRemoteConfig {
    private val defaults = mutableMapOf<String, String>()
    fun setDefaultsAsync(values: Map<String, Any>) { values.forEach { (k, v) -> defaults[k] = v.toString() } }
    fun fetchAndActivate() = false
    fun getString(key: String) = defaults[key] ?: ""
}

private val remoteConfig = FirebaseRemoteConfig()
val Firebase.remoteConfig: FirebaseRemoteConfig get() = com.google.firebase.remoteconfig.ktx.remoteConfig
