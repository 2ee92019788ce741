/*
 * A plain data holder for one rule, with public mutable fields and no behaviour of its own.
 */
package com.veldevan.aftermarket.app.poi.db.entities;

public class PNRule {

    public boolean pushEnabled;

    public boolean mailEnabled;

    /**
     * Boxed, so unlike the other fields it can be null.
     */
    public Integer cooldown;

    public int vehicleId;

    public long timeToReachSecondaryLocation;

    public long primaryLocationId;

    public long secondaryLocationId;

    public long id;


    public boolean enabled;

    public long ruleId;

}
