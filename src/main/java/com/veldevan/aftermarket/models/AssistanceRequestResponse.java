/*
 * Data holder with a single local timestamp string.
 */
package com.veldevan.aftermarket.models;

public class AssistanceRequestResponse {
	public String LocalTimestamp;
}
