/*
 * Runs one Directions request per task. onPreExecute tells each registered listener that routing
 * started. doInBackground fetches and parses the JSON response away from the main thread, and
 * onPostExecute hands every listener the Route, or a failure when it is null. Listeners registered
 * after execute has started miss onRoutingStart. The start and destination are the first two
 * values given to execute.
 */
package com.veldevan.aftermarket.utils.maps_utils;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Asks the Google Directions web service for the route from the first to the second point
 * (execute(start, dest)) and tells the registered listeners.
 */
public class Routing extends AsyncTask<LatLng, Void, Route> {

    private static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";

    public enum TravelMode {
        WALKING("walking"), DRIVING("driving");

        /**
         * The text sent as the mode query parameter.
         */
        private final String mValue;

        TravelMode(String value) {
            mValue = value;
        }
    }

    private final TravelMode mTravelMode;
    private final List<RoutingListener> mListeners = new ArrayList<>();

    public Routing(TravelMode travelMode) {
        mTravelMode = travelMode;
    }

    public void registerListener(RoutingListener listener) {
        mListeners.add(listener);
    }

    @Override
    protected void onPreExecute() {
        for (RoutingListener listener : mListeners) {
            listener.onRoutingStart();
        }
    }

    @Override
    protected Route doInBackground(LatLng... points) {
        HttpURLConnection connection = null;
        try {
            // The coordinates are written with Java's default double formatting, for example
            // 59.33,18.06.
            String url = DIRECTIONS_URL + "?origin=" + points[0].latitude + "," + points[0].longitude
                    + "&destination=" + points[1].latitude + "," + points[1].longitude
                    + "&mode=" + mTravelMode.mValue;
            connection = (HttpURLConnection) new URL(url).openConnection();
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();

            // Only the first route and its first leg are used. The leg's distance value becomes
            // the Route length, and PolyUtil decodes the encoded overview polyline into the point
            // list.
            JSONObject route = new JSONObject(body.toString()).getJSONArray("routes").getJSONObject(0);
            int length = route.getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getInt("value");
            List<LatLng> path = PolyUtil.decode(route.getJSONObject("overview_polyline").getString("points"));
            return new Route(length, path);
        } catch (Exception e) {
            Timber.e("Routing failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Route route) {
        for (RoutingListener listener : mListeners) {
            if (route == null) {
                listener.onRoutingFailure();
            } else {
                listener.onRoutingSuccess(route);
            }
        }
    }
}
