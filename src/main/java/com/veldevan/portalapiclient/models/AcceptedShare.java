/*
 * Holds one share record as Gson reads it, each field filled from the JSON key in its annotation.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

public class AcceptedShare {

    @SerializedName("SubscriptionId")
    public int subscriptionId;
    @SerializedName("DonorName")
    public String donorName;
    @SerializedName("IsActive")
    public boolean isActive;
}
