package com.veldevan.ibeacons.api;

import android.content.Context;
import android.text.TextUtils;

import com.veldevan.ibeacons.R;

/**
 * Answer of a portal call made through CCHelper: the result on success, otherwise the error texts the
 * portal client service sent (MSG_ERROR_MESSAGE and MSG_ERROR_MESSAGE_FROM_CODE).
 */
public class ServiceResponse<T> {
    private final T mResult;
    private final boolean mSuccessful;
    private final boolean mFromCache;
    private final String mErrorMessageFromCode;
    private final String mErrorMessage;

    public ServiceResponse(T result, boolean successful, boolean fromCache, String errorMessageFromCode, String errorMessage) {
        mResult = result;
        mSuccessful = successful;
        mFromCache = fromCache;
        mErrorMessageFromCode = errorMessageFromCode;
        mErrorMessage = errorMessage;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    public T getResult() {
        return mResult;
    }

    public boolean isFromCache() {
        return mFromCache;
    }

    /**
     * The server's own message first, then the text of the error code, then a general text.
     */
    public String getErrorText(Context context) {
        if (!TextUtils.isEmpty(mErrorMessage)) {
            return mErrorMessage;
        }
        if (!TextUtils.isEmpty(mErrorMessageFromCode)) {
            return mErrorMessageFromCode;
        }
        return context.getString(R.string.ibeacons_request_failed);
    }
}
