/*
 * Monthly fuel figures read from JSON: the month as a DateTime, amount, distance and consumption;
 * missing numbers read as 0.
 */
package com.veldevan.portalapiclient.models.fuel;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class FuelSummary {

    @SerializedName("Month")
    public DateTime month;
    @SerializedName("Amount")
    public float amount;
    @SerializedName("Distance")
    public int distance;
    @SerializedName("Consumption")
    public float consumption;
}
