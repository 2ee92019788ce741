/*
 * Toggles a Google map between normal and satellite views and remembers the choice in default
 * shared preferences under "MapType".
 */
package com.veldevan.aftermarket.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.veldevan.aftermarket.app.MyApplication;

public class MapHelper {

    public static void changeMapType(GoogleMap map) {

        // A null map returns without touching preferences.
        if (map == null) {
            return;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
        SharedPreferences.Editor editor = sharedPref.edit();

        if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            editor.putInt("MapType", GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            editor.putInt("MapType", GoogleMap.MAP_TYPE_NORMAL);
        }

        // commit writes the preference synchronously before returning.
        editor.commit();
    }
}
