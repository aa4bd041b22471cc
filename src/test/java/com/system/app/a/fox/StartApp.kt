/*
 * Starts from the launcher intent and lets the splash run on the looper's fake clock. It then
 * follows the intent the splash started to MainActivity and checks its first state.
 */
package com.system.app.a.fox

import android.content.Intent
import android.os.Looper
import com.system.app.a.fox.activity.main.MainActivity
import com.system.app.a.fox.activity.splash.SplashActivity
import com.system.app.a.fox.app.FoxApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The start: opens the app as its launcher icon does, with Robolectric as its host, and prints the screens. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = FoxApplication.instance
        val splash = Robolectric.buildActivity(SplashActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        println("Splash: " + splash.binding.text.text)
        // idleFor moves the looper's clock, so the 16 s pass at once and every task posted up to
        // then runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16000))
        // If the splash started nothing, this is null and the next line throws.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        println("Main: " + main.binding.stateTextView.text + ", server: " + main.binding.serverName.text)
        // Main writes Not Connected for the idle state, while ResultActivity writes Disconnected.
        assertEquals("Not Connected", main.binding.stateTextView.text.toString())
    }
}
