package com.veldevan.portalapiclient;

/**
 * The outcome of one RestClientCore call. errorCode is NO_ERROR on success; errorMessage holds the
 * server's error text, if it sent one.
 */
public class ServiceResponse<T> {

    private T result;
    private boolean fromCache;
    private ServiceError errorCode;
    private String errorMessage;

    public ServiceResponse(T result, boolean fromCache, ServiceError errorCode, String errorMessage) {
        this.result = result;
        this.fromCache = fromCache;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccessful() {
        return errorCode == ServiceError.NO_ERROR;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public T getResult() {
        return result;
    }

    public ServiceError getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
