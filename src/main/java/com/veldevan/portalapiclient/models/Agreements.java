/*
 * Carries one agreement record as read by Gson, each field filled from the JSON key in its
 * annotation; a missing key leaves its Java default.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

public class Agreements {

    @SerializedName("PolicyVehicleUnitId")
    public long policyVehicleUnitId;
    @SerializedName("PolicyId")
    public String policyId;
    @SerializedName("Accepted")
    public boolean accepted;
    @SerializedName("Text")
    public String text;
}
