/*
 * Sends one batch per call. sendMessageBatch reads the configuration from the shared
 * SCPSmartDriveManager, runs the REST call on a new thread and parses the body into an
 * MProfilerBatchResult. notifyHandler then posts the outcome to the main looper. A parse failure
 * becomes an MProfilerError with code JsonParseException, so a set handler gets the failure
 * callback for it.
 */
package com.veldevan.mhub.mprofiler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.veldevan.mhub.app.SCPSmartDriveManager;
import com.veldevan.mhub.logger.LogManager;

/**
 * Posts an MProfilerBatch as JSON to the configured serviceURL (Basic auth wpiUser:wpiPassword)
 * on a background thread; the handler, if set, hears the result on the main thread. Without a
 * configured serviceURL nothing is sent.
 */
public class MProfilerConnection {

    private static final String TAG = "MProfilerConnection";

    private Context mContext;
    private MProfilerResponseListener handler;

    public MProfilerConnection(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setHandler(MProfilerResponseListener handler) {
        this.handler = handler;
    }

    public void sendMessageBatch(final MProfilerBatch batch) {
        // Only the configuration object taken here is used for this batch, so replacing the
        // manager's configuration later does not reroute it.
        final MProfilerConfiguration cfg = SCPSmartDriveManager.getInstance(mContext).mProfilerConfiguration;
        if (cfg == null || cfg.serviceURL == null || cfg.serviceURL.isEmpty()) {
            new LogManager().i(TAG, "No MProfiler service URL, batch " + batch.batch_id + " not sent");
            return;
        }

        // Each batch gets its own thread, which keeps the network call off the caller's thread.
        // Concurrent batches run in no set order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MProfilerResponse response = new MProfilerRestClient().execute(cfg.serviceURL, cfg.wpiUser, cfg.wpiPassword,
                        MProfilerRestClient.RequestMethod.POST, new Gson().toJson(batch));
                MProfilerBatchResult result = null;
                MProfilerError error = response.getError();
                // Gson returns null for an empty body, so onMessageSendSuccess can receive a null
                // result.
                if (error == null) {
                    try {
                        result = new Gson().fromJson(response.getResponseJson(), MProfilerBatchResult.class);
                    } catch (JsonParseException e) {
                        error = new MProfilerError("JsonParseException", e.getMessage());
                    }
                }
                notifyHandler(batch, result, error);
            }
        }).start();
    }

    private void notifyHandler(final MProfilerBatch batch, final MProfilerBatchResult result, final MProfilerError error) {
        // Without a handler the outcome is dropped. The field is read when the call ends, so a
        // handler set after sending still hears the result.
        if (handler == null) {
            return;
        }
        // Posting to the main looper runs the callbacks on the main thread, whatever thread did
        // the sending.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    handler.onMessageSendSuccess(result);
                } else {
                    // Failure passes the batch's own batch_id, because no result was parsed.
                    handler.onMessageSendFailure(error, batch.batch_id);
                }
            }
        });
    }
}
