/*
 * Works out how likely each mode of transport is for one trip, from the child reports that ORMLite
 * loads through the three foreign collections. Each getter picks one kind of report and counts the
 * successful checks and the positive ones, and share turns those two counts into a fraction.
 */
package com.veldevan.mhub.models;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.veldevan.mhub.enums.RequestType;

import java.io.Serializable;

/**
 * Mode-of-transport findings of one trip. Each possibility is the share (0-1) of its checks that
 * came out positive.
 */
@DatabaseTable(tableName = "MOTReports")
public class MOTReport implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Height above ground, in metres, from which an aircraft check counts as flying.
	 */
	private static final double AIRCRAFT_RELATIVE_ALTITUDE = 1000;

	@DatabaseField(generatedId = true)
	public int id;
	/**
	 * These collections are lazy, so each loop in a getter reads its rows from the database.
	 */
	@ForeignCollectionField(eager = false)
	public ForeignCollection<MOTRequest> requestBuffer;
	@ForeignCollectionField(eager = false)
	public ForeignCollection<MOTStaticMapReport> staticMapReports;
	@ForeignCollectionField(eager = false)
	public ForeignCollection<MOTAircraftReport> aircraftReports;

	public float getCurrentWaterTripPossibility() {
		int total = 0;
		int positive = 0;
		if (staticMapReports != null) {
			for (MOTStaticMapReport report : staticMapReports) {
				if (report.requestType == RequestType.WaterAndRailway && report.requestSuccessful && report.totalPixels > 0) {
					total++;
					// A check is water when at least half of its pixels are water: 300 of 600
					// gives 0.5 and counts. The totalPixels > 0 test above keeps empty images out
					// of the total.
					if ((float) report.waterPixels / report.totalPixels >= .5f)
						positive++;
				}
			}
		}
		return share(positive, total);
	}

	public float getCurrentRailwayTripPossibility() {
		int total = 0;
		int positive = 0;
		if (staticMapReports != null) {
			for (MOTStaticMapReport report : staticMapReports) {
				if (report.requestType == RequestType.WaterAndRailway && report.requestSuccessful) {
					total++;
					// One railway pixel is enough. Unlike the water check, images with 0 total
					// pixels still count toward the total.
					if (report.railwayPixels >= 1)
						positive++;
				}
			}
		}
		return share(positive, total);
	}

	public float getCurrentAirplaneTripPossibility() {
		int total = 0;
		int positive = 0;
		if (aircraftReports != null) {
			for (MOTAircraftReport report : aircraftReports) {
				if (report.requestSuccessful) {
					total++;
					// For example, 1200 m above the ground counts and 999.9 m does not.
					if (report.relativeAltitude >= AIRCRAFT_RELATIVE_ALTITUDE)
						positive++;
				}
			}
		}
		return share(positive, total);
	}

	public float getCurrentPublicTransportationPossibility() {
		int total = 0;
		int positive = 0;
		if (staticMapReports != null) {
			for (MOTStaticMapReport report : staticMapReports) {
				if (report.requestType == RequestType.Stop && report.requestSuccessful) {
					total++;
					if (report.publicTransportPixels >= 1)
						positive++;
				}
			}
		}
		return share(positive, total);
	}

	private static float share(int positive, int total) {
		// Returns 0 when no check qualified, so there is no division by zero. For example, 3
		// positive of 4 gives 0.75.
		return total == 0 ? 0f : (float) positive / total;
	}
}
