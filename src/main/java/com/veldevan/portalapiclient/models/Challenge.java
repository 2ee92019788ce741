/*
 * Holds a challenge as Gson reads it, each field filled from the JSON key in its annotation.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

public class Challenge {

    @SerializedName("Id")
    public int id;
    @SerializedName("RuleName")
    public String ruleName;
    @SerializedName("Status")
    public String status;
    @SerializedName("ExperiencePointAmount")
    public int experiencePointAmount;
    @SerializedName("CurrencyAmount")
    public int currencyAmount;
    @SerializedName("ImgUrl")
    public String imgUrl;

    /**
     * Status values to test with equals, since status is plain text from the server.
     */
    public static final String STATUS_AVAILABLE = "Available";
    public static final String STATUS_PARTICIPATING = "Participating";
}
