/*
 * Reacts to a broadcast by starting RecordTripService in the foreground, provided the Autostart
 * preference allows it and this app's instance is not already running. It then schedules a daily
 * alarm for NotificationAlarmReceiver. scheduleAlarms and cancelAlarms build the same
 * PendingIntent, so one can cancel what the other set.
 */
package com.veldevan.mhub.connection;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.veldevan.mhub.app.RecordTripService;
import com.veldevan.mhub.logger.LogManager;

import java.util.Calendar;

public class ServiceSchedulerReceiver extends BroadcastReceiver {

    public static final String TAG = ServiceSchedulerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean shouldStartService = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("Autostart", true);
        // Autostart defaults to true, so the service starts unless the preference has been turned
        // off.
        if (shouldStartService) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Matching both the class name and the uid counts only this app's own running
            // instance. When one is found, the method returns before scheduleAlarms runs.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (RecordTripService.class.getName().equals(service.service.getClassName()) &&
                        context.getApplicationInfo().uid == service.uid) {
                    Log.d(TAG, "Running service UID:" + service.uid);
                    return;
                }
            }

            LogManager mLog = new LogManager();
            mLog.i(TAG, "Starting new service");

            // Receivers must start services through startForegroundService on newer Android
            // versions. The started service then has to call startForeground itself.
            ContextCompat.startForegroundService(context, new Intent(context, RecordTripService.class));
        }
        scheduleAlarms(context);
    }

    public static void scheduleAlarms(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        // Request code 10002 and the target intent identify this alarm. FLAG_UPDATE_CURRENT reuses
        // an existing PendingIntent instead of creating a second one.
        PendingIntent alarmIntent =
                PendingIntent.getBroadcast(context, 10002, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        // The first trigger is today at 10:00 local time, then roughly once a day. RTC_WAKEUP
        // wakes the device, and the inexact repeat lets the system shift delivery to batch alarms.
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    public static void cancelAlarms(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        PendingIntent alarmIntent =
                PendingIntent.getBroadcast(context, 10002, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.cancel(alarmIntent);
    }
}
