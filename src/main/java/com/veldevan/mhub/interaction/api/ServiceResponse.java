package com.veldevan.mhub.interaction.api;

import com.veldevan.mhub.connection.ServiceError;

/**
 * Result of a CC framework call; successful when there is no error (or NO_ERROR).
 */
public class ServiceResponse<T> {

	private T result;
	private boolean fromCache;
	private ServiceError error;
	private String errorMessage;

	public ServiceResponse(T result, boolean fromCache, ServiceError error, String errorMessage) {
		this.result = result;
		this.fromCache = fromCache;
		this.error = error;
		this.errorMessage = errorMessage;
	}

	public boolean isSuccessful() {
		return error == null || error == ServiceError.NO_ERROR;
	}

	public T getResult() {
		return result;
	}
}
