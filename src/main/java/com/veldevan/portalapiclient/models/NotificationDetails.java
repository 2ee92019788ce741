/*
 * Full record of one notification as Gson reads it: id, type as text, creation time, a second
 * DateTime from DateTimeField, the translated type, the formatted description, and the title and
 * body, each with a plain getter.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class NotificationDetails {

    /**
     * A long, while Notification reads its NotificationId as an int.
     */
    @SerializedName("Id")
    public long id;
    /**
     * A String, unlike Notification's int type, so Gson takes either text or a number under this
     * key.
     */
    @SerializedName("NotificationType")
    public String notificationType;
    @SerializedName("DateTimeCreated")
    public DateTime dateTimeCreated;
    @SerializedName("DateTimeField")
    public DateTime dateTimeField;
    @SerializedName("TranslatedNotificationType")
    public String translatedNotificationType;
    @SerializedName("FormattedNotificationTypeDescription")
    public String formattedNotificationTypeDescription;
    @SerializedName("Title")
    public String title;
    @SerializedName("Body")
    public String body;

    public long getId() {
        return id;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public DateTime getDateTimeCreated() {
        return dateTimeCreated;
    }

    public DateTime getDateTimeField() {
        return dateTimeField;
    }

    public String getTranslatedNotificationType() {
        return translatedNotificationType;
    }

    public String getFormattedNotificationTypeDescription() {
        return formattedNotificationTypeDescription;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
