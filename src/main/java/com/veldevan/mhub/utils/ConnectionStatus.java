/*
 * Reports network availability through one lazily created, process-wide instance that holds only
 * the application context; each isOnline call asks the connectivity service afresh whether an
 * active network exists and is connected.
 */
package com.veldevan.mhub.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a usable network.
 */
public class ConnectionStatus {

    private static ConnectionStatus sInstance;
    private final Context mContext;

    private ConnectionStatus(Context context) {
        // The application context lives as long as the process, so the singleton does not keep the
        // caller's activity or service alive.
        mContext = context.getApplicationContext();
    }

    public static synchronized ConnectionStatus getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConnectionStatus(context);
        }
        return sInstance;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }
}
