/*
 * Gives empty default callbacks for trip list events, so a subclass overrides only the ones it
 * needs.
 */
package com.veldevan.aftermarket.mhub;

import com.veldevan.mhub.models.Trip;

public class TripListViewListener {
    public void onLongClick(Trip trip){};

    public void onJoiningStart(){}
    public void onJoiningEnd(){}
    public void onTripDeleteStart(){}
    public void onTripDeleteEnd(){}
    public void onSendAllButtonClick(){}
    public void onSendSingleTripClick(Trip trip){}
}
