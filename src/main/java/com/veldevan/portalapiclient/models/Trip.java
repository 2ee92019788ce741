/*
 * One trip read from JSON: its unit, the start and end times as Joda DateTime values, the start
 * and end locations, the distance, the duration in minutes, a DrivingSummary score and a list of
 * events. The getters return the fields unchanged, except getScore, which reads into the nested
 * summary.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;

public class Trip implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization from computing one from the class shape.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("Id")
    public long id;
    @SerializedName("UnitId")
    public String unitId;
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
    @SerializedName("Events")
    public List<Event> events;

    public long getId() {
        return id;
    }

    public String getUnitId() {
        return unitId;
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

    /**
     * Returns 0 when the reply has no Score object. For example, JSON without "Score" gives 0f,
     * and a summary whose score is 72.5 gives 72.5.
     */
    public float getScore() {
        return score == null ? 0 : score.getScore();
    }

    public List<Event> getEvents() {
        return events;
    }
}
