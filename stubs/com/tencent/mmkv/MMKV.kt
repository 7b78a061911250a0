// Stand-in for Tencent's MMKV: its only implementation is a native library built for Android,
// which the JVM under Robolectric can't load. It keeps the values in the SharedPreferences of the
// context given to initialize.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {
    companion object {
        private var instance: MMKV? = null

        @JvmStatic
        fun initialize(context: Context): String {
            // Backed by SharedPreferences here, unlike MMKV's own memory-mapped files.
            instance = MMKV(context.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
            return context.filesDir.absolutePath
        }

        @JvmStatic
        fun defaultMMKV(): MMKV = instance ?: throw IllegalStateException("MMKV.initialize was not called")
    }

    fun decodeString(key: String): String? = prefs.getString(key, null)

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun decodeInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    fun containsKey(key: String): Boolean = prefs.contains(key)

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()
}
