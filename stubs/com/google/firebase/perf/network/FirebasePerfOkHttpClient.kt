// Stand-in for Firebase Performance's OkHttp hook (see stubs/com/google/firebase/FirebaseApp.kt):
// hands the call on to OkHttp's own enqueue.
package com.google.firebase.perf.network

import okhttp3.Call
import okhttp3.Callback

object FirebasePerfOkHttpClient {
    @JvmStatic fun enqueue(call: Call, callback: Callback) = call.enqueue(callback)
}
