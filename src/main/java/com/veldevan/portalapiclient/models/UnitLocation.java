/*
 * The last location reported for a unit, read from JSON: a timestamp, a position array, location
 * text, a description, an optional battery voltage and the time of the last report.
 * formattedTimestamp turns the local timestamp into display text.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class UnitLocation {

    @SerializedName("Id")
    public String id;
    @SerializedName("UnitId")
    public String unitId;
    @SerializedName("LocalTimestamp")
    public DateTime localTimestamp;
    /**
     * The array keeps the numbers exactly as the JSON lists them; nothing here fixes their length
     * or order.
     */
    @SerializedName("Position")
    public double[] position;
    @SerializedName("Location")
    public String location;
    @SerializedName("Description")
    public String description;
    /**
     * Boxed Double, so a reply without a voltage gives null rather than 0.
     */
    @SerializedName("BatteryVoltage")
    public Double batteryVoltage;
    @SerializedName("LastReportDateTime")
    public DateTime lastReportDateTime;

    public String getId() {
        return id;
    }

    public String getUnitId() {
        return unitId;
    }

    public DateTime getLocalTimestamp() {
        return localTimestamp;
    }

    public double[] getPosition() {
        return position;
    }

    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }

    public Double getBatteryVoltage() {
        return batteryVoltage;
    }

    public DateTime getLastReportDateTime() {
        return lastReportDateTime;
    }

    /**
     * Medium date and time in the default locale; empty without a timestamp.
     */
    public String formattedTimestamp() {
        // The printed time is in whatever zone the DateTime already holds; the formatter only
        // picks the layout for the default locale.
        return localTimestamp == null ? "" : localTimestamp.toString(DateTimeFormat.mediumDateTime());
    }
}
