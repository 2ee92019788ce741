package com.veldevan.mhub.interaction.api;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

/**
 * The part of a trip stored on the portal that is matched against local trips.
 */
public class PortalTrip {

	@SerializedName("StartLocalTimestamp")
	public DateTime startLocalTimestamp;
	@SerializedName("EndLocalTimestamp")
	public DateTime endLocalTimestamp;
}
