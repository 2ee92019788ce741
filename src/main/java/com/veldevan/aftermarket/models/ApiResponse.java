/*
 * Plain data holder for a server reply: server, username, request, raw data and update time.
 */
package com.veldevan.aftermarket.models;

import org.joda.time.DateTime;

public class ApiResponse {
	public String Server;
	public String Username;
	public String Request;
	public String Data;
	public DateTime LastUpdated;
}
