/*
 * Dashboard totals with helpers that turn the duration and distances into display strings.
 */
package com.veldevan.aftermarket.models;

import com.veldevan.aftermarket.app.MyApplication;

public class DashboardStatistics {

	public int NumberOfTrips;
	public int TotalDistance;
	public String TotalDuration;
	public int TotalDurationSeconds;
	public int CurrentOdometer;
	
	public static final int DISTANCE_DIGITS = 2;

	public String getFormattedDuration() {
		String formattedDuration = "";
		// TotalDuration must be non-null and contain a colon; "12:34:56" becomes "12h 34m" and
		// later parts are ignored.
		formattedDuration = TotalDuration.split(":")[0] + "h ";
		formattedDuration += TotalDuration.split(":")[1] + "m";
		return formattedDuration;
	}
	
	public String getFormatedDistance() {
		DistanceMeasure dm = MyApplication.getInstance().getDistanceMeasure();
		
		// The integer is printed as stored with the app-wide unit abbreviation appended; no
		// conversion factor is applied.
		String formatedDistance = String.format("%d", TotalDistance) + " "
				+ dm.getAbbreviation();

		return formatedDistance;
	}
	public String getFormatedOdometer() {
		DistanceMeasure dm = MyApplication.getInstance().getDistanceMeasure();
		
		String formatedDistance = String.format("%d", CurrentOdometer) + " "
				+ dm.getAbbreviation();

		return formatedDistance;
	}
}
