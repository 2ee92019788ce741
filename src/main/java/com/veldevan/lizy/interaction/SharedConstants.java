/*
 * Holds package-private message codes and a success response code; the trip-end and start-end
 * codes both equal 1.
 */
package com.veldevan.lizy.interaction;

public class SharedConstants {
    static final int MSG_START_END_QUESTION = 0x01;
    static final int MSG_SPEAK_MISSING_ASSET = 0x02;
    static final int MSG_SPEAK_AND_WAIT = 0x03;
    static final int MSG_SPEAK_MISSING_ASSET_SHORT = 0x04;
    static final int MSG_TRIP_END_NOTIFICATION = 0x01;
    static final int RESPONSE_IS_SUCCESSFUL = 1;
}
