/*
 * Holds the result row of one static-map check. MOTReport reads WaterAndRailway rows for the water
 * and railway shares, and Stop rows for public transport.
 */
package com.veldevan.mhub.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.veldevan.mhub.enums.RequestType;

import java.io.Serializable;

/**
 * Pixel counts of one static map image around a location (water/railway or public transport stop).
 */
@DatabaseTable(tableName = "MOTStaticMapReports")
public class MOTStaticMapReport implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	public int id;
	/**
	 * Unlike in MOTAircraftReport, this reference is not auto-refreshed, so a loaded row holds
	 * only the report's id.
	 */
	@DatabaseField(foreign = true)
	public MOTReport report;
	@DatabaseField(dataType = DataType.ENUM_INTEGER)
	public RequestType requestType;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public MOTLocation location;
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	public byte[] imageBytes;
	@DatabaseField
	public int totalPixels;
	@DatabaseField
	public int waterPixels;
	@DatabaseField
	public int railwayPixels;
	@DatabaseField
	public int publicTransportPixels;
	@DatabaseField
	public boolean requestSuccessful;

	public MOTStaticMapReport() {
	}

	/**
	 * Takes the request's location object and report reference without copying them. The pixel
	 * counts and requestSuccessful stay at 0 and false until someone sets them.
	 */
	public MOTStaticMapReport(MOTRequest request) {
		location = request.location;
		requestType = request.requestType;
		report = request.report;
	}
}
