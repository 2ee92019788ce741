/*
 * One fuel fill-up read from JSON: the vehicle unit, odometer reading, amount, fuel type,
 * location, note, whether the tank was filled, and the fill DateTime. Its unit is FuelConfig.Unit,
 * so entries and config use the same constants.
 */
package com.veldevan.portalapiclient.models.fuel;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class FuelEntry {

    @SerializedName("Id")
    public long id;
    @SerializedName("PolicyVehicleUnitId")
    public long policyVehicleUnitId;
    @SerializedName("Unit")
    public FuelConfig.Unit unit;
    @SerializedName("Odometer")
    public int odometer;
    @SerializedName("Amount")
    public float amount;
    @SerializedName("FuelTypeId")
    public int fuelTypeId;
    @SerializedName("Location")
    public String location;
    @SerializedName("Note")
    public String note;
    @SerializedName("IsFullTank")
    public boolean isFullTank;
    @SerializedName("FillDate")
    public DateTime fillDate;
}
