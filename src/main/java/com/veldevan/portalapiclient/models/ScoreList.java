/*
 * ResultList plus an Average and a DrivingSummary of statistics. Because Average is a primitive
 * float, it reads as 0 when the JSON has no such key.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

public class ScoreList<T> extends ResultList<T> {

    @SerializedName("Average")
    public float average;
    @SerializedName("Statistics")
    public DrivingSummary statistics;

    public float getAverage() {
        return average;
    }

    public DrivingSummary getStatistics() {
        return statistics;
    }
}
