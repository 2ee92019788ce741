package com.veldevan.aftermarket.utils.maps_utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * A route found by Routing: its length in metres and its points.
 */
public class Route {
    private final int mLength;
    private final List<LatLng> mPoints;

    public Route(int length, List<LatLng> points) {
        mLength = length;
        mPoints = points;
    }

    public int getLength() {
        return mLength;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }
}
