package com.veldevan.aftermarket.models;

/**
 * This class models the actual result of a service job: the price, mileage and date.
 */
public class ServiceJobActuals { 
	public int Id;
	public Float Price;  
	public Integer ActualOdometer;  
	public String ActualDate;  
	public String Notes;  
}
