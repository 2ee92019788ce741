/*
 * Stores one queued check of a location for a report. MOTStaticMapReport copies this request's
 * type, location and report when it records the result.
 */
package com.veldevan.mhub.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.veldevan.mhub.enums.RequestType;

import java.io.Serializable;

/**
 * A pending MOT check of one location; deleted once its report is stored or its retries run out.
 */
@DatabaseTable(tableName = "MOTRequests")
public class MOTRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	public int id;
	/**
	 * The field is stored as an ordinal, so reordering RequestType would change what stored rows
	 * mean.
	 */
	@DatabaseField(dataType = DataType.ENUM_INTEGER)
	public RequestType requestType;
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	public MOTReport report;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public MOTLocation location;
	/**
	 * Starts at 0 for a new request.
	 */
	@DatabaseField
	public int retries;
	/**
	 * Defaults to false when a request is built.
	 */
	@DatabaseField
	public boolean inProgress;

	/**
	 * ORMLite needs this no-argument constructor to build the rows it reads.
	 */
	public MOTRequest() {
	}

	public MOTRequest(RequestType requestType, MOTReport report, MOTLocation location) {
		this.requestType = requestType;
		this.report = report;
		this.location = location;
	}
}
