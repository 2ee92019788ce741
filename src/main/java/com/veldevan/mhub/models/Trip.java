/*
 * Persists one trip as a row of the Trips table through ORMLite. A trip owns a lazily loaded,
 * timestamp-ordered collection of Events, plus foreign start, end and MOT report records. Delivery
 * status is derived from the statuses of its events, either by database queries through
 * DatabaseHelper or by walking the collection. Changes made through setStatus also move
 * lastStatusUpdate. Formatting helpers turn duration, distance and speeds into display strings
 * using fixed US number formats.
 */
package com.veldevan.mhub.models;

import android.util.Log;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.veldevan.mhub.dal.DatabaseHelper;
import com.veldevan.mhub.enums.EventStatus;
import com.veldevan.mhub.enums.TripMode;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import static com.veldevan.mhub.enums.EventStatus.DELIVERED;
import static com.veldevan.mhub.enums.EventStatus.FAILED_TO_SEND;
import static com.veldevan.mhub.enums.EventStatus.NEW;
import static com.veldevan.mhub.enums.EventStatus.SENDING;

@DatabaseTable(tableName = "Trips")
public class Trip implements Serializable {

	private static final long serialVersionUID = 1L;


	@DatabaseField(generatedId = true)
	public int id;
	/**
	 * Field initializers run for every new object, including those ORMLite builds when loading
	 * rows, where stored column values then replace them. A new trip therefore gets a fresh random
	 * portalId and the current time as its start.
	 */
	@DatabaseField
	public String portalId = UUID.randomUUID().toString();
	@DatabaseField
	public DateTime startTime = new DateTime();
	@DatabaseField(dataType = DataType.ENUM_INTEGER, defaultValue = "0")
	public EventStatus status;
	@DatabaseField
	public DateTime lastStatusUpdate;
	@DatabaseField(dataType = DataType.ENUM_INTEGER)
	public TripMode mode;
	@DatabaseField(canBeNull = false, defaultValue = "true")
	public Boolean canJoinUp;
	@DatabaseField(canBeNull = false, defaultValue = "true")
	public Boolean canJoinDown;
	@DatabaseField(defaultValue = "0")
	public float distance;
	@DatabaseField(defaultValue = "0")
	public float maxSpeed;
	/**
	 * Not eager, so the collection loads lazily. Iterating it queries the database and returns
	 * events in ascending timestamp order.
	 */
	@ForeignCollectionField(orderAscending = true, orderColumnName = "timestamp", eager = false)
	public ForeignCollection<Event> events;
	@DatabaseField
	public String unitSerialNumber;
	@DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	public Event tripStart;
	@DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	public Event tripEnd;
	@DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	public MOTReport motReport;
	@DatabaseField(canBeNull = false, defaultValue = "false")
	public Boolean isIBeaconDetected;



	/**
	 * ORMLite uses this constructor when loading rows. Here status is left null rather than set to
	 * NEW.
	 */
	public Trip() {
		mode = TripMode.Active;
	}

	public Trip(TripMode mode, boolean isIBeaconDetected, String unitSerialNumber) {
		this.mode = mode;
		Log.i("TRIP", "update from constructor");
		// setStatus stamps lastStatusUpdate. The logged id is still 0 because the trip has not
		// been inserted yet.
		setStatus(NEW);
		this.isIBeaconDetected = isIBeaconDetected;
		this.unitSerialNumber = unitSerialNumber;
	}

	/**
	 * Example: 3725 seconds gives 1 hour and 2 minutes, shown as "01:02". Seconds are dropped, and
	 * 100 or more hours print as three digits. A missing event or timestamp gives "--:--".
	 */
	public String formattedDuration(Event start, Event end) {
		String formattedDuration = "--:--";
		if (start != null && end != null) {
			if (start.timestamp != null && end.timestamp != null) {
				Duration duration = new Duration(start.timestamp, end.timestamp);
				long durationInSeconds = duration.getStandardSeconds();
				int hours = (int) (durationInSeconds / 3600);
				int minutes = (int) ((durationInSeconds - hours * 3600) / 60);
				String hourCountAsString = hours < 10 ? "0" + String.valueOf(hours) : String.valueOf(hours);
				String minuteCountAsString = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
				formattedDuration = hourCountAsString + ":" + minuteCountAsString;
			}
		}
		return formattedDuration;
	}

	public String getUnitSerialNumberExcludingNullValues() {
		return unitSerialNumber == null ? " " : unitSerialNumber;
	}

	/**
	 * Divides this trip's distance by the span in hours and rounds the result. Example: distance
	 * 30 over 1800 seconds is 30 / 0.5 = 60, giving "60". A zero distance or a zero span gives
	 * "0".
	 */
	public String formattedAverageSpeed(Event start, Event end) {
		String formattedSpeed = "--";
		if (start != null && end != null) {
			if (start.timestamp != null && end.timestamp != null) {
				Duration duration = new Duration(start.timestamp, end.timestamp);
				long durationInSeconds = duration.getStandardSeconds();
				float averageSpeed;
				if (distance == 0 || durationInSeconds == 0)
					averageSpeed = 0;
				else
					averageSpeed = distance / (durationInSeconds / 3600f);
				formattedSpeed = String.valueOf(Math.round(averageSpeed));
			}
		}
		return formattedSpeed;
	}

	public String formatedSpeed() {
		return getSpeedFormat().format(maxSpeed);
	}

	public String formatedDistance() {
		return getDistanceFormat().format(distance);
	}

	/**
	 * Changes made here also record the time of the change in lastStatusUpdate.
	 */
	public void setStatus(EventStatus newStatus) {
		Log.i("TRIP", "Trip: " + id + " status changed to:" + newStatus.name());
		status = newStatus;
		lastStatusUpdate = DateTime.now();
	}

	/**
	 * The US locale fixes the decimal point. There is no grouping and exactly two decimals, so
	 * 1234.5 becomes "1234.50". A new format is built on each call.
	 */
	public DecimalFormat getDistanceFormat() {
		DecimalFormat decFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		decFormat.setGroupingUsed(false);
		decFormat.setMaximumFractionDigits(2);
		decFormat.setMinimumFractionDigits(2);

		return decFormat;
	}

	/**
	 * Keeps grouping and shows at most one decimal, so 1234.56 becomes "1,234.6" and 12.0 becomes
	 * "12".
	 */
	public DecimalFormat getSpeedFormat() {
		DecimalFormat decFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		decFormat.setMaximumFractionDigits(1);

		return decFormat;
	}

	/**
	 * The order of checks sets the priority: any NEW event wins, then all events DELIVERED, then
	 * any SENDING, then any FAILED_TO_SEND. If none of these match, the current status stays. The
	 * trip row is updated only when the status changes.
	 */
	public void checkTripStatus(DatabaseHelper dbHelper) {
		Log.i("Trip", "checkTripStatus started");
		EventStatus newStatus = this.status;
		if (dbHelper.atLeastOneEventInTripIsWithStatus(this, NEW)) {
			newStatus = NEW;
		} else if (dbHelper.allTripEventsAreWithStatus(this, DELIVERED)) {
			newStatus = DELIVERED;
		} else if (dbHelper.atLeastOneEventInTripIsWithStatus(this, SENDING)) {
			newStatus = SENDING;
		} else if (dbHelper.atLeastOneEventInTripIsWithStatus(this, FAILED_TO_SEND)) {
			newStatus = FAILED_TO_SEND;
		}
		if (status != newStatus) {
			Log.i("TRIP", "update from checkTripStatus");
			setStatus(newStatus);
			dbHelper.updateTrip(this);
		}
		Log.i("Trip", "checkTripStatus finished");
	}

	/**
	 * Walks events in timestamp order and takes the status of the first event that is NEW, SENDING
	 * or FAILED_TO_SEND. Only if no such event exists and some event is DELIVERED does the trip
	 * become DELIVERED. Example: events DELIVERED, FAILED_TO_SEND, NEW yield FAILED_TO_SEND.
	 * Returns true on a change but does not save, so the caller must persist the trip.
	 */
	public boolean checkTripStatus() {
		EventStatus newStatus = this.status;
		CloseableIterator<Event> iterator = events.closeableIterator();
		try {
			while (iterator.hasNext()) {
				Event event = iterator.next();
				if (event.status == NEW || event.status == SENDING || event.status == FAILED_TO_SEND) {
					newStatus = event.status;
					break;
				} else if (event.status == DELIVERED) {
					newStatus = DELIVERED;
				}
			}
		} finally {
			// The iterator holds a database cursor, so it is closed in finally even when iteration
			// throws. A failure to close is only logged.
			try {
				iterator.close();
			} catch (Exception e) {
				Log.w("Trip", "Could not close events iterator", e);
			}
		}
		if (status != newStatus) {
			Log.i("TRIP", "update from checkTripStatus2");
			setStatus(newStatus);
			return true;
		}
		return false;
	}

	/**
	 * When no foreign start is set, caches the first event of the timestamp-ordered collection as
	 * the start. The loop still visits every event but assigns only once. With no events, returns
	 * null.
	 */
	public Event getTripStart() {
		if(tripStart == null && events.size() > 0){
			for(Event e : events)
				if (tripStart == null)
					tripStart = e;
		}
		return tripStart;
	}

	/**
	 * Tests closed-interval overlap, using the start event's startTime and tripEnd's startTime as
	 * the trip span. Example: a trip from 10:00 to 11:00 and a range from 10:30 to 12:00 give max
	 * 10:30 ≤ min 11:00, so the result is true; touching endpoints also count. Requires both a
	 * start event and tripEnd.
	 */
	public boolean overlapsWithTimeRange(DateTime start, DateTime end){
		return Math.max(getTripStart().startTime.getMillis(), start.getMillis()) <= Math.min(tripEnd.startTime.getMillis(), end.getMillis());
	}

	/**
	 * Identity is the database id alone, so two unsaved trips, both with id 0, compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Trip)) {
			return false;
		}

		Trip otherTrip = (Trip) o;

		return id == otherTrip.id;
	}
}
