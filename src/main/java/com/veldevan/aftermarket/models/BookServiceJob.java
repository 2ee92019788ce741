/*
 * Plain data holder for a service booking: ids, booked date string and notes.
 */
package com.veldevan.aftermarket.models;

public class BookServiceJob {

	public int Id;
	public int WorkshopId;
	public String BookedDate;
	public String Notes;
	
}
