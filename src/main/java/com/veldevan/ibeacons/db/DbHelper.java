/*
 * Stores beacons, user activities and the ActivityBeacon rows that link them in SQLite through
 * ORMLite. One shared helper is handed out by getHelper with a usage count; each getHelper call
 * must be matched by close, and only the close that brings the count to zero really closes the
 * database and drops the cached DAOs and the instance. Sync methods reconcile stored beacons with
 * a remote list, matching on major id, minor id and case-insensitive UUID, and translate remote
 * activities into stored rows by name. Most methods log and swallow SQL errors, returning null, an
 * empty list or leaving data unchanged.
 */
package com.veldevan.ibeacons.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.veldevan.ibeacons.R;
import com.veldevan.ibeacons.model.ActivityBeacon;
import com.veldevan.ibeacons.model.ScpBeacon;
import com.veldevan.ibeacons.model.UserActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class DbHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = "DbHelper";

	private static final String DATABASE_NAME = "Beacons.db";
	private static final int DATABASE_VERSION = 6;
	/**
	 * 20 minutes × 60 seconds × 1000 ms = 1,200,000 ms, the minimum gap used by
	 * getCustomUserActivitiesWithLastNotifiedFilter.
	 */
	private static final long MILLIS_IN_TWENTY_MINUTES = 1200000;

	private Dao<ScpBeacon, Integer> mBeaconDao = null;
	private Dao<UserActivity, Integer> mUserActivityDao = null;
	private static DbHelper mInstance = null;
	/**
	 * Counts outstanding getHelper calls not yet balanced by close; shared by all callers of the
	 * single instance.
	 */
	private static final AtomicInteger mUsageCounter = new AtomicInteger(0);
	private Context mContext;

	/**
	 * We use singleton and reference-counting pattern for working with the
	 * DB. Do not create instances manually.
	 * 
	 * @return instance of DBHelper
	 */
	public synchronized static DbHelper getHelper(Context context) {
		// Static synchronized locks DbHelper.class, the same lock close takes, so creating,
		// counting and tearing down cannot interleave.
		if (mInstance == null) {
			mInstance = new DbHelper(context);
		}
		mUsageCounter.incrementAndGet();
		return mInstance;
	}

	private DbHelper(Context context) {
		// The raw resource supplies ORMLite's table configuration so DAOs are built from that
		// file.
		super(context, DATABASE_NAME, null, DATABASE_VERSION,
				R.raw.ormlite_config_beacons);
		this.mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, ScpBeacon.class);
			TableUtils.createTable(connectionSource, UserActivity.class);
			TableUtils.createTable(connectionSource, ActivityBeacon.class);
		} catch (SQLException e) {
			Log.e(DbHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			// Separate ifs rather than else-if let an old database run every later script in
			// order; e.g. oldVersion 3 runs the v4, v5 and v6 scripts. A new schema version needs
			// both a higher DATABASE_VERSION and a new block here.
			if (oldVersion < 2) {
				readAndExecuteSQLScript(db, mContext, R.raw.migrate_to_v2);
			}
			if (oldVersion < 3) {
				readAndExecuteSQLScript(db, mContext, R.raw.migrate_to_v3);
			}
			if (oldVersion < 4) {
				readAndExecuteSQLScript(db, mContext, R.raw.migrate_to_v4);
			}
			if (oldVersion < 5) {
				readAndExecuteSQLScript(db, mContext, R.raw.migrate_to_v5);
			}
			if (oldVersion < 6) {
				readAndExecuteSQLScript(db, mContext, R.raw.migrate_to_v6);
			}
		} catch (Exception e) {
			Log.e(DbHelper.class.getName(), "Failed to upgrade database", e);
			// Rethrowing stops the open from proceeding on a partly migrated schema.
			throw new RuntimeException(e);
		}
	}

	private void readAndExecuteSQLScript(SQLiteDatabase db, Context ctx,
			Integer fileId) {
		Resources resources = ctx.getResources();

		try {
			InputStream inputStream = resources.openRawResource(fileId);
			InputStreamReader inputreader = new InputStreamReader(inputStream);
			BufferedReader buffreader = new BufferedReader(inputreader);

			executeSQLScript(db, buffreader);

			buffreader.close();
			inputreader.close();
			inputStream.close();
		} catch (IOException e) {
			throw new RuntimeException("Unable to read SQL script", e);
		}
	}

	private void executeSQLScript(SQLiteDatabase db, BufferedReader buffreader)
			throws IOException {
		String line;
		StringBuilder statement = new StringBuilder();
		// Lines are accumulated until one ends with ';', then sent as one statement; e.g. "CREATE
		// TABLE t (" then "a INT);" run as a single execSQL. A line with trailing spaces after the
		// ';' does not end a statement, and text after the last ';' is never executed.
		while ((line = buffreader.readLine()) != null) {
			statement.append(line).append("\n");
			if (line.endsWith(";")) {
				db.execSQL(statement.toString());
				statement = new StringBuilder();
			}
		}
	}

	/**
	 * Close the database connections and clear any cached DAOs.
	 */
	@Override
	public void close() {
		synchronized (DbHelper.class) {
			// Only the last balancing close tears down; earlier calls just decrement, so the
			// instance stays open for other holders.
			if (mUsageCounter.decrementAndGet() == 0) {
				super.close();
				mBeaconDao = null;
				mUserActivityDao = null;
				mInstance = null;
			}
		}
	}

	private Dao<ScpBeacon, Integer> getBeaconDao() throws SQLException {
		if (mBeaconDao == null) {
			mBeaconDao = getDao(ScpBeacon.class);
		}
		return mBeaconDao;
	}

	/**
	 * Saves the beacon and assoc. activities to the database
	 */
	public void saveBeacon(ScpBeacon beacon, List<UserActivity> userActivities) {
		// Marked paired before the insert so the stored row records it; reset on failure below.
		beacon.paired = true;
		try {
			// This is the way to insert an object into the data given the ORM
			// framework
			getBeaconDao().create(beacon);
			// Reads the row back by major and minor id only and takes its activityBeacons
			// collection, so the join rows added below go through a collection loaded from the
			// database.
			ScpBeacon b = getBeacon(beacon.majorId, beacon.minorId);
			if (b != null) {
				beacon.activityBeacons = b.activityBeacons;
			}

			if (userActivities != null) {
				ForeignCollection<ActivityBeacon> activityBeaconCollection = beacon.activityBeacons;
				Dao<UserActivity, Integer> userActivityDao = getUserActivityDao();

				for (UserActivity activity : userActivities) {
					ActivityBeacon activityBeacon = new ActivityBeacon();
					activityBeacon.activity = activity;
					activityBeacon.beacon = beacon;
					// Adding to the ORMLite foreign collection inserts the ActivityBeacon row
					// immediately.
					activityBeaconCollection.add(activityBeacon);
					// Reloads the activity so its in-memory state reflects the new link.
					userActivityDao.refresh(activity);
				}
			}

			Log.i(TAG,
					"Beacon saved to DB: majorId - " + beacon.majorId
							+ " minorId - " + beacon.minorId);

		} catch (SQLException e) {
			beacon.paired = false;
			Timber.e("Database error: %s", e);
		}
	}

	public void updateBeacon(ScpBeacon beacon,
			List<UserActivity> personalActivities) {

		try {
			getBeaconDao().update(beacon);
			// A null list keeps the existing links; an empty list removes them all, because clear
			// deletes every linked row before the new ones are added.
			if (personalActivities != null) {
				ForeignCollection<ActivityBeacon> activityBeaconCollection = beacon.activityBeacons;
				activityBeaconCollection.clear();

				for (UserActivity activity : personalActivities) {
					ActivityBeacon activityBeacon = new ActivityBeacon();
					activityBeacon.activity = activity;
					activityBeacon.beacon = beacon;
					activityBeaconCollection.add(activityBeacon);
				}
			}
		} catch (SQLException e) {
			Timber.e("Database error: " + e.getMessage());
		}
	}

	public void updateBeacon(ScpBeacon beacon) {

		try {
			getBeaconDao().update(beacon);
		} catch (SQLException e) {
			Timber.e("Database error: " + e.getMessage());
		}
	}

	public void setAllBeaconsToBeOutOfArea() {
		UpdateBuilder<ScpBeacon, Integer> updateBuilder;
		try {
			updateBuilder = getBeaconDao().updateBuilder();
			// No where clause, so every stored beacon is marked out of area.
			updateBuilder.updateColumnValue("isInArea", false);
			updateBuilder.update();
		} catch (SQLException e) {
			Timber.e("Database error: " + e.getMessage());
		}
	}

	/**
	 * Clears database from all the beacons.
	 */
	public void clearAllBeacons() {
		List<ScpBeacon> allBeacons = getAllBeacons();

		// Deletes one by one so each beacon's join rows are removed with it.
		for (ScpBeacon b : allBeacons) {
			deleteBeacon(b);
		}
	}

	/**
	 * Removes a beacon from the db
	 */
	public void deleteBeacon(ScpBeacon beacon) {
		try {
			// Join rows are removed before the beacon row so no link points at a deleted beacon.
			if (beacon.activityBeacons != null)
				beacon.activityBeacons.clear();
			getBeaconDao().delete(beacon);
			beacon.paired = false;
		} catch (SQLException e) {
			Timber.e("Database error: " + e.getMessage());
		}

	}

	/**
	 * Updates local beacons that match remote ones, and deletes paired local
	 * beacons missing remotely as well as unpaired beacons out of area.
	 */
	public void updateExistingBeacons(ArrayList<ScpBeacon> remoteBeacons) {
		List<ScpBeacon> localBeacons = getAllBeacons();
		for (ScpBeacon localBeacon : localBeacons) {

			boolean found = false;
			for (ScpBeacon remoteBeacon : remoteBeacons) {
				// A match marks the local beacon paired, so the deletion test below can only
				// remove unmatched beacons.
				if ((localBeacon.minorId == remoteBeacon.minorId)
						&& (localBeacon.majorId == remoteBeacon.majorId)
						&& localBeacon.UUId.equalsIgnoreCase(remoteBeacon.UUId)) {
					found = true;
					localBeacon.paired = true;
					localBeacon.name = remoteBeacon.name;

					// 0 and null from the remote side mean "not provided" and keep the stored
					// values.
					if (remoteBeacon.subscriptionId != 0) {
						localBeacon.subscriptionId = remoteBeacon.subscriptionId;
					}

					if (remoteBeacon.subscriptionUnitSerialNumber != null) {
						localBeacon.subscriptionUnitSerialNumber = remoteBeacon.subscriptionUnitSerialNumber;
					}

					List<UserActivity> filteredActivities = new ArrayList<UserActivity>();
					// Remote activities are replaced by the stored rows of the same name; names
					// with no stored row are dropped.
					for (UserActivity remoteActivity : remoteBeacon.personalActivities) {
						UserActivity localActivity = getUserActivityForName(remoteActivity.name);
						if (localActivity != null) {
							filteredActivities.add(localActivity);
						}

					}
					updateBeacon(localBeacon, filteredActivities);
				}
			}
			// Deletes paired beacons the remote list no longer has, and unpaired beacons that are
			// out of area; e.g. an unmatched paired beacon is deleted even while in area.
			if ((!found && localBeacon.paired)
					|| (!localBeacon.paired && !localBeacon.isInArea)) {
				deleteBeacon(localBeacon);
			}
		}
	}

	/**
	 * Inserts each remote beacon with no stored match under the same major, minor and UUID rules,
	 * linking it to stored activities of the same names.
	 */
	public void addMissingRemoteBeacons(ArrayList<ScpBeacon> remoteBeacons,
			boolean updateMacAddress) {
		List<ScpBeacon> localBeacons = getAllBeacons();

		for (ScpBeacon remoteB : remoteBeacons) {

			boolean found = false;
			for (ScpBeacon localB : localBeacons) {
				if ((localB.minorId == remoteB.minorId)
						&& (localB.majorId == remoteB.majorId)
						&& localB.UUId.equalsIgnoreCase(remoteB.UUId)) {
					found = true;

				}
			}
			if (!found) {
				if (updateMacAddress) {
					// Derives the MAC address from the UUID by turning dashes into colons, e.g.
					// "AB-CD" becomes "AB:CD".
					remoteB.macAddress = remoteB.UUId.replace("-", ":");
				}
				List<UserActivity> filteredActivities = new ArrayList<UserActivity>();
				for (UserActivity remoteActivity : remoteB.personalActivities) {
					UserActivity localActivity = getUserActivityForName(remoteActivity.name);
					if (localActivity != null) {
						filteredActivities.add(localActivity);
					}

				}

				saveBeacon(remoteB, filteredActivities);
			}
		}
	}

	/**
	 * 
	 * @return List of ScpBeacon, but never null if no beacons are stored.
	 */
	public List<ScpBeacon> getAllBeacons() {
		try {
			return getBeaconDao().queryForAll();
		} catch (Exception e) {
			Log.e(TAG, "Database error: " + e);
		}
		// A failed query yields an empty list, so callers can iterate without a null check.
		return new ArrayList<ScpBeacon>();
	}

	public List<ScpBeacon> getObjectBeacons() {
		List<ScpBeacon> allBeacons = getAllBeacons();
		Iterator<ScpBeacon> iterator = allBeacons.iterator();
		while (iterator.hasNext()) {
			ScpBeacon beacon = iterator.next();
			// Drops every beacon whose isMyCar is true, leaving the rest.
			if (beacon.isMyCar())
				iterator.remove();
		}
		return allBeacons;
	}

	/**
	 * 
	 * @param id
	 *            = beacon id, not beacon major id
	 */
	public ScpBeacon getBeacon(int id) {
		try {
			return getBeaconDao().queryForId(id);
		} catch (SQLException e) {
			Log.e(TAG, "Database error:", e);
		}
		return null;
	}

	/**
	 * Looks up a beacon by its major and minor ids.
	 * 
	 * @return ScpBeacon if found, or null otherwise;
	 */
	public ScpBeacon getBeacon(int majorId, int minorId) {
		try {
			QueryBuilder<ScpBeacon, Integer> queryBuilder = getBeaconDao()
					.queryBuilder();
			Where<ScpBeacon, Integer> where = queryBuilder.where();
			where.eq("MajorId", majorId).and()
					.eq("MinorId", minorId);
			// First row with both ids, or null when none matches; UUID is not part of this lookup.
			return queryBuilder.queryForFirst();

		} catch (SQLException e) {
			Log.e(TAG, "Database error:", e);
		}
		return null;
	}

	private synchronized Dao<UserActivity, Integer> getUserActivityDao()
			throws SQLException {
		if (mUserActivityDao == null) {
			mUserActivityDao = getDao(UserActivity.class);
		}
		return mUserActivityDao;
	}

	public UserActivity saveUserActivity(UserActivity activity,
			List<ScpBeacon> beacons) {
		// Lookup is exact by name; an existing row takes the incoming fields, its links are
		// replaced, and that stored row is returned instead of the argument.
		UserActivity existingActivity = getUserActivityForName(activity.name);
		if (existingActivity != null) {
			existingActivity.setUserActivity(activity);
			updateUserActivity(existingActivity, beacons);
			activity = existingActivity;
		} else {
			try {
				getUserActivityDao().create(activity);
				// create fills in the generated id, which is used to reload the row with its
				// activityBeacons collection loaded.
				activity = getUserActivityForId(activity.id);

				if (beacons != null) {
					ForeignCollection<ActivityBeacon> activityBeaconCollection = activity.activityBeacons;
					Dao<ScpBeacon, Integer> beaconDao = getBeaconDao();
					for (ScpBeacon beacon : beacons) {
						ActivityBeacon activityBeacon = new ActivityBeacon();
						activityBeacon.activity = activity;
						activityBeacon.beacon = beacon;
						activityBeaconCollection.add(activityBeacon);
						// Reloads the beacon so its in-memory state reflects the new link.
						beaconDao.refresh(beacon);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Database error:" + e.getMessage());
			}
		}

		return activity;
	}

	public void updateRemoteUserActivitiesWithUserLastTimeNotified(
			ArrayList<UserActivity> remoteActivities) {
		List<UserActivity> localActivities = getAllUserActivities();
		for (UserActivity remoteActivity : remoteActivities) {
			for (UserActivity localActivity : localActivities) {
				// Names match ignoring case and the first local match wins; only the in-memory
				// remote objects change, nothing is written.
				if (remoteActivity.name.equalsIgnoreCase(localActivity.name)) {
					remoteActivity.userLastTimeNotified = localActivity.userLastTimeNotified;
					break;
				}
			}
		}
	}

	/**
	 * Update user activity keeping beacons list intact
	 */
	public void updateUserActivity(UserActivity activity) {
		try {
			getUserActivityDao().update(activity);
		} catch (Exception e) {
			Log.e(TAG, "Database error:" + e.getMessage());
		}
	}

	public void updateUserActivity(UserActivity activity,
			List<ScpBeacon> personalBeacons) {
		try {
			getUserActivityDao().update(activity);
			if (personalBeacons != null) {
				// Same replace rule as updateBeacon: null keeps links, an empty list removes them
				// all.
				ForeignCollection<ActivityBeacon> activityBeaconCollection = activity.activityBeacons;
				activityBeaconCollection.clear();

				for (ScpBeacon beacon : personalBeacons) {
					ActivityBeacon activityBeacon = new ActivityBeacon();
					activityBeacon.activity = activity;
					activityBeacon.beacon = beacon;
					activityBeaconCollection.add(activityBeacon);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Database error:" + e.getMessage());
		}
	}

	public void deleteUserActivity(UserActivity activity) {
		try {
			// Join rows go first so no link refers to the deleted activity.
			activity.activityBeacons.clear();
			getUserActivityDao().delete(activity);
		} catch (Exception e) {
			Log.e(TAG, "Database error:" + e.getMessage());
		}

	}

	public void clearUserActivities() {
		List<UserActivity> allActivities = getAllUserActivities();

		for (UserActivity a : allActivities) {
			deleteUserActivity(a);
		}
	}

	public List<UserActivity> getAllUserActivities() {
		try {
			return getUserActivityDao().queryForAll();
		} catch (Exception e) {
			Log.e(TAG, "Database error" + e);
		}
		return new ArrayList<UserActivity>();
	}

	public List<UserActivity> getCustomUserActivities() {
		try {
			QueryBuilder<UserActivity, Integer> queryBuilder = getUserActivityDao()
					.queryBuilder();

			Where<UserActivity, Integer> where = queryBuilder.where();
			where.ne("name", "kMyCarActivityID");
			return queryBuilder.query();
		} catch (Exception e) {
			Log.e(TAG, "Database error" + e);
		}
		return new ArrayList<UserActivity>();
	}

	/**
	 * @return List of any custom activity which was last notified at least
	 *         20 min ago
	 */
	public List<UserActivity> getCustomUserActivitiesWithLastNotifiedFilter() {
		try {
			long timeNow = new Date().getTime();
			QueryBuilder<UserActivity, Integer> queryBuilder = getUserActivityDao()
					.queryBuilder();
			Where<UserActivity, Integer> where = queryBuilder.where();
			where.ne("name", "kMyCarActivityID")
					.and()
					.le("userLastTimeNotified",
							timeNow - MILLIS_IN_TWENTY_MINUTES);
			return queryBuilder.query();
		} catch (Exception e) {
			Log.e(TAG, "Database error" + e);
		}
		return new ArrayList<UserActivity>();
	}

	public UserActivity getUserActivityForId(int activityId) {
		UserActivity result = null;
		try {
			result = getUserActivityDao().queryForId(activityId);
		} catch (Exception e) {
			Log.e(TAG, "Database error:" + e.getMessage());
		}
		return result;
	}

	public UserActivity getUserActivityForName(String name) {
		List<UserActivity> results = null;
		try {
			QueryBuilder<UserActivity, Integer> queryBuilder = getUserActivityDao()
					.queryBuilder();
			Where<UserActivity, Integer> where = queryBuilder.where();
			where.eq("name", name);
			results = queryBuilder.query();
			// Several rows may share a name; the first returned is used, and null means none found
			// or a query error.
			if (results.size() > 0)
				return results.get(0);
		} catch (Exception e) {
			Log.e(TAG, "Database error:" + e.getMessage());
		}

		return null;
	}

	public UserActivity getMyCarActivity() {
		return getUserActivityForName("kMyCarActivityID");
	}

}
