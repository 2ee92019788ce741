/*
 * Holds one rule activation for a vehicle unit, read from JSON.
 */
package com.veldevan.portalapiclient.models.poi;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class RuleActivation {


    @SerializedName(value = "RuleInstanceId")
    public long ruleId;
    @SerializedName(value = "PolicyVehicleUnitId")
    public long policyVehicleUnitId;
    @SerializedName(value = "DeviceId")
    public String deviceId;
    @SerializedName(value = "ActivatedOn")
    private String activationDate;

    /**
     * Parses the stored string into a new DateTime on every call, or returns null when absent.
     */
    public DateTime getActivationDate() {

        return activationDate != null ? new DateTime(activationDate) : null;
    }
}
