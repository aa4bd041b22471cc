// Stand-in for Firebase (not served here): analytics records what it is given, remote config
// answers the values set on it (setDefaultsAsync) and fetches nothing, perf hands calls to OkHttp.
package com.google.firebase

import android.content.Context

object FirebaseApp {
    @JvmStatic fun initializeApp(context: Context) {}
}
