package com.veldevan.mhub.interaction;

/**
 * A beacon of an activity that is not in range, as sent (Gson) by the ibeacons library; the field
 * names are the JSON names and match com.veldevan.ibeacons.interaction.MissingActivityMessage.
 */
public class MissingActivityMessage {

	public String beaconName;
	public String activityName;
	public String lastKnownAddress;
	public String lastTimeSeen;
}
