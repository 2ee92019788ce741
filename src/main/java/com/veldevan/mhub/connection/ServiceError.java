package com.veldevan.mhub.connection;

import android.content.Context;

import com.veldevan.mhub.R;

/**
 * Errors reported back by the CC framework service: the same constants and texts as
 * portalapiclient.ServiceError. The service sends the error's text under
 * MSG_ERROR_MESSAGE_FROM_CODE, which is matched back to a constant here.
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

    public static int getErrorMessage(ServiceError error) {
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
                return R.string.server_error;
            case NO_DATA:
            case NO_CACHED_DATA:
                return R.string.no_data_error;
            case NO_VEHICLES:
                return R.string.no_vehicles_error;
            default:
                return R.string.unknown_service_error;
        }
    }

    /**
     * The first constant whose text (or name) is the given message; UNKNOWN_SERVICE_ERROR otherwise.
     */
    public static ServiceError getServiceErrorFromErrorMessage(Context context, String errorMessageFromCode) {
        if (errorMessageFromCode != null) {
            for (ServiceError error : values()) {
                if (error != NO_ERROR && (error.name().equals(errorMessageFromCode)
                        || context.getString(getErrorMessage(error)).equals(errorMessageFromCode))) {
                    return error;
                }
            }
        }
        return UNKNOWN_SERVICE_ERROR;
    }
}
