/*
 * Defines string constants, named by their fields as preference keys, intent actions and intent
 * extras. Only the string values matter for lookups, so changing one stops code from finding
 * values stored or sent under the old string.
 */
package com.veldevan.aftermarket.mhub;

public class SmartDriveConstants {
    /**
     * Some values are bare words and others carry a package-style prefix. The value, not the field
     * name, is what storage sees.
     */
    public static final String SMART_DRIVE_DATA_FEED_PREF = "DataFeedPref";
    public static final String TRIP_JOINING_ALLOWED = "TRIP_JOINING_ALLOWED";
    public static final String TRIAL_PERIOD_END_DATE = "com.veldevan.mhub.TRIAL_PERIOD_END_DATE";
    public static final String TRIP_AUTO_SENDING_PREF = "com.veldevan.mhub.TRIP_AUTO_SENDING_PREF";
    public static final String PREF_ODOMETER_SERVER_VALUE = "OdometerServerValue";
    public static final String SMART_DRIVE_VOICE_RECOGNITION_PREF= "VoiceRecognitionPref";
    public static final String SMART_DRIVE_VOICE_CONTROL_PREF= "SMART_DRIVE_VOICE_CONTROL_PREF";
    public static final String AUTOSTART_PREF = "Autostart";
    public static final String AUTOSTOP_THRESHOLD_PREF = "StopThreshold";

    /**
     * Intent action and extra keys from here down. Senders and receivers must use the same
     * constant.
     */
    public static final String ACTION_CALL_CURRENT_TRIP_ACTIVITY = "com.veldevan.android.ACTION_CALL_CURRENT_TRIP_ACTIVITY";
    public static final String EXTRA_MISSING_BEACONS_TEXT = "EXTRA_MISSING_BEACONS_TEXT";
    public static final String EXTRA_TYPE = "EXTRA_TYPE";
    public static final String FOREGROUND_TRIP_START_APPROVED = "com.veldevan.android.FOREGROUND_TRIP_START_APPROVED";
    public static final String ACTION_SHOW_DIALOG = "com.veldevan.android.ACTION_SHOW_DIALOG";
    /**
     * The field name and its string value differ, so search by the constant rather than by the
     * text.
     */
    public static final String APP_NAME_KEY = "com.veldevan.android.APP_ID_KEY";
    public static final String QUESTION_TYPE_INTENT_KEY = "com.veldevan.android.QUESTION_TYPE_INTENT_KEY";
    public static final String SHOW_ERROR_MESSAGE = "com.veldevan.android.SHOW_ERROR_MESSAGE";
    public static final String ERROR_MESSAGE = "com.veldevan.android.ERROR_MESSAGE";
    public static final String START_STOP_KEY = "com.veldevan.android.START_STOP_KEY";
    /**
     * Also named differently from its value. Match it through the constant.
     */
    public static final String START_STOP_RECEIVER_INTENT_KEY = "com.veldevan.android.START_STOP_INTENT_KEY";

    public static final String ACTION_IBEACONS_ACT_NOTIFICATION = "com.veldevan.mhub.app.IBEACONS_NOTIFICATION";
}
