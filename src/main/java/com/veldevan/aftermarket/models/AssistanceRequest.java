/*
 * Data holder for an assistance request from a vehicle, with an optional position and a timestamp
 * string.
 */
package com.veldevan.aftermarket.models;

import java.util.UUID;

public class AssistanceRequest {

	public UUID VehicleId;
	public byte AssistanceRequestTypeId;
	public Float Latitude;
	public Float Longitude;
	public String GeneratedUtcTimestamp;

	public enum AssistanceRequestType {
		ECALL, BCALL
	}

	/**
	 * Maps the numeric id to a type: 1 is ECALL, 2 is BCALL, and any other value gives null.
	 */
	public AssistanceRequestType getType() {
		switch (AssistanceRequestTypeId) {
		case 1:
			return AssistanceRequestType.ECALL;
		case 2:
			return AssistanceRequestType.BCALL;
		default:
			return null;
		}
	}
}
