/*
 * Holds the outcome of one aircraft check for a MOT report. getCurrentAirplaneTripPossibility
 * counts only rows with requestSuccessful set, and it counts a row as flying from a
 * relativeAltitude of 1000.
 */
package com.veldevan.mhub.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Ground elevation under a fast location and the altitude above it.
 */
@DatabaseTable(tableName = "MOTAircraftReports")
public class MOTAircraftReport implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	public MOTReport report;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public MOTLocation location;
	@DatabaseField
	public boolean requestSuccessful;
	@DatabaseField
	public double elevation;
	@DatabaseField
	public double resolution;
	@DatabaseField
	public double relativeAltitude;

	/**
	 * ORMLite needs this no-argument constructor to build the rows it reads.
	 */
	public MOTAircraftReport() {
	}

	/**
	 * Links the row to its report. requestSuccessful and the numbers stay false and 0 until
	 * someone sets them.
	 */
	public MOTAircraftReport(MOTReport report) {
		this.report = report;
	}
}
