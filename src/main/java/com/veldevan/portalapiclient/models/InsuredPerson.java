/*
 * Holds a user's profile as Gson reads it: identity, the distance and fluid measure names, a
 * default score, the contact person, the insured vehicles and the UTC offset and daylight saving
 * data, with a plain getter per field. Nested objects and the vehicle list are read by Gson into
 * Contacts and InsuredVehicle instances.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.joda.time.DateTime;

public class InsuredPerson {

    @SerializedName("UserId")
    public int userId;
    @SerializedName("UserName")
    public String userName;
    @SerializedName("FirstName")
    public String firstName;
    @SerializedName("LastName")
    public String lastName;
    @SerializedName("DistanceMeasure")
    public String distanceMeasure;
    @SerializedName("FluidMeasure")
    public String fluidMeasure;
    @SerializedName("DefaultScore")
    public int defaultScore;
    @SerializedName("ContactPerson")
    public Contacts contactPerson;
    @SerializedName("InsuredVehicles")
    public List<InsuredVehicle> insuredVehicles;
    /**
     * Whole minutes, as the JSON key names them; the daylight saving offset and its start and end
     * dates are read as separate fields.
     */
    @SerializedName("UtcOffsetInMinutes")
    public int utcOffsetInMinutes;
    @SerializedName("UtcDaylightSavingOffsetInMinutes")
    public int utcDaylightSavingOffsetInMinutes;
    @SerializedName("UtcDaylightSavingStart")
    public DateTime utcDaylightSavingStart;
    @SerializedName("UtcDaylightSavingEnd")
    public DateTime utcDaylightSavingEnd;

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDistanceMeasure() {
        return distanceMeasure;
    }

    public String getFluidMeasure() {
        return fluidMeasure;
    }

    public int getDefaultScore() {
        return defaultScore;
    }

    public Contacts getContactPerson() {
        // null when the JSON has no ContactPerson object.
        return contactPerson;
    }

    public List<InsuredVehicle> getInsuredVehicles() {
        // Returns the list itself, or null when the JSON has no InsuredVehicles key.
        return insuredVehicles;
    }

    public int getUtcOffsetInMinutes() {
        return utcOffsetInMinutes;
    }

    public int getUtcDaylightSavingOffsetInMinutes() {
        return utcDaylightSavingOffsetInMinutes;
    }

    public DateTime getUtcDaylightSavingStart() {
        return utcDaylightSavingStart;
    }

    public DateTime getUtcDaylightSavingEnd() {
        return utcDaylightSavingEnd;
    }
}
