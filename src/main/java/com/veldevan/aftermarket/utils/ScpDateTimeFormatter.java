/*
 * Wraps a Joda formatter and rewrites each ASCII digit in its output as the digit the locale's
 * NumberFormat produces, so dates print with local numerals.
 */
package com.veldevan.aftermarket.utils;

import java.text.NumberFormat;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ScpDateTimeFormatter {

    private DateTimeFormatter dateTimeFormat;

    public static ScpDateTimeFormatter forPattern(String pattern) {
        return new ScpDateTimeFormatter(pattern);
    }

    private ScpDateTimeFormatter(String pattern) {
        dateTimeFormat = DateTimeFormat.forPattern(pattern);
    }

    /**
     * Replaces the wrapped formatter and returns this, so the instance itself changes and every
     * holder of it sees the new locale.
     */
    public ScpDateTimeFormatter withLocale(Locale locale) {
        dateTimeFormat = dateTimeFormat.withLocale(locale);
        return this;
    }

    public ScpDateTimeFormatter withZone(DateTimeZone zone) {
        dateTimeFormat = dateTimeFormat.withZone(zone);
        return this;
    }

    public String print(ReadableInstant instant) {

        // A formatter with no locale set falls back to the device default.
        Locale locale = dateTimeFormat.getLocale();
        if (locale == null) {
            locale = Locale.getDefault();
        }

        NumberFormat formatter = NumberFormat.getIntegerInstance(locale);
        // Each single digit formats without grouping separators. For a locale that writes ASCII
        // digits, every replace is a no-op and "12:05" is returned unchanged. For a locale with
        // other numerals, each of the four digits becomes that locale's glyph and the colon stays.
        return dateTimeFormat
                .print(instant)
                .replace("0", formatter.format(0))
                .replace("1", formatter.format(1))
                .replace("2", formatter.format(2))
                .replace("3", formatter.format(3))
                .replace("4", formatter.format(4))
                .replace("5", formatter.format(5))
                .replace("6", formatter.format(6))
                .replace("7", formatter.format(7))
                .replace("8", formatter.format(8))
                .replace("9", formatter.format(9));
    }
}
