/*
 * Thin wrappers over the default SharedPreferences for string and boolean values; each call looks
 * the preferences up again, and writes use apply(), so they return before the change reaches disk.
 */
package com.veldevan.lizy.utils

import android.content.Context
import android.preference.PreferenceManager

object PrefUtils {
    /**
     * Returns null when the key is missing.
     */
    fun getStringPreference(context: Context, key: String): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)
    }

    fun setStringPreference(context: Context, key: String, value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply()
    }

    fun getBooleanPreference(context: Context, key: String, defaultValue: Boolean): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue)
    }

    fun setBooleanPreference(context: Context, key: String, value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply()
    }

}
