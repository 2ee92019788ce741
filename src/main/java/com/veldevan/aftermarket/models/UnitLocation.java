/*
 * Records a unit's location at a time, with an id, a position array and text descriptions.
 */
package com.veldevan.aftermarket.models;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class UnitLocation {
    public UUID Id;
    public String UnitId;
    public DateTime LocalTimestamp;
    public float[] Position;
    public String Location;
    public String Description;

    public String formatedTimestamp() {
        DateTimeFormatter formatter = DateTimeFormat.mediumDateTime();

        // Gives an empty string, not null, when LocalTimestamp is missing. Otherwise it prints in
        // Joda's medium date-time style for the default locale.
        return LocalTimestamp == null ?
                "" :
                LocalTimestamp.toString(formatter);
    }
}
