package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * The same JSON as the legacy client's Trip, less its positions and events.
 */
public class Trip implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("Id")
    public long id;
    @SerializedName("StartLocalTimestamp")
    public DateTime startLocalTimestamp;
    @SerializedName("EndLocalTimestamp")
    public DateTime endLocalTimestamp;
    @SerializedName("StartLocation")
    public String startLocation;
    @SerializedName("EndLocation")
    public String endLocation;
    @SerializedName("Distance")
    public double distance;
    @SerializedName("DurationMinutes")
    public int durationMinutes;
    @SerializedName("Score")
    public DrivingSummary score;

    public long getId() {
        return id;
    }

    public DateTime getStartLocalTimestamp() {
        return startLocalTimestamp;
    }

    public DateTime getEndLocalTimestamp() {
        return endLocalTimestamp;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public String getEndLocation() {
        return endLocation;
    }

    public double getDistance() {
        return distance;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public DrivingSummary getScore() {
        return score;
    }
}
