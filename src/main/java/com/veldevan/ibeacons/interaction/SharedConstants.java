package com.veldevan.ibeacons.interaction;

/**
 * Constants used to handle messages sent across the framework.
 */
public class SharedConstants {


	/**
	 * Wire values for the checking mode. getCheckingModeInt and getCheckingModeFromInt both depend
	 * on them, so changing the numbers on one side alone changes the mode the receiver sees.
	 */
	static final int CHECKING_MODE_CURRENTLY_ACTIVE = 1;
	static final int CHECKING_MODE_TODAY_ACTIVE = 2;

	/**
	 * This Bluetooth device operates with iBeacons
	 */
	public static final int BLUETOOTH_TYPE_IBEACONS = 1;

	/**
	 * This Bluetooth device operates like a normal Bluetooth device
	 */
	public static final int BLUETOOTH_TYPE_BLUETOOTH_DEVICE = 2;

	/**
	 * Shared constants to use by the iBFrameworkService to identify the type of request incoming to it
	 */
	static final int MSG_START_BEACONS_DISCOVERING = 1;
	/**
	 * These codes are read by iBFrameworkService, while the MSG_MY_CAR group below is sent to the
	 * SDFramework service, so the same numbers can repeat between the two groups.
	 */
	static final int MSG_STOP_BEACONS_DISCOVERING = 2;
	static final int MSG_CLOSE_BEACONS_MANAGER = 3;
	static final int MSG_SET_BEACONS_CHECKING_MODE = 4;
	static final int MSG_GET_NOTIFICATION = 6;
	static final int MSG_GET_BEACONS = 21;
	static final int MSG_GET_USER_ACTIVITIES = 22;
	static final int MSG_SAVE_BEACON = 23;
	static final int MSG_REMOVE_BEACON= 24;
	static final int MSG_GET_RECORDING_BEACON = 25;
	static final int MSG_REMOVE_RECORDING_BEACON = 26;
	static final int MSG_SET_RECORDING_BEACON = 27;
	static final int MSG_ADD_USER_ACTIVITY = 28;
	static final int MSG_REMOVE_USER_ACTIVITY = 29;
	static final int MSG_RENAME_USER_ACTIVITY = 210;
	static final int MSG_UPDATE_BEACON_BATTERY_STATUS = 211;

	/**
	 * Bundle keys. Sender and receiver must use identical strings.
	 */
	static final String MSG_ERROR_MESSAGE_FROM_CODE_KEY = "MSG_ERROR_MESSAGE_FROM_CODE";
	static final String MSG_ERROR_MESSAGE_KEY = "MSG_ERROR_MESSAGE";
	static final String MSG_BEACON_OBJECT_KEY = "MSG_BEACON_OBJECT_KEY";
	static final String MSG_USER_ACTIVITY_OBJECT_KEY = "MSG_USER_ACTIVITY_OBJECT_KEY";
	static final String MSG_BATTERY_STATUS_KEY = "MSG_BATTERY_STATUS_KEY";
	static final String MSG_BATTERY_STATUS_REPORTED_ON_KEY = "MSG_BATTERY_STATUS_REPORTED_ON_KEY";

    /**
     * Shared constants to use by the SDFramework service to identify the type of
     * request incoming to it
     */
    static final int MSG_MY_CAR_DETECTED = 1;
    static final int MSG_MY_CAR_NOT_DETECTED = 2;
	static final int MSG_MISSING_BEACONS_CHECKED = 3;
	static final int MSG_CURRENT_VEHICLE_STATUS = 4;


	/**
	 * Bundle key under which notifyMissingBeacons stores the JSON list.
	 */
	static final String EXTRA_MISSING_BEACONS_MSG = "com.veldevan.ibeacons.EXTRA_MISSING_BEACONS_MSG";
    /**
     * Shared constants to use by the SDFramework service to identify the body of the message
     */
    static final String MSG_SUBSCRIPTION_ID_KEY = "MSG_SUBSCRIPTION_ID_KEY";

	/**
	 * Messages to indicate the response of a request
	 */
	static final int RESPONSE_IS_SUCCESSFUL = 1;
	static final int RESPONSE_IS_FROM_CACHE = 1;
}
