/*
 * Handles the outcome of sending one trip batch by writing a single info log line in each case,
 * and logs a null batch id when a success arrives without a result.
 */
package com.veldevan.mhub.mprofiler;

import com.veldevan.mhub.connection.ServiceError;
import com.veldevan.mhub.logger.LogManager;

/**
 * Result of sending one Batch; subclasses override and call super.
 */
public class TripSendingResponseListener {

    private static final String TAG = "TripSending";

    public void onMessageSendSuccess(BatchResult result) {
        new LogManager().i(TAG, "batch " + (result == null ? null : result.BatchId) + " sent");
    }

    public void onMessageSendFailure(ServiceError error, String batchId) {
        new LogManager().i(TAG, "batch " + batchId + " failed: " + error);
    }
}
