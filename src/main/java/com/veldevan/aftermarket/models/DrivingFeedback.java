package com.veldevan.aftermarket.models;

/**
 * Driving feedback entry with text fields, a value and its range.
 */
public class DrivingFeedback {

	public String Key;
	public String Title;
	public String Description;
	public String CommonDescription;
	public String References;
	public float Value;
	public float RangeMax;
	public float RangeMin;	
	
	/**
	 * Case-sensitive key match: Low 0, Medium 50, High 100; any other key, null included, also
	 * gives 0.
	 */
	public int getPercentage() {		
		if("Low".equals(Key)){
			return 0;
		} else if("Medium".equals(Key)){
			return 50;
		} else if("High".equals(Key)){
			return 100;
		}
		
		return 0;
	}
	
}
