/*
 * Persists the client's login session, user profile, selected vehicle and unit preferences in the
 * app's default SharedPreferences, behind one lazily created shared instance. Typed store and get
 * overloads do the raw key access, and the named wrappers map each field onto its private key. The
 * password passes through KeyStoreManager on the way in and on the way out. clearLoginData resets
 * a subset of these keys through the same wrappers.
 */
package com.veldevan.portalapiclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.veldevan.aftermarket.utils.keystore.KeyStoreManager;

/**
 * Singleton
 * (stores changes immediately)
 */
public class PreferencesHelper
{
    /**
     * Private storage keys; these strings are what ends up in the preferences file, so renaming
     * one leaves data saved under the old key unread.
     */
    private static final String
            PREF_USERNAME = "username",
            PREF_PASSWORD = "user_pw",
            PREF_FIRST_NAME = "first_name",
            PREF_LAST_NAME = "last_name",
            PREF_USER_ACCOUNT_GROUP_ID = "user_account_group_id",
            PREF_TOKEN = "auth_token",
            PREF_VEHICLE_ID="vehicle_id",
            PREF_VEHICLE_DESCRIPTION="vehicle_description",
            PREF_VEHICLE_TYPE="vehicle_type",
            PREF_DISTANCE_MEASUREMENT_UNIT = "DistanceMeasurementUnit",
            PREF_FLUID_MEASUREMENT_UNIT = "FluidMeasurementUnit",
            PREF_DEFAULT_SCORE = "DefaultScore",
            PREF_TOKEN_REFRESH_DATE = "token_refresh_date";

    /**
     * Public, unlike the other keys, so the user id key can be named outside this class.
     */
    public final static String PREF_USER_ID = "user_id";

    /**
     * Returned by getUserAccountGroupId when no group id has been stored, so -99999 means the
     * value was never written.
     */
    public final static int DEFAULT_USER_ACCESS_GROUP_ID = -99999;

    private SharedPreferences mSharedPrefs;

    private static PreferencesHelper sInstance;

    private PreferencesHelper(Context context)
    {
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    static PreferencesHelper getInstance()
    {
        // Created on first call with whatever context PortalApiClient.getContext() returns at that
        // moment; later calls reuse that instance and never look at the context again.
        if (sInstance == null)
        {
            sInstance = new PreferencesHelper(PortalApiClient.getContext());
        }
        return sInstance;
    }

    void store(String key, String value)
    {
        // commit() writes synchronously, so each store blocks the calling thread until the value
        // is persisted; the long and int overloads behave the same way.
        mSharedPrefs.edit().putString(key, value).commit();
    }

    void store(String key, long value)
    {
        mSharedPrefs.edit().putLong(key, value).commit();
    }

    void store(String key, int value)
    {
        mSharedPrefs.edit().putInt(key, value).commit();
    }

    String getString(String key)
    {
        // Returns null when the key is absent, and the profile getters below pass that null
        // straight to their callers.
        return mSharedPrefs.getString(key, null);
    }

    String getString(String key, String defaultValue)
    {
        return mSharedPrefs.getString(key, defaultValue);
    }

    long getLong(String key, long defaultValue)
    {
        return mSharedPrefs.getLong(key, defaultValue);
    }

    int getInt(String key, int defaultValue)
    {
        return mSharedPrefs.getInt(key, defaultValue);
    }

    void storeToken(String token)
    {
        store(PREF_TOKEN, token);
    }
    
    void storeUsername(String username)
    {
        store(PREF_USERNAME, username);
    }
    
    void storePassword(String pw)
    {
        // Only the output of KeyStoreManager.encryptData is persisted; getPassword reverses it
        // with decryptData.
        store(PREF_PASSWORD, KeyStoreManager.encryptData(pw));
    }

    void storeFirstName(String firstName)
    {
        store(PREF_FIRST_NAME, firstName);
    }

    void storeLastName(String lastName)
    {
        store(PREF_LAST_NAME, lastName);
    }

    void storeUserId(int userId)
    {
        store(PREF_USER_ID, userId);
    }

    void storeDistanceMeasure(String selectedMeasure)
    {
        store(PREF_DISTANCE_MEASUREMENT_UNIT, selectedMeasure);
    }

    void storeFluidMeasure(String selectedMeasure)
    {
        store(PREF_FLUID_MEASUREMENT_UNIT, selectedMeasure);
    }

    void storeDefaultScore(int score)
    {
        store(PREF_DEFAULT_SCORE, score);
    }

    /**
     * Three separate commits, one per key, rather than one batched edit.
     */
    void storeInsuredVehicle(String vehicleId, String vehicleDescription, String vehicleType)
    {
        store(PREF_VEHICLE_ID, vehicleId);
        store(PREF_VEHICLE_DESCRIPTION, vehicleDescription);
        store(PREF_VEHICLE_TYPE, vehicleType);
    }

    void storeUserAccountGroupId(int groupId)
    {
        store(PREF_USER_ACCOUNT_GROUP_ID, groupId);
    }

    void storeTokenRefreshDate(long date)
    {
        store(PREF_TOKEN_REFRESH_DATE, date);
    }

    String getToken()
    {
        // A missing token is reported as an empty string, never null, unlike the other string
        // getters.
        String token = getString(PREF_TOKEN);
        if(token == null)
        {
            token = "";
        }
        return token;
    }
    
    String getUsername()
    {
        return getString(PREF_USERNAME);
    }
    
    String getPassword()
    {
        return KeyStoreManager.decryptData(getString(PREF_PASSWORD));
    }

    String getFirstName()
    {
        return getString(PREF_FIRST_NAME);
    }

    String getLastName()
    {
        return getString(PREF_LAST_NAME);
    }
    
    int getUserId()
    {
        // 0 comes back only when the key is absent.
        return getInt(PREF_USER_ID, 0);
    }


    int getUserAccountGroupId()
    {
        return getInt(PREF_USER_ACCOUNT_GROUP_ID, DEFAULT_USER_ACCESS_GROUP_ID);
    }

    long getTokenRefreshDate()
    {
        return getLong(PREF_TOKEN_REFRESH_DATE, 0);
    }

    String getDistanceMeasurement()
    {
        return getString(PREF_DISTANCE_MEASUREMENT_UNIT);
    }

    String getFluidMeasurement()
    {
        return getString(PREF_FLUID_MEASUREMENT_UNIT);
    }

    String getDefaultScore()
    {
        return getString(PREF_DEFAULT_SCORE);
    }

    String getSelectedVehicleId()
    {
        return getString(PREF_VEHICLE_ID);
    }

    /**
     * Null passed to putString removes that key, but the user id is set to -1 rather than removed,
     * so getUserId then returns -1 instead of its default 0; the account group id, token refresh
     * date and default score are not touched.
     */
    void clearLoginData()
    {
        storeUsername(null);
        storePassword(null);
        storeUserId(-1);
        storeToken(null);
        storeInsuredVehicle(null, null, null);
        storeDistanceMeasure(null);
        storeFluidMeasure(null);
    }
}
