/*
 * Preference accessors over the default SharedPreferences for strings, booleans, floats and ints,
 * plus a helper that fills placeholders in text.
 */
package com.veldevan.mhub.utils

import android.content.Context
import android.preference.PreferenceManager

object SmartDriveUtils {

    fun getStringPreference(context: Context, key: String): String? {
        // Null when the key is missing.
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

    /**
     * Returns -1 when the key is missing, so a stored -1 reads the same as absent.
     */
    fun getFloatPreference(context: Context, key: String): Float {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, -1F)
    }

    fun setFloatPreference(context: Context, key: String, value: Float) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(key, value).apply()
    }

    fun getIntPreference(context: Context, key: String): Int {
        // Same -1 default as the float getter.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, -1)
    }

    fun setIntPreference(context: Context, key: String, value: Int) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply()
    }

    fun formatString(stringToFormat: String, items: Array<String>): String {
        // With one item every bare % is replaced, e.g. "% of %" with ["A"] gives "A of A".
        if (items.size == 1) {
            return stringToFormat.replace("%", items[0], false)
        }

        var formattedString = stringToFormat

        // Replacing "1%" with first item, "2%" with second item and so forth
        for ((i, item) in items.withIndex()) {
            formattedString = formattedString.replace("${i + 1}%", item, false)
        }

        return formattedString
    }
}
