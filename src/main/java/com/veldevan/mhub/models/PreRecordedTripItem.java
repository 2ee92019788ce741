/*
 * Turns one comma-separated line of a recorded trip into typed fields and exposes the position
 * part as an Android Location. It also tells whether two consecutive items differ in position or
 * motion. The other methods only give meaningful values when the constructor parsed the whole
 * line.
 */
package com.veldevan.mhub.models;

import android.location.Location;
import android.util.Log;

public class PreRecordedTripItem {
	private static final String TAG = PreRecordedTripItem.class.getSimpleName();

	// Parsed from one comma separated line

	public long timestamp;
	public double latitude;
	public double longitude;
	public float speed;
	public float trueHeading;
	public float altitude;
	public float accuracy; // aka horizontal accuracy
	public float verticalAccuracy;
	public float aX;
	public float aY;
	public float aZ;
	public float uaX;
	public float uaY;
	public float uaZ;
	public float gX;
	public float gY;
	public float gZ;
	public int motionActivity;
	public float course;
	public long time;

	/**
	 * Expects at least 19 columns in the order the fields are declared, from timestamp through
	 * course; extra columns are ignored.
	 */
	public PreRecordedTripItem(String line) {
		String[] item = line.split(",");
		try {
			timestamp = Long.parseLong(item[0]);
			latitude = Double.parseDouble(item[1]);
			longitude = Double.parseDouble(item[2]);
			speed = Float.parseFloat(item[3]);
			trueHeading = Float.parseFloat(item[4]);
			altitude = Float.parseFloat(item[5]);
			accuracy = Float.parseFloat(item[6]);
			verticalAccuracy = Float.parseFloat(item[7]);
			aX = Float.parseFloat(item[8]);
			aY = Float.parseFloat(item[9]);
			aZ = Float.parseFloat(item[10]);
			uaX = Float.parseFloat(item[11]);
			uaY = Float.parseFloat(item[12]);
			uaZ = Float.parseFloat(item[13]);
			gX = Float.parseFloat(item[14]);
			gY = Float.parseFloat(item[15]);
			gZ = Float.parseFloat(item[16]);
			motionActivity = Integer.parseInt(item[17]);
			course = Float.parseFloat(item[18]);
			// time is the wall-clock seconds at parse time and is not read from the line;
			// getLocationObject multiplies it back to milliseconds.
			time = System.currentTimeMillis() / 1000;
		} catch (Exception e) {
			// A short line or a bad number stops parsing at that column. Earlier fields keep their
			// parsed values, later fields and time stay 0, and no exception reaches the caller.
			Log.e(TAG, e.getLocalizedMessage());
		}
	}

	public void log() {
		Log.d(TAG, " timestamp:      " + timestamp + "\n" +
		      " latitude:       " + latitude + "\n" +
		      " longitude:      " + longitude + "\n" +
		      " speed:          " + speed + "\n" +
		      " trueHeading:    " + trueHeading + "\n" +
		      " hor altitude:   " + altitude + "\n" +
		      " ver altitude:   " + verticalAccuracy + "\n" +
		      " aX:             " + aX + "\n" +
		      " aY:             " + aY + "\n" +
		      " aZ:             " + aZ + "\n" +
		      " uaX:            " + uaX + "\n" +
		      " uaY:            " + uaY + "\n" +
		      " uaZ:            " + uaZ + "\n" +
		      " gX:             " + gX + "\n" +
		      " gY:             " + gY + "\n" +
		      " gZ:             " + gZ + "\n" +
		      " motionActivity: " + motionActivity + "\n" +
		      " course:         " + course);
	}

	public Location getLocationObject() {
		// The provider name is empty, and the bearing comes from course rather than trueHeading.
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setSpeed(speed);
		location.setAltitude(altitude);
		location.setAccuracy(accuracy);
		location.setBearing(course);
		location.setTime(time * 1000);

		return location;
	}

	/**
	 * Uses exact comparisons of five fields. Timestamp, accuracies and sensor values are ignored,
	 * so two lines that differ only in those count as the same location.
	 */
	public boolean locationDiffersFrom(PreRecordedTripItem trip) {
		return latitude != trip.latitude || longitude != trip.longitude
		    || altitude != trip.altitude || course != trip.course
		    || speed != trip.speed;
	}
}
