/*
 * Distance unit identified by name, giving localised labels and a conversion factor. Names match
 * case-insensitively against kilometres and miles; a null name yields empty labels and factor 1.0.
 */
package com.veldevan.aftermarket.models;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.MyApplication;

public class DistanceMeasure {

	private static final String KILOMETRES = "Kilometres";
	private static final String MILES = "Miles";

	private static final double KILOMETRE_FACTOR = 1.0;
	private static final double INTERNATIONAL_MILE_FACTOR = 0.621371192;

	public static final int TYPE_KILOMETRES = 1;
	public static final int TYPE_MILES = 2;

	private String name;

	public DistanceMeasure(String name) {
		super();
		this.name = name;
	}

	/**
	 * An unknown type leaves name null, so the label getters return "" and the factor is 1.0.
	 */
	public DistanceMeasure(int type) {
		super();
		switch (type) {
		case TYPE_KILOMETRES:
			name = KILOMETRES;
			break;

		case TYPE_MILES:
			name = MILES;
			break;
		}
	}

	/**
	 * Overload taking a String, not an override of Object.equals; it is case-sensitive, unlike the
	 * getters, and needs a non-null name.
	 */
	public boolean equals(String name) {
		return this.name.equals(name);
	}

	/**
	 * A null name gives "", but a non-null unrecognised name gives null.
	 */
	public String getAbbreviation() {
		if (name == null) {
			return "";
		}

		if (name.equalsIgnoreCase(KILOMETRES)) {
			return MyApplication.getInstance().getResources()
					.getString(R.string.distance_km_abbr);
		} else if (name.equalsIgnoreCase(MILES)) {
			return MyApplication.getInstance().getResources()
					.getString(R.string.distance_miles_abbr);
		}
		return null;
	}

	/**
	 * Same matching as the abbreviation: null name gives "", an unknown name gives null.
	 */
	public String getDescription() {
		if (name == null) {
			return "";
		}
		
		if (name.equalsIgnoreCase(KILOMETRES)) {
			return MyApplication.getInstance().getResources()
					.getString(R.string.distance_km);
		} else if (name.equalsIgnoreCase(MILES)) {
			return MyApplication.getInstance().getResources()
					.getString(R.string.distance_miles);
		}
		return null;
	}

	public String getSpeedAbbreviation() {
		if (name == null) {
			return "";
		}

		if (name.equalsIgnoreCase(KILOMETRES)) {
			return MyApplication.getInstance().getResources()
					.getString(R.string.speed_km_h_abbr);
		} else if (name.equalsIgnoreCase(MILES)) {
			return MyApplication.getInstance().getResources()
					.getString(R.string.speed_mph_abbr);
		}
		return null;
	}

	/**
	 * Miles per kilometre for the miles unit, so 100 km times the factor is about 62.14 mi; a null
	 * or unknown name falls back to 1.0.
	 */
	public double getFactor() {
		if (name == null) {
			return KILOMETRE_FACTOR;
		}

		if (name.equalsIgnoreCase(KILOMETRES)) {
			return KILOMETRE_FACTOR;
		} else if (name.equalsIgnoreCase(MILES)) {
			return INTERNATIONAL_MILE_FACTOR;
		}
		return KILOMETRE_FACTOR;
	}

}
