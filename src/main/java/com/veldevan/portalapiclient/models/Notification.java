/*
 * One notification as Gson reads it, with a getter per field. notificationType is an int here, so
 * the JSON must hold a number under NotificationType, while NotificationDetails reads the same key
 * as text.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class Notification {

    @SerializedName("NotificationId")
    public int notificationId;
    @SerializedName("NotificationType")
    public int notificationType;
    /**
     * null when the JSON has no NotificationDate key.
     */
    @SerializedName("NotificationDate")
    public DateTime notificationDate;
    @SerializedName("TranslatedNotificationType")
    public String translatedNotificationType;
    @SerializedName("FormattedNotificationTypeDescription")
    public String formattedNotificationTypeDescription;

    public int getNotificationId() {
        return notificationId;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public DateTime getNotificationDate() {
        return notificationDate;
    }

    public String getTranslatedNotificationType() {
        return translatedNotificationType;
    }

    public String getFormattedNotificationTypeDescription() {
        return formattedNotificationTypeDescription;
    }
}
