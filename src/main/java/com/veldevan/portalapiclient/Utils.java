package com.veldevan.portalapiclient;

import android.provider.Settings;

public class Utils {

    /**
     * The app id joined to the device's ANDROID_ID, e.g. "app_9774d56d682e549c", the same id the
     * SmartDrive manager reports.
     */
    public static String getDeviceId(String appId) {
        String androidId = Settings.Secure.getString(PortalApiClient.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return appId + "_" + androidId;
    }
}
