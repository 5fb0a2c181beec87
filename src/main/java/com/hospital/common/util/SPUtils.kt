/*
 * Stores and reads simple values in the private "hospital" preferences file. Every method opens
 * that same file through sp, so a key written by putBase is read back with the getter of the
 * matching type.
 */
package com.hospital.common.util

import android.content.Context

/**
 * The app's saved settings, in one SharedPreferences file.
 */
object SPUtils {
    private fun sp(context: Context) = context.getSharedPreferences("hospital", Context.MODE_PRIVATE)

    fun putBase(context: Context, key: String, value: Any) {
        val editor = sp(context).edit()
        // A value of any other type is not written, yet apply still runs, so the key keeps its old
        // value.
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
        }
        editor.apply()
    }

    fun getString(context: Context, key: String): String? = sp(context).getString(key, null)

    fun getInt(context: Context, key: String, def: Int = 0): Int = sp(context).getInt(key, def)

    fun getBoolean(context: Context, key: String): Boolean = sp(context).getBoolean(key, false)

    fun putStringSet(context: Context, key: String, value: Set<String>) = sp(context).edit().putStringSet(key, value).apply()

    fun getStringSet(context: Context, key: String): Set<String>? = sp(context).getStringSet(key, null)
}
