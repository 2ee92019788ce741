/*
 * Parameters of a place rule, read from or written as JSON. Every field is boxed or an object, so
 * a parameter a rule does not use stays null. With Gson's default settings, null fields are left
 * out of the JSON that is written.
 */
package com.veldevan.portalapiclient.models.poi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RuleParams {

    @SerializedName("PlaceId")
    public Long placeId;
    @SerializedName("DeparturePlaceId")
    public Long departurePlaceId;
    @SerializedName("DestinationPlaceId")
    public Long destinationPlaceId;
    @SerializedName("Interval")
    public Integer interval;
    @SerializedName("Cooldown")
    public Integer cooldown;
    @SerializedName("TimeProfile")
    public TimeProfile timeProfile;

    /**
     * A time profile is only its list of TimeEntry items, each giving one day and one span of
     * time.
     */
    public static class TimeProfile {
        @SerializedName("Entries")
        public List<TimeEntry> entries;
    }

    /**
     * dayOfWeek 1 (Monday) to 7 (Sunday); the times are seconds since midnight.
     */
    public static class TimeEntry {
        /**
         * Stored as primitives, so a missing key reads as 0; that is not a valid dayOfWeek under
         * the 1 to 7 rule.
         */
        @SerializedName("DayOfWeek")
        public int dayOfWeek;
        @SerializedName("StartTime")
        public int startTime;
        @SerializedName("EndTime")
        public int endTime;
    }
}
