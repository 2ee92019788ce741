/*
 * Runs on an IntentService worker thread and reminds the user about finished trips that have
 * waited too long. For each intent, the service goes foreground with a running notification,
 * lazily opens the ORMLite database helper, checks the last entry of the finished-trips list and
 * then leaves foreground. The helper acquired through OpenHelperManager is released in onDestroy.
 * The reminder uses a fixed notification id, so later runs can replace or clear it.
 */
package com.veldevan.mhub.connection;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.mhub.R;
import com.veldevan.mhub.app.SCPSmartDriveManager;
import com.veldevan.mhub.dal.DatabaseHelper;
import com.veldevan.mhub.models.Trip;
import com.veldevan.mhub.utils.NotificationHelper;

import java.util.List;

import org.joda.time.DateTime;

public class NotificationService extends IntentService {

    public static final String TAG = NotificationService.class.getSimpleName();

    private static final int NOTIFICATION_SERVICE_ID = 10107;
    private static final int OLD_EVENTS_NOTIFICATION_REF = 7003;

    private DatabaseHelper mDbHelper;

    private NotificationHelper mNotificationHelper;

    public NotificationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mNotificationHelper = new NotificationHelper(this);
        // Foreground status is set before the database work begins. stopForeground(true) at the
        // end removes this running notification again.
        startForeground(NOTIFICATION_SERVICE_ID,
                mNotificationHelper.getNotification(getString(R.string.app_name_sd),
                        getString(R.string.notification_service_run),
                        R.drawable.ic_notification)
                        .build());
        if (mDbHelper == null) {
            mDbHelper = getHelper();
        }
        checkForOldTrips();
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        if (mDbHelper != null) {
            OpenHelperManager.releaseHelper();
            mDbHelper = null;
        }
        super.onDestroy();
    }

    private void showNotification(String message, String title) {
        // Tapping the reminder opens the activity that handles the app's custom launch action.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, new Intent("com.veldevan.mhub.intent.action.launch"), 0);

        NotificationCompat.Builder builder =
                mNotificationHelper.getNotification(title, message, android.R.drawable.ic_dialog_alert)
                        .setContentIntent(pIntent)
                        .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
        mNotificationHelper.notify(OLD_EVENTS_NOTIFICATION_REF, builder);

    }

    private void checkForOldTrips() {
        List<Trip> finishedTrips = mDbHelper.getAllFinishedTrips();

        // When there are no trips, or the last trip has no start data, nothing is pending, so any
        // earlier reminder is cleared.
        if (finishedTrips == null || finishedTrips.size() <= 0 || finishedTrips.get(finishedTrips.size() - 1) == null
                || finishedTrips.get(finishedTrips.size() - 1).tripStart == null) {
            mNotificationHelper.clearNotifications(OLD_EVENTS_NOTIFICATION_REF);
            return;
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The start time of the last trip in the list is treated as the oldest pending event.
        DateTime oldestEventDate = finishedTrips.get(finishedTrips.size() - 1).tripStart.startTime;

        // If the event is older than a week, for example eight days, the reminder is shown on
        // every run. Between two days and a week, for example three days, it is shown only while
        // UnsentTripNotificationShown is false, and the flag is then set. Anything newer clears
        // the reminder.
        if (oldestEventDate.isBefore(DateTime.now().minusWeeks(1))) {
            showNotification(getString(R.string.notification_old_trips),
                    SCPSmartDriveManager.getInstance(this).getAppName());
        } else if (oldestEventDate.isBefore(DateTime.now().minusDays(2))) {
            boolean reminderShown = sharedPrefs.getBoolean("UnsentTripNotificationShown", false);
            if (!reminderShown) {
                showNotification(getString(R.string.notification_old_trips_two_days),
                        SCPSmartDriveManager.getInstance(this).getAppName());
                sharedPrefs.edit().putBoolean("UnsentTripNotificationShown", true).apply();
            }
        } else {
            mNotificationHelper.clearNotifications(OLD_EVENTS_NOTIFICATION_REF);
        }
    }

    /**
     * Each helper obtained from OpenHelperManager must be matched by the releaseHelper in
     * onDestroy, so the helper is acquired at most once per service instance.
     */
    private DatabaseHelper getHelper() {
        if (mDbHelper == null) {
            mDbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return mDbHelper;
    }

}
