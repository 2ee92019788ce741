/*
 * Vehicle event with position, speed, odometer and type, plus helpers that map the numeric type id
 * to an icon, a label and a font glyph. The three mapping switches list the same ids, several in
 * pairs that share a result (50/150, 52/143, 54/153, 55/155, 58/235), so a new type must be added
 * to each. Speed texts use the app-wide distance measure's abbreviation without converting the
 * number.
 */
package com.veldevan.aftermarket.models;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.MyApplication;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Event implements Serializable {

	private static final long serialVersionUID = 1L;
	public long Id;
	public double[] Position;
	public double Speed;
	public double Direction;
	public int Odometer;
	public DateTime LocalTimestamp;
	public String EventTypeDescription;
	public short EventTypeId;
	public String UnitId;
	public String UnitOfDistanceCode;
	public DriverBehaviourData DriverBehaviourData;

	/**
	 * Ids not listed fall back to the generic driver-behaviour drawable.
	 */
	public int getNotificationIconId() {
		switch (EventTypeId) {
		case 50:
			return R.drawable.ic_speeding;
		case 235:
			return R.drawable.ic_accident;
		case 52:
			return R.drawable.ic_idle;
		case 56:
			return R.drawable.ic_cornering;
		case 117:
			return R.drawable.ic_towing;
		case 143:
			return R.drawable.ic_idle;
		case 153:
			return R.drawable.ic_acceleration;
		case 155:
			return R.drawable.ic_brakes;
		case 150:
			return R.drawable.ic_speeding;
		case 54:
			return R.drawable.ic_acceleration;
		case 55:
			return R.drawable.ic_brakes;
		case 58:
			return R.drawable.ic_accident;
		default:
			return R.drawable.ic_driverbehaviour;
		}
	}
	/**
	 * Unlike the two icon mappings, an unlisted id returns null, so callers must handle a missing
	 * label.
	 */
	public String getEventDescription(){
		switch (EventTypeId) {
		case 50:
			return MyApplication.getInstance().getResources().getString(R.string.pref_notifications_speeding);
		case 235:
			return MyApplication.getInstance().getResources().getString(R.string.pref_notifications_accident);
		case 52:
			return MyApplication.getInstance().getResources().getString(R.string.pref_notifications_idle);
		case 56:
			return MyApplication.getInstance().getResources().getString(R.string.pref_notifications_cornering);
		case 117:
			return MyApplication.getInstance().getResources().getString(R.string.pref_notifications_towing);
		case 143:
			return MyApplication.getInstance().getResources().getString(R.string.pref_notifications_idle);
		case 153:
			return MyApplication.getInstance().getResources().getString(R.string.pref_notifications_acceleration);
		case 155:
			return MyApplication.getInstance().getResources().getString(R.string.pref_notifications_braking);
		case 150:
			return MyApplication.getInstance().getResources().getString(R.string.pref_notifications_speeding);
		case 54:
			return MyApplication.getInstance().getResources().getString(R.string.pref_notifications_acceleration);
		case 55:
			return MyApplication.getInstance().getResources().getString(R.string.pref_notifications_braking);
		case 58:
			return MyApplication.getInstance().getResources().getString(R.string.pref_notifications_accident);
		default:
			return null;
		}
	}

	/**
	 * Returns a string resource id holding an icon-font glyph, not a drawable; unlisted ids get
	 * the summary-exceptions glyph.
	 */
	public int getNotificationFontIconId() {
		switch (EventTypeId) {
		case 50:
			return R.string.icon_notification_speeding;
		case 235:
			return R.string.icon_notification_accident;
		case 52:
			return R.string.icon_notification_idle;
		case 56:
			return R.string.icon_notification_cornering;
		case 117:
			return R.string.icon_notification_towing;
		case 143:
			return R.string.icon_notification_idle;
		case 153:
			return R.string.icon_notification_acceleration;
		case 155:
			return R.string.icon_notification_brakes;
		case 150:
			return R.string.icon_notification_speeding;
		case 54:
			return R.string.icon_notification_acceleration;
		case 55:
			return R.string.icon_notification_brakes;
		case 58:
			return R.string.icon_notification_accident;
		default:
			return R.string.icon_summary_exceptions;
		}
	}

	/**
	 * Same instant expressed in the device's zone; null stays null.
	 */
	public DateTime getLocalTimestamp() {
		if (LocalTimestamp == null) {
			return null;
		} else {
			return LocalTimestamp.withZone(DateTimeZone.getDefault());
		}
	}

	public String formattedSpeed() {
		DistanceMeasure dm = MyApplication.getInstance().getDistanceMeasure();
		// String.valueOf keeps the double's own form, so 90 prints as "90.0" followed by the unit.
		String formatedSpeed = String.valueOf(Speed) + " "
				+ dm.getSpeedAbbreviation();
		return formatedSpeed;
	}

	public String formattedMaxSpeed() {
		// Null data, or the -1 default for Maximum, means no maximum to show.
		if (DriverBehaviourData == null || DriverBehaviourData.Maximum < 0)
			return null;
		DistanceMeasure dm = MyApplication.getInstance().getDistanceMeasure();
		// Truncated to an int, so 87.9 shows as "87".
		String formatedSpeed = String.valueOf((int) DriverBehaviourData.Maximum)
				+ " " + dm.getSpeedAbbreviation();
		return formatedSpeed;
	}
}
