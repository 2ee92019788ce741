/*
 * Converts between Joda DateTime values and text forms. ISO strings with an offset come in, while
 * 24-hour clock times and timestamps ending in Z go out.
 */
package com.veldevan.aftermarket.utils;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import timber.log.Timber;

public class DateHelper {
    /**
     * Parses date in ISO format with offset and returns it as a time object,
     * or null if it cannot be parsed.
     */
    public static DateTime getLocalTime(String isoStringDateWithOffset) {
        DateTimeFormatter isoDateTime = ISODateTimeFormat.dateTime();
        Date date;

        try {
            // withOffsetParsed keeps the string's own offset and toDate fixes the instant; new
            // DateTime then places it in the default zone, so 10:00 at +02:00 becomes 08:00 on a
            // UTC device.
            date = isoDateTime.withOffsetParsed()
                    .parseDateTime(isoStringDateWithOffset)
                    .toDate();

            return new DateTime(date);
        } catch (IllegalArgumentException e) {
            Timber.e("Error parsing date: " + e.getMessage());
            return null;
        }
    }

    public static String formatDateAsTime(DateTime dateTime) {
        // HH gives 24-hour time in the value's own zone, for example 14:05 rather than 2:05.
        return dateTime.toString(DateTimeFormat.forPattern("HH:mm"));

    }

    public static String dateTimeToUtcString(DateTime dateTime) {
        if (dateTime == null) {
            return null;
        }

        // Fields are printed in the zone the value carries and Z is appended as text, so the value
        // should already be in UTC.
        return dateTime.toString("yyyy-MM-dd'T'HH:mm:ss") + "Z";
    }
}
