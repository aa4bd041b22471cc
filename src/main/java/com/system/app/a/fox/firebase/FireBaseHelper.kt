/*
 * Sends analytics events and user properties, writing each to the log and passing every event on
 * to FireBaseService as well. The object's init block runs once, on first access, and uses
 * Store.userStore to keep values across launches. It fills in the user's country, fires a one-time
 * first-launch event, and updates a days-since-install property when the stored login day changes.
 * When init finishes, isColdLaunch is set.
 */
package com.system.app.a.fox.firebase

import android.os.Bundle
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.system.app.a.fox.http.FireBaseService
import com.system.app.a.fox.utils.Store
import com.system.app.a.fox.utils.log
import java.util.Calendar
import java.util.Locale

object FireBaseHelper {

    val firebaseAnalytics = Firebase.analytics
    /**
     * A null params map gives an empty bundle and an empty log text, and null is still passed to
     * FireBaseService.send.
     */
    fun logEvent(key: String, params: MutableMap<String, String>?) {
        val sb = StringBuilder()
        val bundle = Bundle()
        params?.forEach {
                (k, v) ->
            bundle.putString(k,v)
            sb.append("key="+k + ",value=" + v+" \t")
        }
        firebaseAnalytics.logEvent(key, bundle)
        log("FireBase", "key-->$key  values--->$sb")

        FireBaseService.send(key,params)
    }

    /**
     * A null value is still forwarded to analytics; only the log line drops it.
     */
    fun setUserProperty(key: String, value: String?) {
        firebaseAnalytics.setUserProperty(key, value)
        if (value != null) {
            log("FireBase", "key:=$key,value:=$value")
        } else {
            log("FireBase", "key:=$key")
        }

    }

    var isColdLaunch = false
    init {
        //user country set
        var tunnelPlace = Store.userStore.decodeString("tunnelPlace", "")
        if (tunnelPlace == null || tunnelPlace.isEmpty()) {
            tunnelPlace = Locale.getDefault().country
            Store.userStore.encode("tunnelPlace", tunnelPlace)
        }
        setUserProperty("tunnelPlace", tunnelPlace)

        //cold smart launch
        if (Store.userStore.decodeBool("smartLauA", true)) {
            logEvent("smartLauA", null)
            Store.userStore.encode("smartLauA", false)
        }

        //get install day
        val installDay: String? = Store.userStore.decodeString("installDay")
        val calendar =
            Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        // The day key is "year_dayOfYear", and the code below parses both halves back by splitting
        // at the underscore.
        val currentDay = calendar[Calendar.YEAR].toString() + "_" + calendar[Calendar.DAY_OF_YEAR]
        if (installDay == null || installDay.isEmpty()) {
            Store.userStore.encode("installDay", currentDay)
            Store.userStore.encode("lastLoginDay", currentDay)
            setUserProperty("time_reviw", "0")
        } else {
            // The property is recomputed only when the stored last login day differs, so this runs
            // at most once per calendar day.
            if (Store.userStore.decodeString("lastLoginDay") != currentDay) {
                Store.userStore.encode("lastLoginDay", currentDay)

                val installYear = installDay.substring(0, installDay.indexOf("_")).toInt()
                val installDayOfYear = installDay.substring(installDay.indexOf("_") + 1).toInt()
                val currentYear = currentDay.substring(0, currentDay.indexOf("_")).toInt()
                val currentDayOfYear = currentDay.substring(currentDay.indexOf("_") + 1).toInt()
                var days = -1
                if (installYear == currentYear
                ) {
                    days = currentDayOfYear - installDayOfYear
                } else if (installYear < currentYear
                ) {
                    // Across years, each full year between counts as 365 days. Example: install on
                    // day 360 of year Y and today is day 5 of Y+1, giving 0*365 + (365-360+5) =
                    // 10.
                    days = (currentYear - installYear - 1) * 365 + (365 - installDayOfYear + currentDayOfYear)
                }
                // Results below 0 or at 1000 and above are reported as -1, as is an install year
                // later than the current one.
                if (0 > days || 1000 <= days) {
                    days = -1
                }
                setUserProperty("time_reviw", "" + days)
            }
        }
        isColdLaunch = true
    }
}
