/*
 * Turns one Location into a single line of text. doInBackground asks Geocoder for at most one
 * Address and joins its lines with spaces. onPostExecute, on the main thread, passes only a
 * non-empty result on.
 */
package com.veldevan.ibeacons.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Looks up the address of a location off the main thread; the listener gets it only when one was found.
 */
public class GeocodingTask extends AsyncTask<Location, Void, String> {
    private final Context mContext;
    private final Listener mListener;

    public GeocodingTask(Context context, Listener listener) {
        // Keeps the application context rather than the caller's, so a running task does not hold
        // an Activity.
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    @Override
    protected String doInBackground(Location... params) {
        // Only the first location is used, so execute() must receive at least one.
        Location location = params[0];
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < address.getMaxAddressLineIndex() + 1; i++) {
                    builder.append(address.getAddressLine(i)).append(" ");
                }
                return builder.toString().trim();
            }
        } catch (IOException e) {
            // A failed lookup, for example with no network or no geocoder service, is logged and
            // ends in a null result.
            Timber.w(e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(String address) {
        if (!TextUtils.isEmpty(address) && mListener != null) {
            mListener.onAddressReceived(address);
        }
    }

    public interface Listener {
        void onAddressReceived(String address);
    }
}
