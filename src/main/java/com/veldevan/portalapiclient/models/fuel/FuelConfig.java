/*
 * Fuel settings for one vehicle unit, read from JSON: capacity, fuel type id and a measuring unit.
 */
package com.veldevan.portalapiclient.models.fuel;

import com.google.gson.annotations.SerializedName;

public class FuelConfig {

    @SerializedName("PolicyVehicleUnitId")
    public long policyVehicleUnitId;
    @SerializedName("Capacity")
    public float capacity;
    @SerializedName("FuelTypeId")
    public int fuelTypeId;
    @SerializedName("Unit")
    public Unit unit;

    /**
     * Gson matches the Unit text to these constant names; FuelEntry uses the same enum.
     */
    public enum Unit {
        Liter,
        Gallon
    }
}
