package com.veldevan.ibeacons.interaction;

/**
 * One missing beacon of an activity, sent as JSON to the trip side (read there as
 * com.veldevan.mhub.interaction.MissingActivityMessage: the field names must stay the same).
 */
public class MissingActivityMessage {
    public String beaconName;
    public String activityName;
    public String lastKnownAddress;
    public String lastTimeSeen;

    public MissingActivityMessage(String beaconName, String activityName, String lastKnownAddress, String lastTimeSeen) {
        this.beaconName = beaconName;
        this.activityName = activityName;
        this.lastKnownAddress = lastKnownAddress;
        this.lastTimeSeen = lastTimeSeen;
    }
}
