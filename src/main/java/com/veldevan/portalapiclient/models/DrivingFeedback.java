/*
 * Holds one feedback measure read by Gson: a numeric value with the rangeMin and rangeMax read
 * alongside it, plus title and description texts, each with a plain getter.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DrivingFeedback implements Serializable {

    /**
     * Kept at 1; change it only when a field change makes older serialized copies unreadable.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("Key")
    public String key;
    @SerializedName("Title")
    public String title;
    @SerializedName("Description")
    public String description;
    @SerializedName("CommonDescription")
    public String commonDescription;
    @SerializedName("Value")
    public double value;
    @SerializedName("RangeMin")
    public double rangeMin;
    @SerializedName("RangeMax")
    public double rangeMax;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCommonDescription() {
        return commonDescription;
    }

    public double getValue() {
        return value;
    }

    public double getRangeMin() {
        return rangeMin;
    }

    public double getRangeMax() {
        return rangeMax;
    }
}
