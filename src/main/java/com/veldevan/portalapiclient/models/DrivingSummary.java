/*
 * Holds a driving summary as Gson reads it: the filterBegin and filterEnd sent with it, the score
 * with its minScore and maxScore, the maximum speed, distance, driving time and the count of
 * exceptions, each with a plain getter.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.joda.time.DateTime;

public class DrivingSummary implements Serializable {

    /**
     * Kept at 1 so serialized copies stay readable across compatible changes.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("FilterBegin")
    public DateTime filterBegin;
    @SerializedName("FilterEnd")
    public DateTime filterEnd;
    @SerializedName("Score")
    public float score;
    @SerializedName("MinScore")
    public float minScore;
    @SerializedName("MaxScore")
    public float maxScore;
    @SerializedName("MaxSpeed")
    public double maxSpeed;
    @SerializedName("DrivingDistance")
    public double drivingDistance;
    /**
     * An int, unlike the double distance, so a fractional number under DrivingTime makes Gson fail
     * to parse the whole summary.
     */
    @SerializedName("DrivingTime")
    public int drivingTime;
    @SerializedName("NumberOfExceptions")
    public int numberOfExceptions;

    public DateTime getFilterBegin() {
        return filterBegin;
    }

    public DateTime getFilterEnd() {
        return filterEnd;
    }

    public float getScore() {
        return score;
    }

    public float getMinScore() {
        return minScore;
    }

    public float getMaxScore() {
        return maxScore;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public double getDrivingDistance() {
        return drivingDistance;
    }

    public int getDrivingTime() {
        return drivingTime;
    }

    public int getNumberOfExceptions() {
        return numberOfExceptions;
    }
}
