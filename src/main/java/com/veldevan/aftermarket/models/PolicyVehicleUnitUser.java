/*
 * Holds a user's entry for a policy vehicle unit: vehicle identity, current odometer reading and
 * date, policy number and unit details, as plain public fields.
 */
package com.veldevan.aftermarket.models;

public class PolicyVehicleUnitUser {
    public int Id;
    public int PolicyVehicleUnitId;
    public int UserId;
    public String LicensePlate;
    public String Make;
    public String Model;
    public String Trim;
    public int OdometerUnit;
    public String CurrentOdometerDate;
    public int CurrentOdometer;
    public String FriendlyName;
    public String PolicyNumber;
    public String VIN;
    public String UnitSerialNumber;
    public String UnitType;
}
