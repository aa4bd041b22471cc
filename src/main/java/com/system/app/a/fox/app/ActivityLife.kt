/*
 * init must run before any activity starts, because both callbacks are lateinit and the first
 * start calls onFront. The counter tracks starts and stops, not resumes, so moving between the
 * app's own screens never reaches zero: Android starts the new activity before it stops the old
 * one.
 */
package com.system.app.a.fox.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.android.gms.ads.AdActivity

/**
 * Keeps FoxApplication.stack and adActivity, and calls onFront when the first activity starts and
 * onBack when the last one stops.
 */
object ActivityLife : Application.ActivityLifecycleCallbacks {
    private var started = 0
    private lateinit var onFront: (Activity) -> Unit
    private lateinit var onBack: () -> Unit

    fun init(onFront: (Activity) -> Unit, onBack: () -> Unit) {
        this.onFront = onFront
        this.onBack = onBack
        started = 0
        FoxApplication.instance.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        FoxApplication.instance.stack.push(activity)
        if (activity is AdActivity) FoxApplication.instance.adActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {
        // The check uses the old count, so only the step from 0 to 1 calls onFront with that
        // activity. Going from A to B, the count goes 1, 2, 1 and nothing fires.
        if (started++ == 0) onFront(activity)
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) onBack()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        FoxApplication.instance.stack.remove(activity)
        // The field is cleared only if it holds this exact instance, so a newer ad activity stays.
        if (FoxApplication.instance.adActivity == activity) FoxApplication.instance.adActivity = null
    }
}
