/*
 * Describes a vehicle: id, description, friendly name, plate, VIN, and an odometer reading with
 * its unit as a code and as text.
 */
package com.veldevan.aftermarket.models;

import java.io.Serializable;

public class Vehicle implements Serializable {
    private static final long serialVersionUID = 1L;

    public int Id;
    public String Description;
    public String FriendlyName;
    public String LicensePlate;
    public String VIN;
    public int OdometerUnit;
    public String OdometerUnitText;
    public int Odometer;
}
