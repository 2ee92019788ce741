/*
 * Runs a countdown parking meter as a foreground service. onCreate starts a CountDownTimer from
 * the configured duration, and each one-second tick broadcasts the remaining milliseconds locally.
 * A single reminder notification fires once the remaining time drops under the saved reminder
 * minutes. On finish it records the expiry time in shared preferences, posts an expiry
 * notification, broadcasts a finished event and stops itself; a local stop broadcast also stops
 * it. The static isServiceRunning flag is set in onCreate and cleared on finish and in onDestroy,
 * so other code can check it without binding.
 */
package com.veldevan.aftermarket.background;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.MyApplication;
import com.veldevan.aftermarket.app.ParkingMeterActivity;
import com.veldevan.aftermarket.app.notifications.NotificationsRepo;
import com.veldevan.aftermarket.app.notifications.model.Notification;
import com.veldevan.aftermarket.utils.NotificationHelper;

import org.joda.time.DateTime;

public class ParkingMeterService extends Service {

    public static final int TICK_INTERVAL = 1000; // 1 second
    public static final int ONE_MINUTE = 1000 * 60; // 1 minute

    public static final int PARKING_METER_NOTIFICATION_REF = 2;
    private static final int PARKING_METER_SERVICE_NOTIFICATION_REF = 202;


    private CountDownTimer timer;
    private NotificationHelper mNotificationHelper;
    private StopParkingMeterReceiver stopParkingMeterReceiver;

    /**
     * Static so callers can read it without binding; true from onCreate until the timer finishes
     * or the service is destroyed.
     */
    public static boolean isServiceRunning = false;
    /**
     * Guards the reminder so it is posted at most once per service instance.
     */
    private boolean notificationShown = false;


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        isServiceRunning = true;

        stopParkingMeterReceiver = new StopParkingMeterReceiver();
        // Registered with the app's local broadcast manager, so only in-process senders can stop
        // the meter; onDestroy unregisters this same instance.
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext())
                .registerReceiver(stopParkingMeterReceiver,
                        new IntentFilter("com.Scope.MZoneDriver.ACTION_STOP_PARKING_METER"));

        mNotificationHelper = new NotificationHelper(this);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
        // Reminder lead time in minutes; 0, the default when unset, disables the reminder check in
        // onTick.
        final int remainder = sharedPref.getInt("ParkingMeterReminder", 0);

        int parkingTimerDuration = MyApplication.getInstance().getParkingTimerDuration();
        // A negative duration is clamped to 0, giving a timer that finishes almost at once.
        if (parkingTimerDuration < 0) {
            parkingTimerDuration = 0;
        }

        // The duration is in minutes and is converted to milliseconds; for example, 30 minutes
        // gives 1,800,000 ms with a tick every 1,000 ms.
        timer = new CountDownTimer(parkingTimerDuration * ONE_MINUTE, TICK_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {

                Intent intent = new Intent("com.Scope.MZoneDriver.ACTION_PARKING_METER");
                intent.putExtra("time", millisUntilFinished);

                if (!notificationShown && remainder > 0) {
                    // Example: a remainder of 5 gives a 300,000 ms threshold, so the first tick
                    // with less time left posts the reminder and flags it in that tick's broadcast
                    // only.
                    if (millisUntilFinished < remainder * 60 * 1000) {
                        notificationShown = true;
                        showNotification(getResources().getString(R.string.parking_meter_five_minutes,
                                String.valueOf(remainder)));

                        intent.putExtra("isNotificationShown", true);
                    }
                }

                LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
            }

            @Override
            public void onFinish() {
                long timestamp = DateTime.now().getMillis();
                // commit() writes synchronously, so the expiry timestamp is stored before the
                // service stops.
                sharedPref.edit().putLong("ParkingMeterExpiredTimestamp", timestamp).commit();

                showNotification(getResources().getString(R.string.parking_meter_expired));

                Intent intent = new Intent("com.Scope.MZoneDriver.ACTION_PARKING_METER");
                intent.putExtra("isFinished", true);
                intent.putExtra("isNotificationShown", true);
                // Unlike in onTick, "time" here carries the expiry timestamp in epoch millis, not
                // the remaining time.
                intent.putExtra("time", timestamp);
                LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).sendBroadcast(intent);

                stopMyself();
                isServiceRunning = false;
            }
        }.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the base class's restart mode, and the foreground notification is posted again on
        // every start command.
        int result = super.onStartCommand(intent, flags, startId);

        // Uses an id different from the reminder and expiry notification, so stopForeground
        // removes only this ongoing one; VISIBILITY_SECRET keeps it off the lock screen.
        startForeground(PARKING_METER_SERVICE_NOTIFICATION_REF,
                mNotificationHelper.getParkingMeterNotification(getString(R.string.app_name),
                        getString(R.string.parking_meter_notification_body),
                        R.drawable.parking_notification_blink)
                        .setTicker(this.getClass().getSimpleName())
                        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                        .setOngoing(true).build());

        return result;
    }

    @Override
    public void onDestroy() {
        // Cancelling stops any further onTick or onFinish after destruction, for example when the
        // stop receiver ends the service early.
        if (timer != null) {
            timer.cancel();
        }

        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext())
                .unregisterReceiver(stopParkingMeterReceiver);

        isServiceRunning = false;
        super.onDestroy();
    }

    /**
     * Posts a notification that opens ParkingMeterActivity, and stores a copy in NotificationsRepo
     * for the in-app list.
     */
    private void showNotification(String contentText) {
        Intent notificationIntent = new Intent(this, ParkingMeterActivity.class);
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking another.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder builder = mNotificationHelper.getParkingMeterNotification(
                getString(R.string.app_name), contentText, R.drawable.parking_notification_blink)
                .setTicker(contentText)
                .setContentIntent(intent);

        // The reminder and the expiry share this id, so the expiry notification replaces the
        // reminder.
        mNotificationHelper.notify(PARKING_METER_NOTIFICATION_REF, builder);

        // Save notification in our app
        Notification notification = new Notification(Notification.Type.PARKING_METER,
                DateTime.now(), getString(R.string.parking_meter_notification_title));
        notification.setDescription(contentText);

        NotificationsRepo.INSTANCE.add(notification);
    }

    /**
     * Removes the foreground notification, then requests the stop; the cleanup happens in
     * onDestroy.
     */
    private void stopMyself() {
        stopForeground(true);
        stopSelf();
    }

    /**
     * An inner, non-static class so it can call the enclosing service's stopMyself.
     */
    public class StopParkingMeterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            stopMyself();
        }
    }
}
