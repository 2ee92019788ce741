/*
 * Map marker with title, summary and a colour type that selects its drawable.
 */
package com.veldevan.aftermarket.models;

import com.veldevan.aftermarket.R;

public class MapMarker {

	public enum MapMarkerType {
		GREEN, BLUE, RED
	}

	public String Title;
	public String Summary;
	public MapMarkerType Type;

	public MapMarker(String Title, String Summary, MapMarkerType Type) {
		super();
		this.Title = Title;
		this.Summary = Summary;
		this.Type = Type;
	}

	public int getIcon() {
		// Each of the three types has its own drawable; a null Type makes the enum switch throw
		// NullPointerException.
		switch (Type) {
		case GREEN:			
			return R.drawable.marker_green;
		case BLUE:
			return R.drawable.marker_blue;
		case RED:
			return R.drawable.marker_red;
		default:
			return 0;
		}
	}
}
