/*
 * Holds one recorded event as Gson reads it: unit id, position, speed, odometer reading, local
 * timestamp and event type id with its description, each with a getter.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.joda.time.DateTime;

public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("Id")
    public long id;
    @SerializedName("UnitId")
    public String unitId;
    /**
     * Kept as the raw JSON number array; its length and coordinate order are whatever the server
     * sends.
     */
    @SerializedName("Position")
    public double[] position;
    @SerializedName("Speed")
    public double speed;
    @SerializedName("Odometer")
    public int odometer;
    @SerializedName("LocalTimestamp")
    public DateTime localDateTime;
    @SerializedName("EventTypeId")
    public int eventTypeId;
    @SerializedName("EventTypeDescription")
    public String eventTypeDescription;

    public long getId() {
        return id;
    }

    public String getUnitId() {
        return unitId;
    }

    /**
     * Returns the array itself, so a caller's change to it shows in this event.
     */
    public double[] getPosition() {
        return position;
    }

    public double getSpeed() {
        return speed;
    }

    public int getOdometer() {
        return odometer;
    }

    public DateTime getLocalDateTime() {
        return localDateTime;
    }

    public int getEventTypeId() {
        return eventTypeId;
    }

    public String getEventTypeDescription() {
        return eventTypeDescription;
    }
}
