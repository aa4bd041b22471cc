package com.system.app.a.fox.utils

/** The ad show and click counts of the day, kept in adStore. */
object MathUtils {
    fun getClickTimes() = Store.adStore.decodeInt("clickTimes", 0)

    fun getShowTimes() = Store.adStore.decodeInt("showTimes", 0)
}
