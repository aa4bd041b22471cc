// Stand-in for MMKV, whose package needs JNI that does not load here: the same calls over
// SharedPreferences, one file per id.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

/**
 * Unlike MMKV's memory-mapped store, each id maps to one SharedPreferences file. The mode argument
 * is ignored, and every write commits synchronously.
 */
class MMKV private constructor(private val prefs: SharedPreferences) {
    fun encode(key: String, value: Int) = prefs.edit().putInt(key, value).commit()
    fun encode(key: String, value: Long) = prefs.edit().putLong(key, value).commit()
    fun encode(key: String, value: Float) = prefs.edit().putFloat(key, value).commit()
    fun encode(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).commit()
    fun encode(key: String, value: String?) = prefs.edit().putString(key, value).commit()
    fun decodeInt(key: String, default: Int = 0) = prefs.getInt(key, default)
    fun decodeLong(key: String, default: Long = 0L) = prefs.getLong(key, default)
    fun decodeFloat(key: String, default: Float = 0f) = prefs.getFloat(key, default)
    fun decodeBool(key: String, default: Boolean = false) = prefs.getBoolean(key, default)
    fun decodeString(key: String, default: String? = null): String? = prefs.getString(key, default)
    fun clearAll() { prefs.edit().clear().commit() }

    companion object {
        private lateinit var context: Context
        @JvmStatic fun initialize(context: Context): String {
            this.context = context.applicationContext
            return context.filesDir.absolutePath + "/mmkv"
        }
        @JvmStatic fun mmkvWithID(id: String, mode: Int) = MMKV(context.getSharedPreferences(id, Context.MODE_PRIVATE))
    }
}
