/*
 * Receives the outcome of one sent batch, on the main thread.
 */
package com.veldevan.mhub.mprofiler;

import java.util.UUID;

public interface MProfilerResponseListener {

    void onMessageSendSuccess(MProfilerBatchResult result);

    void onMessageSendFailure(MProfilerError error, UUID batchId);
}
