package com.veldevan.aftermarket.utils.maps_utils;

/**
 * Hears of a Routing request: started, failed, or the route found.
 */
public interface RoutingListener {
    void onRoutingFailure();

    void onRoutingStart();

    void onRoutingSuccess(Route route);
}
