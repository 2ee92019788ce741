/*
 * Maps each service error to an Android string resource id, and turns that id into display text
 * through a Context.
 */
package com.veldevan.portalapiclient;

import android.content.Context;

import androidx.annotation.StringRes;

/**
 * The same constants as aftermarket.apiclient.ServiceError, so one maps onto the other by name.
 */
public enum ServiceError {
    NO_ERROR,
    MISSING_CREDENTIALS_ERROR,
    UNKNOWN_SERVICE_ERROR,
    PARSE_ERROR,
    SERVER_CONNECTION_ERROR,
    AUTHENTICATION_ERROR,
    NOT_FOUND,
    DEVICE_ID_CHANGED,
    NO_DATA,
    NO_CACHED_DATA,
    NO_VEHICLES;

    @StringRes
    public static int getErrorMessage(ServiceError error) {
        // A null error gets the unknown-error message, the same as the default branch.
        if (error == null)
            return R.string.unknown_service_error;
        switch (error) {
            case MISSING_CREDENTIALS_ERROR:
                return R.string.login_error_credentials_missing;
            case PARSE_ERROR:
                return R.string.parse_error;
            case SERVER_CONNECTION_ERROR:
                return R.string.server_connection_error;
            case AUTHENTICATION_ERROR:
                return R.string.incorrect_password_error;
            case NOT_FOUND:
                // NOT_FOUND shows the general server error message rather than its own.
                return R.string.server_error;
            case NO_DATA:
            // Both no-data cases share one message.
            case NO_CACHED_DATA:
                return R.string.no_data_error;
            case NO_VEHICLES:
                return R.string.no_vehicles_error;
            // NO_ERROR, UNKNOWN_SERVICE_ERROR and DEVICE_ID_CHANGED reach here.
            default:
                return R.string.unknown_service_error;
        }
    }

    public static String getErrorText(Context context, ServiceError error) {
        // Context must be non-null, since it is dereferenced directly.
        return context.getString(getErrorMessage(error));
    }
}
