/*
 * Holds a daily from/till window as HH:mm strings, serializable so UserActivity stores it in one
 * column.
 */
package com.veldevan.ibeacons.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TimeBoundaries implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("From")
    public String from;

    @SerializedName("Till")
    public String till;
}
