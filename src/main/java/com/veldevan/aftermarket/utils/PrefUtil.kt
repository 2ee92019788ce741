/*
 * Stores app settings in the default SharedPreferences, using typed save and get helpers that the
 * per-key accessors below are built on. Most flags default to true when missing, so each tip or
 * option stays on until it is set to false. The BankID order and the last SSN are encrypted
 * through KeyStoreManager before they are stored and decrypted on read. The order is also
 * serialized to JSON with Gson first. Every call looks the preferences up again through
 * MyApplication.getInstance(), so the application instance must exist before any of these methods
 * runs.
 */
package com.veldevan.aftermarket.utils

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.utils.keystore.KeyStoreManager
import com.veldevan.portalapiclient.models.BankIdOrder

object PrefUtil {

    /**
     * Reads the app-wide default preferences through the application instance, so this works
     * without an Activity context.
     */
    private fun getPrefs(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance())
    }

    private const val PREF_SHOW_RECEIPT_OCR_TIP: String = "PREF_SHOW_RECEIPT_OCR_TIP"

    /**
     * commit writes synchronously and returns a success flag, which is discarded here.
     */
    fun saveBoolean(key: String, value: Boolean) {
        getPrefs()
            .edit()
            .putBoolean(key, value)
            .commit()
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return getPrefs()
            .getBoolean(key, defaultValue)
    }

    fun saveString(key: String, value: String) {
        getPrefs()
            .edit()
            .putString(key, value)
            .commit()
    }

    /**
     * Returns defaultValue, null unless one is given, when the key was never saved.
     */
    fun getString(key: String, defaultValue: String? = null): String? {
        return getPrefs()
            .getString(key, defaultValue)
    }

    fun getShowReceiptOcrTip(): Boolean {
        return getBoolean(PREF_SHOW_RECEIPT_OCR_TIP, true)
    }

    fun setShowReceiptOcrTip(value: Boolean) {
        saveBoolean(PREF_SHOW_RECEIPT_OCR_TIP, value)
    }

    private const val PREF_SHOW_FUEL_WELCOME: String = "PREF_SHOW_FUEL_WELCOME"

    fun getShowFuelWelcome(): Boolean {
        return getBoolean(PREF_SHOW_FUEL_WELCOME, true)
    }

    fun setShowFuelWelcome(value: Boolean) {
        saveBoolean(PREF_SHOW_FUEL_WELCOME, value)
    }

    /*
   ALL NOTIFICATIONS FILTER
    */

    private const val PREF_ALL_NOTIFICATIONS_FILTER = "PREF_ALL_NOTIFICATIONS_FILTER"

    /**
     * Falls back to an empty string, so callers never receive null.
     */
    fun getNotificationsFilter(): String {
        return getString(PREF_ALL_NOTIFICATIONS_FILTER) ?: ""
    }

    fun setNotificationsFilter(value: String) {
        saveString(PREF_ALL_NOTIFICATIONS_FILTER, value)
    }

    /*
    BANK ID
     */

    private const val PREF_BANK_ID_ORDER: String = "BANK_ID_ORDER"

    /**
     * Reverses setBankIdOrder: it reads the stored string, decrypts it, then parses the JSON into
     * a BankIdOrder.
     */
    fun getBankIdOrder(): BankIdOrder? {
        return Gson().fromJson(KeyStoreManager.decryptData(getString(PREF_BANK_ID_ORDER)), BankIdOrder::class.java)
    }

    /**
     * Gson serializes a null order as the text "null", which is then encrypted and stored like any
     * other value.
     */
    fun setBankIdOrder(value: BankIdOrder?) {
        val encryptedData = KeyStoreManager.encryptData(Gson().toJson(value))
        saveString(PREF_BANK_ID_ORDER, encryptedData)
    }

    private const val PREF_BANK_ID_SAVE_SSN: String = "BANK_ID_SAVE_SSN"

    /**
     * Defaults to true, so the SSN is saved unless the user has turned this off.
     */
    fun getSaveBankIdSSN(): Boolean {
        return getBoolean(PREF_BANK_ID_SAVE_SSN, true)
    }

    fun setSaveBankIdSSN(value: Boolean) {
        saveBoolean(PREF_BANK_ID_SAVE_SSN, value)
    }

    private const val PREF_BANK_ID_LAST_SSN: String = "BANK_ID_LAST_SSN"

    /**
     * Encrypted like the order but stored as plain text without JSON.
     */
    fun getLastBankIdSSN(): String? {
        return KeyStoreManager.decryptData(getString(PREF_BANK_ID_LAST_SSN))
    }

    fun setLastBankIdSSN(value: String?) {
        val encryptedSSN = KeyStoreManager.encryptData(value)
        saveString(PREF_BANK_ID_LAST_SSN, encryptedSSN)
    }
}
