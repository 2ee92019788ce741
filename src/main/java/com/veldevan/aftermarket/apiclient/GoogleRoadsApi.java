package com.veldevan.aftermarket.apiclient;

import android.os.AsyncTask;

import com.google.maps.GeoApiContext;
import com.google.maps.RoadsApi;
import com.google.maps.model.LatLng;
import com.google.maps.model.SnappedPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * Snaps a recorded path to roads with the Google Roads API, in pages of 100 points (the API's
 * limit), off the main thread. The listener gets the snapped points on the main thread; an empty
 * list when a request fails (null would make the caller ask again).
 */
public class GoogleRoadsApi {

    private static final String API_KEY = "AIzaYOUR_GOOGLE_MAPS_API_KEY";
    private static final int PAGE_SIZE = 100;
    /**
     * How far, in metres, a snapped point may lie from an event and still stand for it.
     */
    private static final double MATCH_DISTANCE = 100;

    private final GoogleRoadsApiLister mListener;
    private final GeoApiContext mContext;

    public GoogleRoadsApi(GoogleRoadsApiLister listener) {
        mListener = listener;
        mContext = new GeoApiContext.Builder().apiKey(API_KEY).build();
    }

    public void snapToRoad(final List<LatLng> path) {
        new AsyncTask<Void, Void, List<SnappedPoint>>() {
            @Override
            protected List<SnappedPoint> doInBackground(Void... params) {
                List<SnappedPoint> snapped = new ArrayList<>();
                try {
                    for (int start = 0; start < path.size(); start += PAGE_SIZE) {
                        List<LatLng> page = path.subList(start, Math.min(start + PAGE_SIZE, path.size()));
                        SnappedPoint[] points = RoadsApi.snapToRoads(mContext, true, page.toArray(new LatLng[0])).await();
                        snapped.addAll(Arrays.asList(points));
                    }
                } catch (Exception e) {
                    Timber.e(e, "Snap to roads failed");
                    snapped.clear();
                }
                return snapped;
            }

            @Override
            protected void onPostExecute(List<SnappedPoint> snappedPoints) {
                mListener.callback(snappedPoints);
            }
        }.execute();
    }

    /**
     * The snapped point nearest to an event's position ([longitude, latitude]), or null when none
     * lies within MATCH_DISTANCE. index is the event's number in its trip, for the log.
     */
    public static SnappedPoint findPointInSnappedArray(List<SnappedPoint> snappedPoints, int index, Float[] position) {
        SnappedPoint nearest = null;
        double nearestDistance = MATCH_DISTANCE;
        for (SnappedPoint point : snappedPoints) {
            double dLat = Math.toRadians(point.location.lat - position[1]);
            double dLng = Math.toRadians(point.location.lng - position[0]) * Math.cos(Math.toRadians(position[1]));
            double distance = 6371000 * Math.sqrt(dLat * dLat + dLng * dLng);
            if (distance <= nearestDistance) {
                nearest = point;
                nearestDistance = distance;
            }
        }
        if (nearest == null)
            Timber.d("No snapped point for event %d", index);
        return nearest;
    }
}
