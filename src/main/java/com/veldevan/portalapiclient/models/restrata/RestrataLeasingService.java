/*
 * A leasing service record read from JSON: the last and next service DateTime values, the service
 * type, the branch and a dealer id, all as plain public fields.
 */
package com.veldevan.portalapiclient.models.restrata;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class RestrataLeasingService {

    @SerializedName("ServiceDate")
    public DateTime serviceDate;
    @SerializedName("NextServiceDate")
    public DateTime nextServiceDate;
    @SerializedName("ServiceType")
    public String serviceType;
    @SerializedName("Branch")
    public String branch;
    @SerializedName("DealerId")
    public String dealerId;
}
