/*
 * Gives getter access to the fields that the parent WorkshopQuote class reads from JSON. Each of
 * the nine getters returns one inherited field unchanged, with the same type.
 */
package com.veldevan.portalapiclient.models;

/**
 * The same JSON as the legacy client's WorkshopQuote, read through getters.
 */
public class WorkshopQuote extends com.veldevan.aftermarket.models.WorkshopQuote {

    public int getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public float getRating() {
        return Rating;
    }

    public int getDistanceMeters() {
        return DistanceMeters;
    }

    public float getQuote() {
        return Quote;
    }

    public String getCurrency() {
        return Currency;
    }

    public String getAddressDescription() {
        return AddressDescription;
    }

    public double getLatitude() {
        return Latitude;
    }

    public double getLongitude() {
        return Longitude;
    }
}
