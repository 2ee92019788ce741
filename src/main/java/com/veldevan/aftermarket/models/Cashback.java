/*
 * Data holder for a cashback amount, its start and end dates and a message.
 */
package com.veldevan.aftermarket.models;

import org.joda.time.DateTime;

public class Cashback {

	public DateTime StartDate;
	public DateTime EndDate;
	public float Cashback;
	public String Message;	
	
}
