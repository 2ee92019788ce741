/*
 * Persists one detected driving event as a row of the Events table through ORMLite annotations. A
 * row holds position, speed, accelerometer readings and their summary statistics, along with start
 * and end snapshots. Raw accelerometer samples build up in three parallel lists through addSamples
 * and are stored as serialized blobs. The owning Trip is a foreign key that ORMLite refreshes when
 * the event loads. Helpers measure how far the average X and Y readings pass a limit and match
 * events to the UTC minute.
 */
package com.veldevan.mhub.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.veldevan.mhub.enums.EventStatus;
import com.veldevan.mhub.mprofiler.EventType;

import java.io.Serializable;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@SuppressWarnings("ALL")
@DatabaseTable(tableName = "Events")
public class Event implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField
	public DateTime timestamp;

	@DatabaseField(defaultValue = "-1")
	public double speed;

	@DatabaseField
	public float accelerometerX;
	@DatabaseField
	public float accelerometerY;
	@DatabaseField
	public float accelerometerZ;

	@DatabaseField
	public float averageAccelerometerX;
	@DatabaseField
	public float averageAccelerometerY;

	@DatabaseField
	public float minimumAccelerometerX;
	@DatabaseField
	public float minimumAccelerometerY;

	@DatabaseField
	public float maximumAccelerometerX;
	@DatabaseField
	public float maximumAccelerometerY;

	@DatabaseField
	public DateTime startTime;

	@DatabaseField
	public double startLatitude;

	@DatabaseField
	public double startLongitude;

	@DatabaseField
	public double startSpeed;

	@DatabaseField
	public DateTime endTime;

	@DatabaseField
	public double endDirection;

	@DatabaseField
	public double endLatitude;

	@DatabaseField
	public double endLongitude;

	@DatabaseField
	public double endSpeed;

	@DatabaseField(defaultValue = "-1")
	public double direction;

	@DatabaseField(canBeNull = false)
	public double latitude;

	@DatabaseField(canBeNull = false)
	public double longitude;

	@DatabaseField
	public String location;

	@DatabaseField
	public int maxSpeed;

	@DatabaseField
	public float distance;

	@DatabaseField
	public float odometer;

	@DatabaseField
	public long tripDuration;

	@DatabaseField
	public float eventDuration;

	@DatabaseField
	public int eventDistance;

	/**
	 * Loading an event also loads its trip, and that trip's own foreign fields, with at most two
	 * levels of automatic refresh.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 2)
	public Trip trip;

	@DatabaseField(canBeNull = false, dataType = DataType.ENUM_INTEGER)
	public EventType type;

	@DatabaseField(dataType = DataType.ENUM_INTEGER)
	public EventStatus status;

	/**
	 * samplesX, samplesY and samplesZ stay index-aligned only because addSamples appends to all
	 * three together; each list is written as one serialized column value rather than as a child
	 * table.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public ArrayList<Float> samplesX = new ArrayList<>();

	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public ArrayList<Float> samplesY = new ArrayList<>();

	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public ArrayList<Float> samplesZ = new ArrayList<>();

	/**
	 * Returns how far the magnitude of the average Y reading passes the magnitude of the limit,
	 * otherwise 0, so the sign of either input is ignored. Example: an average of -3.5 and a limit
	 * of 2 give 1.5, while an average of 1.2 gives 0.
	 */
	public float getExceededAccelerometerY(float averageLimit) {
		float value = Math.abs(averageAccelerometerY) - Math.abs(averageLimit);
		if (value > 0)
			return value;
		return 0;
	}

	/**
	 * Works the same way as the Y version but uses the average X reading.
	 */
	public float getExceededAccelerometerX(float averageLimit) {
		float value = Math.abs(averageAccelerometerX) - Math.abs(averageLimit);
		if (value > 0)
			return value;
		return 0;
	}

	public void addSamples(float x, float y, float z) {
		samplesX.add(x);
		samplesY.add(y);
		samplesZ.add(z);
	}

	public static final int MAX_EVENT_SPEED = 300;

	public boolean isEqualToDate(DateTime date) {
		boolean result = false;
		if (timestamp != null && date != null) {
			// Only UTC date and minute of day are compared, so 10:15:05 and 10:15:59 on the same
			// day match. Null on either side gives false.
			DateTime thisDate = timestamp.withZone(DateTimeZone.UTC);
			DateTime otherDate = date.withZone(DateTimeZone.UTC);
			if (thisDate.getYear() == otherDate.getYear() && thisDate.getDayOfYear() == otherDate.getDayOfYear() && (thisDate.getMinuteOfDay() == otherDate.getMinuteOfDay()))
				result = true;
		}
		return result;
	}
}
