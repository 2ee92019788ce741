/*
 * Holds the application's string keys, broadcast action names and numeric settings as compile-time
 * constants in one class that has no methods and no state. The strings serve as SharedPreferences
 * keys, Intent actions and Intent extra keys, so a sender and a receiver match only when both use
 * the same exact value. The action values use three prefixes: com.veldevan.android,
 * com.Scope.android and com.veldevan.mhub.app. Java copies static final String and primitive
 * constants into each class that uses them, so after a value changes, every class that refers to
 * it must be recompiled.
 */
package com.veldevan.mhub.app;

/** ============================================================================
 * Static settings for the application
 */
public class MHubConstants
{
	public static final String LOG_TAG = "PhoneAsMHub"; // Logcat tag

	// Key names of unit identity variables to be stored in app's default shared preferences.
	public static final String UNIT_SERIAL_NUMBER = "com.veldevan.mhub.UNIT_SERIAL_NUMBER";

	// Is auto-trip sending enabled?
	// (This is also a key name of a preference to be stored in app's default SharedPreferences.)
	public static final String TRIP_AUTO_SENDING_PREF = "com.veldevan.mhub.TRIP_AUTO_SENDING_PREF";

	// This is only a key name of a preference to be stored in app's default SharedPreferences.
	public static final String PREF_BLUETOOTH_TYPE = "com.veldevan.mhub.PREF_BLUETOOTH_TYPE";

	// Are optional features enabled?
	// (These are also key names of preferences to be stored in app's default SharedPreferences.)
	public static final String PREF_DETECT_ACCELERATION = "com.veldevan.mhub.PREF_DETECT_ACCELERATION";
	public static final String PREF_DETECT_BRAKING = "com.veldevan.mhub.PREF_DETECT_BRAKING";
	public static final String PREF_DETECT_CORNERING = "com.veldevan.mhub.PREF_DETECT_CORNERING";

	// When does the trial period end?
	// (This is also a key name of a preference to be stored in app's default SharedPreferences.)
	public static final String TRIAL_PERIOD_END_DATE = "com.veldevan.mhub.TRIAL_PERIOD_END_DATE";

	// Names of preferences.
	public static final String SMART_DRIVE_VOICE_RECOGNITION_PREF = "VoiceRecognitionPref";
	/**
	 * These keys carry short values with no package prefix, unlike the keys above. Every key kept
	 * in the same SharedPreferences file needs a distinct value, or two settings would overwrite
	 * each other.
	 */
	public static final String SMART_DRIVE_DATA_FEED_PREF = "DataFeedPref";
	public static final String SMART_DRIVE_DATA_FEED_FILENAME_PREF = "DataFeedFilenamePref";
	public static final String SMART_DRIVE_VOICE_CONTROL_PREF = "SMART_DRIVE_VOICE_CONTROL_PREF";
	public static final String PREF_UNIT_ID = "UnitId";
	public static final String PREF_ODOMETER_LOCAL_VALUE = "OdometerValue";
	public static final String PREF_ODOMETER_SERVER_VALUE = "OdometerServerValue";
	public static final String PREF_UNSENT_TRIP_NOTIFICATION_SHOWN = "UnsentTripNotificationShown";
	// Auto Trip preferences.
	public static final String AUTOSTART_PREF = "Autostart";
	/**
	 * Each of these strings is only a key name; no default value for the setting is defined
	 * alongside it.
	 */
	public static final String AUTOSTOP_PREF = "Autostop";
	public static final String AUTOSTOP_THRESHOLD_PREF = "StopThreshold";
	public static final String PREF_AUTOSEND_FAILED_TRIPS = "PREF_AUTOSEND_FAILED_TRIPS";
	public static final String PREF_LAST_MORNING_CHECK = "PREF_LAST_MORNING_CHECK";
	
	// Value of unit type ID -- smart phone app.
	public static final int UNIT_TYPE_ID = 21;

	/**
	 * The first three values are namespaced key strings, while the two DEFAULT_ values below are
	 * plain words.
	 */
	public static final String APP_PREFIX = "com.veldevan.mhub.APP_PREFIX";
	public static final String APP_NAME = "com.veldevan.mhub.APP_NAME";
	public static final String MPROFILER_CONFIGURATION = "com.veldevan.mhub.MPROFILER_CONFIGURATION";
	public static final String DEFAULT_APP_NAME = "DriveProfiler";
	public static final String DEFAULT_APP_PREFIX = "SD";
	
	// ACTION_PHASE_2 shares its value with ACTION_SERVICE_IS_CREATED.
	public static final String ACTION_SERVICE_IS_CREATED = "com.veldevan.android.ACTION_SERVICE_IS_CREATED";
	/**
	 * Because the two values are equal, a filter registered for either action also matches
	 * broadcasts sent under the other name.
	 */
	public static final String ACTION_PHASE_2 = "com.veldevan.android.ACTION_SERVICE_IS_CREATED";
	
	public static final String ACTION_CHECK_SERVICE_STATUS = "com.veldevan.android.ACTION_CHECK_SERVICE_STATUS";
	// Tells whether this status check is internal or not.
	public static final String IS_INTERNAL_STATUS_CHECK = "com.veldevan.android.IS_INTERNAL_STATUS_CHECK";
	
	public static final String ACTION_NO_TRIPS = "com.veldevan.android.ACTION_NO_TRIPS";
	public static final String ACTION_CANCEL_TIMER = "com.veldevan.android.ACTION_CANCEL_TIMER";
	public static final String ACTION_SHOW_DIALOG = "com.veldevan.android.ACTION_SHOW_DIALOG";
	public static final String ACTION_SHOW_QUESTION = "com.veldevan.android.ACTION_SHOW_QUESTION";
	/**
	 * Action strings match case-sensitively, so "com.Scope" here and "com.veldevan" elsewhere are
	 * different prefixes. Any sender, receiver or filter must use this exact value.
	 */
	public static final String ACTION_START_TRIP = "com.Scope.android.ACTION_START_TRIP";
	/**
	 * This uses the same com.Scope prefix as ACTION_START_TRIP above, so it is matched separately
	 * from the com.veldevan.android actions.
	 */
	public static final String ACTION_END_TRIP = "com.Scope.android.ACTION_END_TRIP";
	public static final String ACTION_CALL_CURRENT_TRIP_ACTIVITY = "com.veldevan.android.ACTION_CALL_CURRENT_TRIP_ACTIVITY";
	public static final String ACTION_ACTIVITY_CHANGED = "com.veldevan.android.ACTION_ACTIVITY_CHANGED";
	public static final String ACTIVITY_RESULT_KEY  = "com.veldevan.android.ACTIVITY_RESULT_KEY";
	public static final String ERROR_MESSAGE = "com.veldevan.android.ERROR_MESSAGE";
	public static final String SHOW_ERROR_MESSAGE = "com.veldevan.android.SHOW_ERROR_MESSAGE";
	public static final String FOREGROUND_TRIP_START_APPROVED = "com.veldevan.android.FOREGROUND_TRIP_START_APPROVED";
	public static final String NOTIFICATION_ACTION_TYPE = "com.veldevan.android.NOTIFICATION_ACTION_TYPE";
	public static final String NOTIFICATION_QUESTION_TYPE = "com.veldevan.android.NOTIFICATION_QUESTION_TYPE";

	// Location availability
	static final String ACTION_LOCATION_AVAILABILITY = "com.veldevan.android.ACTION_LOCATION_AVAILABILITY";
	/**
	 * These two lack the public modifier, so only classes in the com.veldevan.mhub.app package can
	 * refer to them.
	 */
	static final String KEY_LOCATION_AVAILABLE = "com.veldevan.android.KEY_LOCATION_AVAILABLE";

	//
	// Reports/progress/trips list
	//
	public static final String ACTION_NOTIFICATION_ACTION = "com.Scope.android.ACTION_NOTIFICATION_ACTION";
	public static final String SECONDS_UNTIL_FINISH_INTENT_KEY = "com.veldevan.android.SECONDS_UNTIL_FINISH_INTENT_KEY";
	public static final String ACTION_UPDATE_DISTANCE = "com.veldevan.android.ACTION_UPDATE_DISTANCE";

	/**
	 * The product 8*60*60*1000 = 28,800,000 is computed in int and then widened to long. It fits
	 * under Integer.MAX_VALUE (2,147,483,647), but a product about 75 times larger would overflow
	 * before the widening.
	 */
	public static final long LAST_SPEECH_DELTA = 8*60*60*1000; // 8 hours in millis!

	public static final String EXCEPTION_KEY = "com.veldevan.android.EXCEPTION_KEY";
	public static final String RELOAD_LIST_ITEM_INTENT_KEY = "com.veldevan.android.RELOAD_LIST_ITEM_INTENT_KEY";
	public static final String DISTANCE_INTENT_KEY = "com.veldevan.android.DISTANCE_INTENT_KEY";
	public static final String CLOSE_ACTIVITY_KEY = "com.veldevan.android.CLOSE_ACTIVITY_KEY";
	public static final String QUESTION_TYPE_INTENT_KEY = "com.veldevan.android.QUESTION_TYPE_INTENT_KEY";
	public static final String START_TIME_KEY = "com.veldevan.android.START_TIME_KEY";
	/**
	 * The value says SHOULD_SHOW while the name says MUST_SHOW. Matching uses only the value, so
	 * searching for the string needs the value's text.
	 */
	public static final String MUST_SHOW_QUESTION_DIALOG_KEY = "com.veldevan.android.SHOULD_SHOW_QUESTION_DIALOG_KEY";
	public static final String START_STOP_KEY = "com.veldevan.android.START_STOP_KEY";
	public static final String ACTION_TRIP_ENDED = "com.Scope.android.ACTION_TRIP_ENDED";
	/**
	 * These are plain phrases containing spaces rather than namespaced strings.
	 */
	public static final String FLURRY_AUTO_TRIP_START_ACTION = "Auto Trip Start Event";
	public static final String FLURRY_AUTO_TRIP_END_ACTION = "Auto Trip End Event";

	// Intents for trip start / stop
	public static final String ACTION_TIMERS_HAVE_BEEN_SUSPENDED = "com.Scope.android.ACTION_TIMERS_HAVE_STOPED";
	public static final String ACTION_TRIP_STARTED = "com.Scope.android.ACTION_TRIP_STARTED";
	/**
	 * These two names and their values also differ: START_STOP_RECEIVER_INTENT_KEY holds
	 * START_STOP_INTENT_KEY, and APP_NAME_KEY below holds APP_ID_KEY.
	 */
	public static final String START_STOP_RECEIVER_INTENT_KEY = "com.veldevan.android.START_STOP_INTENT_KEY";
	public static final String EXCEPTION_RECIEVER_INTENT_KEY = "com.veldevan.android.RECEIVER_INTENT_KEY";
	public static final String APP_NAME_KEY = "com.veldevan.android.APP_ID_KEY";


	// iBeacons notifications
	public static final String ACTION_IBEACONS_ACT_NOTIFICATION = "com.veldevan.mhub.app.IBEACONS_NOTIFICATION";
	/**
	 * These extra keys have no package prefix, unlike the action they sit beside.
	 */
	public static final String EXTRA_MISSING_BEACONS_TEXT = "EXTRA_MISSING_BEACONS_TEXT";
	public static final String EXTRA_TYPE = "EXTRA_TYPE";
	public static final String ACTION_KILL_SERVICE = "com.veldevan.android.ACTION_KILL_SERVICE";
	/**
	 * This action uses the com.veldevan.mhub.app prefix, not com.veldevan.android.
	 */
	public static final String ACTION_MORNING_CHECK_DELETED = "com.veldevan.mhub.app.ACTION_MORNING_CHECK_DELETED";


	public static final float OFFSET_ACCELERATION = 0.1f;
	public static final float OFFSET_BRAKING = 0.05f;
	public static final float OFFSET_CORNERING = 0.05f;
	
	/**
	 * These thresholds are kept as text, unlike the float offsets above. Using one as a number
	 * takes parsing; for example, Float.parseFloat("0.35") gives 0.35f.
	 */
	public static final String DEFAULT_ACCELERATION_THRESHOLD = "0.4";
	public static final String DEFAULT_BRAKING_THRESHOLD = "0.4";
	public static final String DEFAULT_CORNERING_THRESHOLD = "0.35";

	public static final String ACCEL_THRESHOLD_PREF = "AcceleratingThreshold";
	public static final String BREAK_THRESHOLD_PREF = "BreakingThreshold";
	public static final String CORNERING_THRESHOLD_PREF = "CorneringThreshold";
	
	/**
	 * The two course-change values, 10 and 5, are independent constants, so changing one leaves
	 * the other unchanged.
	 */
	public static final int CORNERING_COURSE_CHANGE_THRESHOLD = 10;
	public static final int TACHO_COURSE_CHANGE_THRESHOLD = 5;

	/**
	 * The product 15*60*1000 gives 900,000 milliseconds, which is 15 minutes, held as an int.
	 */
	public static final int JOIN_THRESHOLD = 15*60*1000;

	/**
	 * These counts, 10 and 30, are declared as long, unlike most of the int thresholds in this
	 * class.
	 */
	public static final long SHOW_TRIP_START_DIALOG_AT_LAST_SECONDS = 10;
	public static final long SHOW_TRIP_END_DIALOG_AT_LAST_SECONDS = 30;

	public static final int ACTIVITY_CONFIDENCE_THRESHOLD = 35;
	public static final int ACTIVITY_RECOGNITION_INTERVAL = 3000; // 3 seconds

	public static final String CAR_LATITUDE_PREF = "CarLatitudePref";
	public static final String CAR_LONGITUDE_PREF = "CarLongitudePref";

	// GPS accuracy thresholds
	public static final int REGULAR_LOCATION_ACCURACY_THRESHOLD = 50;

	/**
	 * The three accuracy values, 50, 100 and 30, are separate constants, and none of them is
	 * derived from another.
	 */
	public static final int START_LOCATION_ACCURACY_THRESHOLD = 100;

	public static final int LOCATION_ACCURACY_THRESHOLD = 30;

	// Autostart:
	public static final float AUTOSTART_SPEED_THRESHOLD = 10;

	// Autostop
	public static final float DEFAULT_AUTOSTOP_THRESHOLD = 5.0f;

	public static final int MILLISECONDS_IN_SECOND  = 1000;
	/**
	 * This is 1000 * 60 = 60,000. Because it is built from MILLISECONDS_IN_SECOND, changing that
	 * constant changes this one as well.
	 */
	public static final int MILLISECONDS_IN_MINUTE  = MILLISECONDS_IN_SECOND * 60;

	/**
	 * This holds the same value, 10, as AUTOSTART_SPEED_THRESHOLD, but the two are declared
	 * independently.
	 */
	public static final float EVENT_SPEED_THRESHOLD = 10;

	/**
	 * This also equals 1000, but it is not tied to MILLISECONDS_IN_SECOND, so editing one leaves
	 * the other unchanged.
	 */
	public static final int ONE_SECOND = 1000;
	/**
	 * These two use lower-case names, unlike the rest of the class, and their units are not
	 * stated.
	 */
	public static final int distanceThreshold = 102;
	public static final int timeThreshold = 20;

	/**
	 * These two distinct codes, 1 and 2, let a stored or compared Bluetooth type be told apart by
	 * value.
	 */
	public final static int BLUETOOTH_TYPE_IBEACONS = 1;
	public final static int BLUETOOTH_TYPE_BLUETOOTH_DEVICE = 2;
}
// end class MHubConstants
