/*
 * Two odometer readings and a unit code as Gson reads them, all ints; odometerUnit is a number
 * this class does not interpret.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

public class Odometer {

    @SerializedName("VehicleOdometer")
    public int vehicleOdometer;
    @SerializedName("AdjustmentOdometer")
    public int adjustmentOdometer;
    @SerializedName("OdometerUnit")
    public int odometerUnit;

    public int getVehicleOdometer() {
        return vehicleOdometer;
    }

    public int getAdjustmentOdometer() {
        return adjustmentOdometer;
    }

    public int getOdometerUnit() {
        return odometerUnit;
    }
}
