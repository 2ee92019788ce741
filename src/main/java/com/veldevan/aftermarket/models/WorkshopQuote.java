package com.veldevan.aftermarket.models;

import java.io.Serializable;

/**
 * Contains the information of a quote from a workshop.
 */
public class WorkshopQuote implements Serializable {
	public int Id;  //The workshop Id.  
	public String Name;  
	public float Rating;  //the workshop rating.
	public int DistanceMeters;  
	public float Quote;  //the price quoted by the workshop.
	/**
	 * Quote holds only the amount, so read it together with Currency; nothing is converted here.
	 */
	public String Currency;  
	public String AddressDescription;  
	public double Latitude;  
	public double Longitude;	
}
