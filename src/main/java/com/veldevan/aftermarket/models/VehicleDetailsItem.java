/*
 * Pairs a type string with an identifier string.
 */
package com.veldevan.aftermarket.models;

public class VehicleDetailsItem {
    public String type;
    public String identifier;
}
