/*
 * Gives the app typed queries and updates over six tables: trips, events, MOT reports, their
 * requests, and static-map and aircraft reports. The DAOs behind them are fetched on first use and
 * dropped in close(). Every public method catches SQLException, logs it under TAG, and returns an
 * empty list, null, false or nothing, so to callers a failure looks like an empty answer. Trip
 * lists other than getAllTrips come newest first by startTime, and event lists oldest first by
 * timestamp, then id. Deleting or joining trips cascades by hand: events first, then a MOT
 * report's requests and sub-reports, then the rows themselves.
 */
package com.veldevan.mhub.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.veldevan.mhub.enums.EventStatus;
import com.veldevan.mhub.enums.RequestType;
import com.veldevan.mhub.models.Event;
import com.veldevan.mhub.models.MOTAircraftReport;
import com.veldevan.mhub.models.MOTReport;
import com.veldevan.mhub.models.MOTRequest;
import com.veldevan.mhub.models.MOTStaticMapReport;
import com.veldevan.mhub.models.Trip;
import com.veldevan.mhub.mprofiler.EventType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * ORMLite helper for the recorded trips, their events and MOT reports. Obtained with
 * OpenHelperManager.getHelper(context, DatabaseHelper.class) and released with
 * OpenHelperManager.releaseHelper(). A trip is finished once its tripEnd is set.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = "DatabaseHelper";

	private static final String DATABASE_NAME = "SmartDrive.db";
	/**
	 * Passed to the open helper; onUpgrade runs only when this number is higher than the version
	 * stored in the database file.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * The DAO caches are filled by the private getters below and reset to null in close, so the
	 * next use after close fetches them again.
	 */
	private Dao<Trip, Integer> mTripDao = null;
	private Dao<Event, Integer> mEventDao = null;
	private Dao<MOTReport, Integer> mMOTReportDao = null;
	private Dao<MOTRequest, Integer> mMOTRequestDao = null;
	private Dao<MOTStaticMapReport, Integer> mMOTStaticMapReportDao = null;
	private Dao<MOTAircraftReport, Integer> mMOTAircraftReportDao = null;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			// All six tables are created in one pass on a new database file.
			TableUtils.createTable(connectionSource, MOTReport.class);
			TableUtils.createTable(connectionSource, MOTRequest.class);
			TableUtils.createTable(connectionSource, MOTStaticMapReport.class);
			TableUtils.createTable(connectionSource, MOTAircraftReport.class);
			TableUtils.createTable(connectionSource, Trip.class);
			TableUtils.createTable(connectionSource, Event.class);
		} catch (SQLException e) {
			Log.e(TAG, "Can't create database", e);
			// Rethrown unchecked, so a failed schema creation reaches whoever opened the database
			// instead of leaving it half built.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

	@Override
	public void close() {
		super.close();
		mTripDao = null;
		mEventDao = null;
		mMOTReportDao = null;
		mMOTRequestDao = null;
		mMOTStaticMapReportDao = null;
		mMOTAircraftReportDao = null;
	}

	/**
	 * getDao comes from the ORMLite helper; the result is kept until close.
	 */
	private Dao<Trip, Integer> getTripDao() throws SQLException {
		if (mTripDao == null) {
			mTripDao = getDao(Trip.class);
		}
		return mTripDao;
	}

	private Dao<Event, Integer> getEventDao() throws SQLException {
		if (mEventDao == null) {
			mEventDao = getDao(Event.class);
		}
		return mEventDao;
	}

	private Dao<MOTReport, Integer> getMOTReportDao() throws SQLException {
		if (mMOTReportDao == null) {
			mMOTReportDao = getDao(MOTReport.class);
		}
		return mMOTReportDao;
	}

	private Dao<MOTRequest, Integer> getMOTRequestDao() throws SQLException {
		if (mMOTRequestDao == null) {
			mMOTRequestDao = getDao(MOTRequest.class);
		}
		return mMOTRequestDao;
	}

	private Dao<MOTStaticMapReport, Integer> getMOTStaticMapReportDao() throws SQLException {
		if (mMOTStaticMapReportDao == null) {
			mMOTStaticMapReportDao = getDao(MOTStaticMapReport.class);
		}
		return mMOTStaticMapReportDao;
	}

	private Dao<MOTAircraftReport, Integer> getMOTAircraftReportDao() throws SQLException {
		if (mMOTAircraftReportDao == null) {
			mMOTAircraftReportDao = getDao(MOTAircraftReport.class);
		}
		return mMOTAircraftReportDao;
	}

	// region Trips

	/**
	 * Newest first.
	 */
	public List<Trip> getAllFinishedTrips() {
		try {
			// tripEnd is a foreign Event stored in column tripEnd_id, so a non-null value marks a
			// finished trip.
			return getTripDao().queryBuilder().orderBy("startTime", false)
					.where().isNotNull("tripEnd_id").query();
		} catch (SQLException e) {
			Log.e(TAG, "getAllFinishedTrips", e);
			return new ArrayList<>();
		}
	}

	/**
	 * Finished trips not yet delivered, newest first.
	 */
	public List<Trip> getAllFinishedAndUnsentTrips() {
		try {
			// Any status but DELIVERED is kept, FAILED_TO_SEND included. A NULL status is never
			// returned, because SQL's <> is not true for NULL.
			return getTripDao().queryBuilder().orderBy("startTime", false)
					.where().isNotNull("tripEnd_id")
					.and().ne("status", EventStatus.DELIVERED).query();
		} catch (SQLException e) {
			Log.e(TAG, "getAllFinishedAndUnsentTrips", e);
			return new ArrayList<>();
		}
	}

	public List<Trip> getAllFinishedTripsRecorderWithSerialNumber(String unitSN) {
		try {
			// SelectArg binds the serial as a parameter, so quotes in it need no escaping.
			return getTripDao().queryBuilder().orderBy("startTime", false)
					.where().isNotNull("tripEnd_id")
					.and().eq("unitSerialNumber", new SelectArg(unitSN)).query();
		} catch (SQLException e) {
			Log.e(TAG, "getAllFinishedTripsRecorderWithSerialNumber", e);
			return new ArrayList<>();
		}
	}

	public List<Trip> getAllDeliveredTrips() {
		return getFinishedTripsWithStatus(EventStatus.DELIVERED);
	}

	public List<Trip> getAllFailedTrips() {
		return getFinishedTripsWithStatus(EventStatus.FAILED_TO_SEND);
	}

	/**
	 * Shared by getAllDeliveredTrips and getAllFailedTrips, with the same newest-first order.
	 */
	private List<Trip> getFinishedTripsWithStatus(EventStatus status) {
		try {
			return getTripDao().queryBuilder().orderBy("startTime", false)
					.where().isNotNull("tripEnd_id")
					.and().eq("status", status).query();
		} catch (SQLException e) {
			Log.e(TAG, "getFinishedTripsWithStatus", e);
			return new ArrayList<>();
		}
	}

	public List<Trip> getAllUnfinishedTrips() {
		try {
			return getTripDao().queryBuilder().orderBy("startTime", false)
					.where().isNull("tripEnd_id").query();
		} catch (SQLException e) {
			Log.e(TAG, "getAllUnfinishedTrips", e);
			return new ArrayList<>();
		}
	}

	public List<Trip> getAllTrips() {
		try {
			// Unfinished trips are included, in no defined order.
			return getTripDao().queryForAll();
		} catch (SQLException e) {
			Log.e(TAG, "getAllTrips", e);
			return new ArrayList<>();
		}
	}

	public Trip getTripWithId(int id) {
		try {
			// Returns null both when no row has this id and on error.
			return getTripDao().queryForId(id);
		} catch (SQLException e) {
			Log.e(TAG, "getTripWithId", e);
			return null;
		}
	}

	/**
	 * Serial numbers of the units that have recorded trips.
	 */
	public List<String> getVehicleList() {
		List<String> vehicles = new ArrayList<>();
		try {
			// Only unitSerialNumber is selected, so each returned Trip holds just that field.
			// DISTINCT gives each serial once, and trips without a serial are skipped.
			for (Trip trip : getTripDao().queryBuilder().distinct().selectColumns("unitSerialNumber")
					.where().isNotNull("unitSerialNumber").query()) {
				vehicles.add(trip.unitSerialNumber);
			}
		} catch (SQLException e) {
			Log.e(TAG, "getVehicleList", e);
		}
		return vehicles;
	}

	/**
	 * Stores a new trip together with its empty MOT report.
	 */
	public void createTrip(Trip trip) {
		try {
			// The report is stored before the trip, so it has a generated id for the trip's
			// foreign column. An already set report is kept and not created here.
			if (trip.motReport == null) {
				trip.motReport = new MOTReport();
				getMOTReportDao().create(trip.motReport);
				// Sets each foreign collection field to an empty collection, so callers can
				// iterate or add to it without a null check.
				getMOTReportDao().assignEmptyForeignCollection(trip.motReport, "requestBuffer");
				getMOTReportDao().assignEmptyForeignCollection(trip.motReport, "staticMapReports");
				getMOTReportDao().assignEmptyForeignCollection(trip.motReport, "aircraftReports");
			}
			getTripDao().create(trip);
			getTripDao().assignEmptyForeignCollection(trip, "events");
		} catch (SQLException e) {
			Log.e(TAG, "createTrip", e);
		}
	}

	public void updateTrip(Trip trip) {
		try {
			// Matched by the trip's id; all columns are written from the object.
			getTripDao().update(trip);
		} catch (SQLException e) {
			Log.e(TAG, "updateTrip", e);
		}
	}

	/**
	 * Deletes the trip with its events and its MOT report.
	 */
	public void deleteTrip(Trip trip) {
		if (trip == null) {
			return;
		}
		try {
			// Events are matched by the trip's id and deleted before the report and the trip row.
			// The Trip object itself stays usable in memory.
			DeleteBuilder<Event, Integer> events = getEventDao().deleteBuilder();
			events.where().eq("trip_id", trip);
			events.delete();
			if (trip.motReport != null) {
				// deleteMOTReport throws rather than logging, so if it fails the trip row is not
				// deleted either.
				deleteMOTReport(trip.motReport);
			}
			getTripDao().deleteById(trip.id);
		} catch (SQLException e) {
			Log.e(TAG, "deleteTrip", e);
		}
	}

	public void deleteAllTrips() {
		try {
			// Clears trips and every MOT table, but not Event; deleteAllEvents does that
			// separately.
			TableUtils.clearTable(getConnectionSource(), Trip.class);
			TableUtils.clearTable(getConnectionSource(), MOTRequest.class);
			TableUtils.clearTable(getConnectionSource(), MOTStaticMapReport.class);
			TableUtils.clearTable(getConnectionSource(), MOTAircraftReport.class);
			TableUtils.clearTable(getConnectionSource(), MOTReport.class);
		} catch (SQLException e) {
			Log.e(TAG, "deleteAllTrips", e);
		}
	}

	public void deleteAllEvents() {
		try {
			TableUtils.clearTable(getConnectionSource(), Event.class);
		} catch (SQLException e) {
			Log.e(TAG, "deleteAllEvents", e);
		}
	}

	public void deleteTripsWithNoEvents() {
		try {
			for (Trip trip : getTripDao().queryForAll()) {
				// One count query per trip, unfinished trips included. Each empty trip is removed
				// together with its MOT report.
				if (getEventDao().queryBuilder().where().eq("trip_id", trip).countOf() == 0) {
					deleteTrip(trip);
				}
			}
		} catch (SQLException e) {
			Log.e(TAG, "deleteTripsWithNoEvents", e);
		}
	}

	/**
	 * Moves the events of the later trip into the earlier one, which then ends where the later
	 * trip ended; the later trip is deleted. The shutdown and startup in between become positions.
	 */
	public void joinTrips(Trip earlier, Trip later) {
		try {
			// Retyped and saved before the bulk move. The old end and the later start then travel
			// with the other events, and getTripsLastPosition can return them.
			if (earlier.tripEnd != null) {
				earlier.tripEnd.type = EventType.RegularPosition;
				getEventDao().update(earlier.tripEnd);
			}
			if (later.tripStart != null) {
				later.tripStart.type = EventType.RegularPosition;
				getEventDao().update(later.tripStart);
			}
			UpdateBuilder<Event, Integer> events = getEventDao().updateBuilder();
			// Every event of the later trip is moved to the earlier one. eq on a Trip object
			// matches its id.
			events.updateColumnValue("trip_id", earlier);
			events.where().eq("trip_id", later);
			events.update();

			// The earlier trip takes over the later one's end. If the later trip had no end, the
			// earlier one becomes unfinished again.
			earlier.tripEnd = later.tripEnd;
			// For example, distances 12.5 and 7.5 give 20.0, and maximum speeds 80 and 95 give 95.
			earlier.distance += later.distance;
			earlier.maxSpeed = Math.max(earlier.maxSpeed, later.maxSpeed);
			getTripDao().update(earlier);
			// Reloads the earlier trip from its saved row, so the object matches what was written.
			getTripDao().refresh(earlier);

			if (later.motReport != null) {
				deleteMOTReport(later.motReport);
			}
			// By now the later trip has no events left, so only its row remains to delete.
			getTripDao().deleteById(later.id);
		} catch (SQLException e) {
			Log.e(TAG, "joinTrips", e);
		}
	}

	// endregion

	// region Events

	public void saveEvent(Event event) {
		try {
			// create fills the event's generated id in the object.
			getEventDao().create(event);
		} catch (SQLException e) {
			Log.e(TAG, "saveEvent", e);
		}
	}

	public void updateEvent(Event event) {
		try {
			getEventDao().update(event);
		} catch (SQLException e) {
			Log.e(TAG, "updateEvent", e);
		}
	}

	public void deleteEvent(Event event) {
		try {
			getEventDao().delete(event);
		} catch (SQLException e) {
			Log.e(TAG, "deleteEvent", e);
		}
	}

	public void updateEventLocation(int eventId, String address) {
		try {
			UpdateBuilder<Event, Integer> updateBuilder = getEventDao().updateBuilder();
			// The address is bound as a parameter. An eventId with no row updates nothing.
			updateBuilder.updateColumnValue("location", new SelectArg(address));
			updateBuilder.where().idEq(eventId);
			updateBuilder.update();
		} catch (SQLException e) {
			Log.e(TAG, "updateEventLocation", e);
		}
	}

	/**
	 * The latest position event of the trip, or null.
	 */
	public Event getTripsLastPosition(Trip trip) {
		try {
			// Only RegularPosition events count, so trip start and end events are skipped unless
			// joinTrips retyped them. queryForFirst returns null when none match.
			return getEventDao().queryBuilder().orderBy("timestamp", false)
					.where().eq("trip_id", trip).and().eq("type", EventType.RegularPosition).queryForFirst();
		} catch (SQLException e) {
			Log.e(TAG, "getTripsLastPosition", e);
			return null;
		}
	}

	public void deleteAllPendingEventsForTrip(Trip trip) {
		try {
			DeleteBuilder<Event, Integer> deleteBuilder = getEventDao().deleteBuilder();
			// Only PENDING events of this trip are removed; the trip itself and its other events
			// stay.
			deleteBuilder.where().eq("trip_id", trip).and().eq("status", EventStatus.PENDING);
			deleteBuilder.delete();
		} catch (SQLException e) {
			Log.e(TAG, "deleteAllPendingEventsForTrip", e);
		}
	}

	public List<Event> getAllEventsWithStatus(EventStatus status) {
		try {
			// Ordering by id after timestamp keeps events that share a timestamp in a fixed order.
			return getEventDao().queryBuilder().orderBy("timestamp", true).orderBy("id", true)
					.where().eq("status", status).query();
		} catch (SQLException e) {
			Log.e(TAG, "getAllEventsWithStatus", e);
			return new ArrayList<>();
		}
	}

	/**
	 * Events of the trip not delivered and not being sent, in time order.
	 */
	public List<Event> getAllUnsentEventsForTrip(Trip trip) {
		try {
			return getEventDao().queryBuilder().orderBy("timestamp", true).orderBy("id", true)
					.where().eq("trip_id", trip)
					.and().in("status", EventStatus.NEW, EventStatus.PENDING, EventStatus.FAILED_TO_SEND).query();
		} catch (SQLException e) {
			Log.e(TAG, "getAllUnsentEventsForTrip", e);
			return new ArrayList<>();
		}
	}

	/**
	 * Works across all trips; for example, every PENDING event in the table becomes NEW.
	 */
	public void updateEventStatus(EventStatus from, EventStatus to) {
		try {
			UpdateBuilder<Event, Integer> updateBuilder = getEventDao().updateBuilder();
			updateBuilder.updateColumnValue("status", to);
			updateBuilder.where().eq("status", from);
			updateBuilder.update();
		} catch (SQLException e) {
			Log.e(TAG, "updateEventStatus", e);
		}
	}

	public void updateSingleTripEventStatus(Trip trip, EventStatus from, EventStatus to) {
		try {
			UpdateBuilder<Event, Integer> updateBuilder = getEventDao().updateBuilder();
			updateBuilder.updateColumnValue("status", to);
			// Only events of this trip that are currently in the from status change.
			updateBuilder.where().eq("trip_id", trip).and().eq("status", from);
			updateBuilder.update();
		} catch (SQLException e) {
			Log.e(TAG, "updateSingleTripEventStatus", e);
		}
	}

	public void updateSingleTripEventStatus(Trip trip, EventStatus to) {
		try {
			UpdateBuilder<Event, Integer> updateBuilder = getEventDao().updateBuilder();
			updateBuilder.updateColumnValue("status", to);
			// Every event of the trip is set, whatever its current status.
			updateBuilder.where().eq("trip_id", trip);
			updateBuilder.update();
		} catch (SQLException e) {
			Log.e(TAG, "updateSingleTripEventStatus", e);
		}
	}

	public boolean atLeastOneEventInTripIsWithStatus(Trip trip, EventStatus status) {
		try {
			// Uses a count query, so no events are loaded.
			return getEventDao().queryBuilder().where().eq("trip_id", trip).and().eq("status", status).countOf() > 0;
		} catch (SQLException e) {
			Log.e(TAG, "atLeastOneEventInTripIsWithStatus", e);
			return false;
		}
	}

	/**
	 * True when the trip has events and all of them have the status.
	 */
	public boolean allTripEventsAreWithStatus(Trip trip, EventStatus status) {
		try {
			long all = getEventDao().queryBuilder().where().eq("trip_id", trip).countOf();
			long withStatus = getEventDao().queryBuilder().where().eq("trip_id", trip).and().eq("status", status).countOf();
			// For example, 5 events with 5 matching gives true, 5 with 4 gives false, and a trip
			// with 0 events gives false.
			return all > 0 && all == withStatus;
		} catch (SQLException e) {
			Log.e(TAG, "allTripEventsAreWithStatus", e);
			return false;
		}
	}

	// endregion

	// region MOT

	public List<MOTRequest> getAllWaterAndRailwayRequests(MOTReport report) {
		// Like the other two request getters, this returns null, not an empty list, for a null
		// report or on error.
		return getRequests(report, RequestType.WaterAndRailway);
	}

	public List<MOTRequest> getAllAircraftRequests(MOTReport report) {
		return getRequests(report, RequestType.Aircraft);
	}

	public List<MOTRequest> getAllPublicStopRequests(MOTReport report) {
		return getRequests(report, RequestType.Stop);
	}

	private List<MOTRequest> getRequests(MOTReport report, RequestType type) {
		if (report == null) {
			return null;
		}
		try {
			QueryBuilder<MOTRequest, Integer> queryBuilder = getMOTRequestDao().queryBuilder();
			// Requests are matched by their report's id and by request type.
			queryBuilder.where().eq("report_id", report).and().eq("requestType", type);
			return queryBuilder.query();
		} catch (SQLException e) {
			Log.e(TAG, "getRequests", e);
			return null;
		}
	}

	public void updateMOTReport(MOTReport report) {
		try {
			// Updates only the report row; its requests and sub-reports are saved through their
			// own methods.
			getMOTReportDao().update(report);
		} catch (SQLException e) {
			Log.e(TAG, "updateMOTReport", e);
		}
	}

	public void updateMOTRequest(MOTRequest request) {
		try {
			getMOTRequestDao().update(request);
		} catch (SQLException e) {
			Log.e(TAG, "updateMOTRequest", e);
		}
	}

	public void deleteMOTRequest(MOTRequest request) {
		try {
			getMOTRequestDao().delete(request);
		} catch (SQLException e) {
			Log.e(TAG, "deleteMOTRequest", e);
		}
	}

	/**
	 * A report that was never stored (id 0) deletes nothing.
	 */
	public void deleteMOTStaticMapReport(MOTStaticMapReport report) {
		try {
			getMOTStaticMapReportDao().deleteById(report.id);
		} catch (SQLException e) {
			Log.e(TAG, "deleteMOTStaticMapReport", e);
		}
	}

	public void deleteMOTAircraftReport(MOTAircraftReport report) {
		try {
			// Only report.id is used; a report that was never stored deletes nothing.
			getMOTAircraftReportDao().deleteById(report.id);
		} catch (SQLException e) {
			Log.e(TAG, "deleteMOTAircraftReport", e);
		}
	}

	/**
	 * Deletes child rows matched by report_id before the report row itself. It throws to its
	 * caller, deleteTrip or joinTrips, which logs the failure and skips their remaining steps.
	 */
	private void deleteMOTReport(MOTReport report) throws SQLException {
		DeleteBuilder<MOTRequest, Integer> requests = getMOTRequestDao().deleteBuilder();
		requests.where().eq("report_id", report);
		requests.delete();
		DeleteBuilder<MOTStaticMapReport, Integer> staticMapReports = getMOTStaticMapReportDao().deleteBuilder();
		staticMapReports.where().eq("report_id", report);
		staticMapReports.delete();
		DeleteBuilder<MOTAircraftReport, Integer> aircraftReports = getMOTAircraftReportDao().deleteBuilder();
		aircraftReports.where().eq("report_id", report);
		aircraftReports.delete();
		getMOTReportDao().deleteById(report.id);
	}

	// endregion
}
