/*
 * Groups a service job with a minimum booking date and an int array of available dates.
 */
package com.veldevan.aftermarket.models;

import com.veldevan.portalapiclient.models.ServiceJob;

import org.joda.time.DateTime;

public class QuoteDetails {
	
	public ServiceJob ServiceJob;
	public DateTime MinimumBookingDate;
	public int[] AvailableDatesSinceMinimum;
	
	public QuoteDetails() {
		
	}
}
