package com.veldevan.mhub.models;

import android.location.Location;

import java.io.Serializable;

/**
 * Coordinates of a MOT check, stored as a serialized column of the request and its reports.
 */
public class MOTLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	public double latitude;
	public double longitude;
	public double altitude;

	public MOTLocation() {
	}

	public MOTLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		altitude = location.getAltitude();
	}
}
