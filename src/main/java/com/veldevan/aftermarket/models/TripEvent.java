/*
 * Models one trip event as a code, a position and a time, and turns the code into an exception
 * type and a localized description. getEventDescription calls getType first, then reads the
 * matching string resource through the application instance.
 */
package com.veldevan.aftermarket.models;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.MyApplication;

import java.io.Serializable;

import org.joda.time.DateTime;

public class TripEvent implements Serializable {

	// event code
	public int E;
	// position
	public Float[] P;
	// timestamp
	public DateTime T;

	public TripEvent() {
	}

	public enum ExceptionType {
		SPEEDING, BRAKING, IDLE, ACCIDENT, ACCELERATION, TOWING, CORNERING
	}

	/**
	 * Two codes map to each type except CORNERING (56) and TOWING (117), which have one each. For
	 * example, 150 gives SPEEDING, and an unlisted code such as 0 gives null.
	 */
	public ExceptionType getType() {
		switch (E) {
		case 50:
		case 150:
			return ExceptionType.SPEEDING;

		case 56:
			return ExceptionType.CORNERING;

		case 52:
		case 143:
			return ExceptionType.IDLE;

		case 117:
			return ExceptionType.TOWING;

		case 54:
		case 153:
			return ExceptionType.ACCELERATION;

		case 55:
		case 155:
			return ExceptionType.BRAKING;

		case 58:
		case 235:
			return ExceptionType.ACCIDENT;
			
		default:
			return null;
		}
	}

	/**
	 * Returns null whenever getType does, so an unknown code never reaches a resource lookup. Each
	 * of the seven types has its own string.
	 */
	public String getEventDescription() {
		ExceptionType type = getType();
		if (type == null) {
			return null;
		}

		switch (type) {
		case SPEEDING:
			return MyApplication.getInstance().getResources().getString(R.string.pref_notifications_speeding);
		case ACCELERATION:
			return MyApplication.getInstance().getResources().getString(R.string.pref_notifications_acceleration);	
		case BRAKING:
			return MyApplication.getInstance().getResources().getString(R.string.pref_notifications_braking);
		case CORNERING:
			return MyApplication.getInstance().getResources().getString(R.string.pref_notifications_cornering);
		case TOWING:
			return MyApplication.getInstance().getResources().getString(R.string.pref_notifications_towing);
		case ACCIDENT:
			return MyApplication.getInstance().getResources().getString(R.string.pref_notifications_accident);
		case IDLE:
			return MyApplication.getInstance().getResources().getString(R.string.pref_notifications_idle);
		default:
			break;
		}
		return null;
	}
}
