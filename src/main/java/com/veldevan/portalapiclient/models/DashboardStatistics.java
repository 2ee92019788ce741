package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

/**
 * The same JSON as the legacy client's DashboardStatistics, read through getters (a copy: the legacy
 * one formats with the app's settings).
 */
public class DashboardStatistics {

    @SerializedName("NumberOfTrips")
    public int numberOfTrips;
    @SerializedName("TotalDistance")
    public int totalDistance;
    @SerializedName("TotalDuration")
    public String totalDuration;
    @SerializedName("TotalDurationSeconds")
    public int totalDurationSeconds;
    @SerializedName("CurrentOdometer")
    public int currentOdometer;

    public int getNumberOfTrips() {
        return numberOfTrips;
    }

    public int getTotalDistance() {
        return totalDistance;
    }

    public String getTotalDuration() {
        return totalDuration;
    }

    public int getTotalDurationSeconds() {
        return totalDurationSeconds;
    }

    public int getCurrentOdometer() {
        return currentOdometer;
    }
}
