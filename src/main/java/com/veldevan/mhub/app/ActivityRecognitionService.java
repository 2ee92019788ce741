/*
 * Receives activity recognition results from Google Play services as intents on the IntentService
 * worker thread. It sends each result again inside the app through LocalBroadcastManager under the
 * ACTION_ACTIVITY_CHANGED action. getType turns a DetectedActivity type code into a display label.
 */
package com.veldevan.mhub.app;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionService extends IntentService {

    public ActivityRecognitionService() {
        // IntentService uses this string as the name of its worker thread.
        super("Activity Recognition Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are dropped without a broadcast.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            Intent localBroadcastIntent = new Intent("com.veldevan.android.ACTION_ACTIVITY_CHANGED");
            // Receivers read the result back as a Parcelable under the ACTIVITY_RESULT_KEY extra.
            localBroadcastIntent.putExtra("com.veldevan.android.ACTIVITY_RESULT_KEY", result);
            LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static String getType(int activityType) {
        if (activityType == DetectedActivity.UNKNOWN) {
            return "Unknown";
        } else if (activityType == DetectedActivity.IN_VEHICLE) {
            return "In Vehicle";
        } else if (activityType == DetectedActivity.ON_BICYCLE) {
            return "On Bicycle";
        } else if (activityType == DetectedActivity.ON_FOOT) {
            return "On Foot";
        } else if (activityType == DetectedActivity.STILL) {
            return "Still";
        } else if (activityType == DetectedActivity.TILTING) {
            return "Tilting";
        } else if (activityType == DetectedActivity.RUNNING) {
            return "Running";
        } else if (activityType == DetectedActivity.WALKING) {
            return "Walking";
        } else {
            // Any other code, including types not listed here, yields an empty string rather than
            // null.
            return "";
        }
    }
}
