package com.veldevan.aftermarket.models;

/**
 * Merge of VehicleOdometer and AdjustmentOdometer
 */
public class Odometer {
    /**
     * Boxed so absence stays null, unlike OdometerUnit, which defaults to 0.
     */
    public Integer VehicleOdometer;
    public Integer AdjustmentOdometer;
    public int OdometerUnit;
}
