/*
 * Turns an Event's coordinates into address text off the main thread and writes that text to the
 * event's database row. execute must get three arguments in this order: the Event, a Boolean
 * updateUI flag and a Context; a different order or type fails with ClassCastException. When
 * updateUI is true, a RELOAD_LIST_ITEM local broadcast follows the update.
 */
package com.veldevan.mhub.app;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.mhub.dal.DatabaseHelper;
import com.veldevan.mhub.models.Event;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class EventGeocodingTask extends AsyncTask<Object, Void, Void> {
    private static final String TAG = "EventGeocodingTask";

    @Override
    protected Void doInBackground(Object... params) {
        Event event = (Event) params[0];
        boolean updateUI = (Boolean) params[1];
        Context ctx = (Context) params[2];

        String locationAddress = null;

        Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
        try {
            // Up to five candidates are requested, but only the first is used.
            List<Address> addresses = geocoder.getFromLocation(event.latitude, event.longitude, 5);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                StringBuilder builder = new StringBuilder();
                // getMaxAddressLineIndex returns the index of the last line, so adding 1 gives the
                // line count; each line is followed by a space, which leaves a trailing space.
                for (int i = 0; i < address.getMaxAddressLineIndex() + 1; i++) {
                    builder.append(address.getAddressLine(i)).append(" ");
                }
                locationAddress = builder.toString();
            }
        } catch (IOException e) {
            // After a lookup failure locationAddress stays null, so nothing is written or
            // broadcast.
            Log.w(TAG, e.getMessage());
        }

        if (!TextUtils.isEmpty(locationAddress)) {
            // The helper is taken only when there is an address to write, and released within the
            // same branch, so each getHelper is paired with one releaseHelper.
            DatabaseHelper db = OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
            db.updateEventLocation(event.id, locationAddress);

            if (updateUI) {
                Intent sendIntent = new Intent("com.veldevan.android.RELOAD_LIST_ITEM_INTENT_KEY");
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(sendIntent);
            }

            OpenHelperManager.releaseHelper();
        }

        return null;
    }
}
