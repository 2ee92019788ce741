/*
 * Holds the message codes, argument values and Bundle keys that the Messenger helpers and services
 * in this package share. Codes repeat across channels, so a value means something only together
 * with the handler that reads it: 1 is MSG_START_BEACONS_DISCOVERING on its way to the beacon
 * service and MSG_MY_CAR_DETECTED on its way back to iBHelper.
 */
package com.veldevan.mhub.interaction;

public class SharedConstants {
	
	/**
	 * Must equal the literal 12 that CCHelper.getSentTrips sends.
	 */
	static final int MSG_GET_SENT_TRIPS = 12;

	public static final int CHECKING_MODE_CURRENTLY_ACTIVE = 1;
	
	public static final int CHECKING_MODE_TODAY_ACTIVE = 2;
	
	static final int MSG_SPEAK_AND_WAIT					= 3;
	
    static final int RESPONSE_IS_FROM_CACHE				= 1;
    
    static final String MSG_ERROR_MESSAGE_FROM_CODE_KEY			= "MSG_ERROR_MESSAGE_FROM_CODE";
    static final String MSG_ERROR_MESSAGE_KEY					= "MSG_ERROR_MESSAGE";
    
	static final int RESPONSE_IS_SUCCESSFUL				= 1;

    static final String EXTRA_MISSING_BEACONS_MSG 		= "com.veldevan.ibeacons.EXTRA_MISSING_BEACONS_MSG";
    
	static final int MSG_START_END_QUESTION				= 1;
	
	/**
	 * Must equal the literal 11 that CCHelper.sendTripEvents sends.
	 */
	static final int MSG_SEND_TRIPS						= 11;

	 static final int MSG_START_BEACONS_DISCOVERING		= 1;
	
	 static final int MSG_MY_CAR_DETECTED				= 1;
	
	 static final int MSG_STOP_BEACONS_DISCOVERING		= 2;
	
	 static final int MSG_MY_CAR_NOT_DETECTED			= 2;
	 
	 static final int MSG_SPEAK_MISSING_ASSET 			= 2;
	
	 static final int MSG_CLOSE_BEACONS_MANAGER 		= 3;
	 
	 static final int MSG_TRIP_END_NOTIFICATION 			= 1;
	
	 static final int MSG_MISSING_BEACONS_CHECKED 		= 3;
	 
	 static final int MSG_CURRENT_VEHICLE_STATUS = 4;

	 static final int MSG_SPEAK_MISSING_ASSET_SHORT = 4;
	 
	 static final int MSG_SET_BEACONS_CHECKING_MODE = 4;

	static final int MSG_SELECTED_VEHICLE_CHANGED = 5;
	 
	static final int MSG_GET_NOTIFICATION = 6;
	

}
