// Stand-in for the Shadowsocks core's settings (see stubs/com/github/shadowsocks/Core.kt).
package com.github.shadowsocks.preference

import android.content.Context
import com.github.shadowsocks.Core

/**
 * profileId lives only in memory here, and directBootAware is fixed at false.
 */
object DataStore {
    val directBootAware = false
    var profileId = 0L

    object publicStore {
        private val prefs by lazy { Core.app.getSharedPreferences("shadowsocks", Context.MODE_PRIVATE) }
        fun getLong(key: String): Long? = if (prefs.contains(key)) prefs.getLong(key, 0L) else null
        fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
    }
}
