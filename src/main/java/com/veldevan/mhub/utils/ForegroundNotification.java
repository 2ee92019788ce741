package com.veldevan.mhub.utils;

import android.app.Notification;

/**
 * Holds the notification RecordTripService runs in the foreground with (id 301), so other
 * services can share it. Null until the service has set it.
 */
public final class ForegroundNotification {

    public static final ForegroundNotification INSTANCE = new ForegroundNotification();

    private static Notification sNotification;

    private ForegroundNotification() {
    }

    public static Notification getNotification() {
        return sNotification;
    }

    public static void setNotification(Notification notification) {
        sNotification = notification;
    }
}
