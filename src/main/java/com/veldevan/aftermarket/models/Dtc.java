/*
 * Diagnostic trouble code, built empty or from JSON, with helpers for its local time and a
 * category taken from the code's first letter.
 */
package com.veldevan.aftermarket.models;

import com.veldevan.aftermarket.utils.DateHelper;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class Dtc implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum DtcCategory {
		BODY, POWERTRAIN, NETWORK, CHASSIS
	}

	public Dtc() {
	}

	/**
	 * The description must be at least seven characters: its first five are the code and text from
	 * index 7 on is the description, so "P0301: Misfire" gives "P0301" and "Misfire". A missing
	 * key is caught and printed, leaving later fields unset.
	 */
	public Dtc(JSONObject json) {
		try {
			Id = json.getLong("Id");
			String errorDescription = json.getString("Description");
			ErrorCode = errorDescription.substring(0, 5);
			Description = errorDescription.substring(7);
			LocalTimestamp = json.getString("DateCreated");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public long Id;
	public String ErrorCode;
	public String Description;
	public String LocalTimestamp;
	public boolean Active = true;

	/**
	 * Parses the stored string through DateHelper; a null parse stays null, otherwise the time is
	 * moved to the device zone.
	 */
	public DateTime getLocalDatetime() {
		DateTime dt = DateHelper.getLocalTime(LocalTimestamp);

		if (dt == null) {
			return null;
		}
		return dt.withZone(DateTimeZone.getDefault());
	}

	/**
	 * Null or empty code gives null, as does any first letter other than B, C, P or U.
	 */
	public DtcCategory getCategory() {
		if (ErrorCode == null || ErrorCode.length() == 0)
			return null;

		switch (ErrorCode.charAt(0)) {
		case 'B':
			return DtcCategory.BODY;
		case 'C':
			return DtcCategory.CHASSIS;
		case 'P':
			return DtcCategory.POWERTRAIN;
		case 'U':
			return DtcCategory.NETWORK;
		default:
			return null;
		}
	}
}
