package com.veldevan.aftermarket.apiclient;

import com.google.maps.model.SnappedPoint;

import java.util.List;

public interface GoogleRoadsApiLister {
    void callback(List<SnappedPoint> snappedPoints);
}
