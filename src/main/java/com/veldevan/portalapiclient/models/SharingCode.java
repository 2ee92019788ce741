/*
 * A sharing code read from JSON, together with the Joda DateTime up to which it is valid.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class SharingCode {

    @SerializedName("SharingCode")
    public String sharingCode;
    @SerializedName("ValidTo")
    public DateTime validTo;
}
