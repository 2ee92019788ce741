package com.veldevan.mhub.connection;

import android.content.Context;

import com.veldevan.mhub.R;

/**
 * Errors reported back by the CC framework service. The service sends the error text under
 * MSG_ERROR_MESSAGE_FROM_CODE; it is matched back to a constant by name or by its text.
 */
public enum ServiceError {
    NO_ERROR,
    UNKNOWN_SERVICE_ERROR,
    SERVER_CONNECTION_ERROR,
    AUTHENTICATION_ERROR;

    public static int getErrorMessage(ServiceError error) {
        if (error == null) {
            return R.string.mhub_error_unknown;
        }
        switch (error) {
            case NO_ERROR:
                return R.string.mhub_error_none;
            case SERVER_CONNECTION_ERROR:
                return R.string.mhub_error_server_connection;
            case AUTHENTICATION_ERROR:
                return R.string.mhub_error_authentication;
            default:
                return R.string.mhub_error_unknown;
        }
    }

    public static ServiceError getServiceErrorFromErrorMessage(Context context, String errorMessageFromCode) {
        if (errorMessageFromCode != null) {
            for (ServiceError error : values()) {
                if (error.name().equals(errorMessageFromCode)
                        || context.getString(getErrorMessage(error)).equals(errorMessageFromCode)) {
                    return error;
                }
            }
        }
        return UNKNOWN_SERVICE_ERROR;
    }
}
