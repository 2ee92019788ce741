/*
 * Turns a map coordinate into a one-line street address without blocking the UI thread.
 * doInBackground queries the platform Geocoder on a worker thread, and onPostExecute hands the
 * text to the Listener on the UI thread. A caller builds the task with a Context and a Listener,
 * then calls execute with a LatLng.
 */
package com.veldevan.aftermarket.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

public class AddressFromLatLngTask extends AsyncTask<LatLng, Void, String> {

    public interface Listener {
        void onAddressReceived(String address);
    }

    private Context mContext;
    private Listener mListener;

    public AddressFromLatLngTask(Context context, Listener listener) {
        super();
        this.mContext = context;
        this.mListener = listener;
    }

    @Override
    protected String doInBackground(LatLng... params) {
        // Only the first coordinate is used; any further arguments passed to execute are ignored.
        LatLng latLng = params[0];
        Geocoder geocoder = new Geocoder(mContext);
        String results = null;

        try {
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 5);
            if (addresses != null && addresses.size() > 0) {
                // Of up to five matches, only the first line of the first address is kept.
                results = addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null when the lookup throws or finds nothing, so the listener must accept null.
        return results;
    }

    @Override
    protected void onPostExecute(String address) {
        super.onPostExecute(address);
        mListener.onAddressReceived(address);
    }
}
