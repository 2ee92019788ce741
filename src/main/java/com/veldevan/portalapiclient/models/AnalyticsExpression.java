/*
 * A key, title and numeric value, read by Gson from the matching capitalized JSON keys.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

public class AnalyticsExpression {

    @SerializedName("Key")
    public String key;
    @SerializedName("Title")
    public String title;
    @SerializedName("Value")
    public double value;
}
