/*
 * Moves from the splash screen to the main screen only while the splash is in front, opening
 * MainActivity unless it is already alive, then finishing the splash.
 */
package com.system.app.a.fox.activity.splash

import android.content.Intent
import com.system.app.a.fox.activity.main.MainActivity
import com.system.app.a.fox.app.FoxApplication
import com.system.app.a.fox.utils.isInFront

fun SplashActivity.startToMainActivity() {
    if (isInFront()) {
        if (!FoxApplication.instance.isAlive(MainActivity::class.java)) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        finish()
    }
}
