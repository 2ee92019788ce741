package com.veldevan.mhub.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Daily alarm (see ServiceSchedulerReceiver.scheduleAlarms): runs the old-trips check.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // NotificationService calls startForeground, so it is started as a foreground service.
        ContextCompat.startForegroundService(context, new Intent(context, NotificationService.class));
    }
}
