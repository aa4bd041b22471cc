// Stand-in for Firebase Analytics (see stubs/com/google/firebase/FirebaseApp.kt): keeps the events
// and user properties it is given so a run can read them back.
package com.google.firebase.analytics.ktx

import android.os.Bundle
import com.google.firebase.ktx.Firebase

class FirebaseAnalytics {
    val events = mutableListOf<Pair<String, Bundle>>()
    val userProperties = mutableMapOf<String, String?>()
    fun logEvent(name: String, params: Bundle) { synchronized(events) { events.add(name to params) } }
    fun setUserProperty(name: String, value: String?) { userProperties[name] = value }
}

private val analytics = FirebaseAnalytics()
val Firebase.analytics: FirebaseAnalytics get() = com.google.firebase.analytics.ktx.analytics
