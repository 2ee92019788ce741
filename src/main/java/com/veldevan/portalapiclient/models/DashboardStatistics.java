package com.veldevan.portalapiclient.models;

/**
 * The same JSON as the legacy client's DashboardStatistics, read through getters.
 */
public class DashboardStatistics extends com.veldevan.aftermarket.models.DashboardStatistics {


    public int getNumberOfTrips() {
        return NumberOfTrips;
    }

    public int getTotalDistance() {
        return TotalDistance;
    }

    public String getTotalDuration() {
        return TotalDuration;
    }

    public int getCurrentOdometer() {
        return CurrentOdometer;
    }
}
