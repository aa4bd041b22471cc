// Stand-in for Firebase's Kotlin entry point (see stubs/com/google/firebase/FirebaseApp.kt).
package com.google.firebase.ktx

object Firebase
