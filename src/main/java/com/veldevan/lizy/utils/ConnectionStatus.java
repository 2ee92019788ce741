/*
 * Lazily creates one shared instance; getInstance is synchronized, so concurrent first calls still
 * create a single one.
 */
package com.veldevan.lizy.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Process-wide holder of the application context that answers whether a network is available.
 */
public class ConnectionStatus {
    private static ConnectionStatus sInstance;
    private final Context mContext;

    private ConnectionStatus(Context context) {
        // Only the first caller's context is stored, and contexts passed later are ignored.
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
        // Checked fresh on each call; false when there is no active network.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }
}
