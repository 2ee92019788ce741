/*
 * A vehicle read from JSON: an id, a friendly name, make, model, VIN, licence plate and an int
 * odometer unit, each with a getter that returns the field unchanged. It is Serializable because
 * ServiceJob stores it in a Parcel with writeSerializable.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Vehicle implements Serializable {

    /**
     * A fixed serialVersionUID keeps a serialized Vehicle readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("PolicyVehicleUnitId")
    public int policyVehicleUnitId;
    @SerializedName("FriendlyName")
    public String friendlyName;
    @SerializedName("Make")
    public String make;
    @SerializedName("Model")
    public String model;
    @SerializedName("VIN")
    public String vin;
    @SerializedName("LicensePlate")
    public String licensePlate;
    /**
     * The unit is stored as a plain int, and it reads as 0 when the JSON omits it.
     */
    @SerializedName("OdometerUnit")
    public int odometerUnit;

    public int getPolicyVehicleUnitId() {
        return policyVehicleUnitId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getVin() {
        return vin;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public int getOdometerUnit() {
        return odometerUnit;
    }
}
