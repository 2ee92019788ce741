/*
 * Looks up places matching a free-text name off the UI thread and passes them to a Listener.
 * doInBackground asks the platform Geocoder for up to five matches on a worker thread, and
 * onPostExecute delivers the list on the UI thread. A caller creates the task with a Context and a
 * Listener, then calls execute with the name.
 */
package com.veldevan.aftermarket.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AddressFromNameTask extends AsyncTask<String, Void, List<Address>> {

    public interface Listener {
        void onAddressesReceived(List<Address> addresses);
    }

    private Context mContext;
    private Listener mListener;

    public AddressFromNameTask(Context context, Listener listener) {
        super();
        this.mContext = context;
        this.mListener = listener;
    }

    @Override
    protected List<Address> doInBackground(String... params) {
        String streetName = params[0];
        // Starts empty and is replaced only by a non-null result, so the listener gets an empty
        // list, not null, when the lookup fails or finds nothing.
        List<Address> addresses = new ArrayList<>();
        Geocoder geocoder = new Geocoder(mContext);

        List<Address> searchResults;

        try {
            searchResults = geocoder.getFromLocationName(streetName, 5);

            if (searchResults != null) {
                addresses = searchResults;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return addresses;
    }

    @Override
    protected void onPostExecute(List<Address> addresses) {
        mListener.onAddressesReceived(addresses);
    }
}
