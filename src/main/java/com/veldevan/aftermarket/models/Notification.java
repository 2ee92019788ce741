/*
 * Models a notification with an id, a type code, a date and two text fields, and selects the
 * region-related ones. filterNotifications keeps only the types OUT_OF_COUNTRY, OUT_OF_REGION and
 * OUT_OF_PROVINCE and reverses their order. getLocalNotificationDate shifts the date into the
 * device's default zone.
 */
package com.veldevan.aftermarket.models;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Notification {
    public int NotificationId;
    public int NotificationType;
    // 23: out of country, 22: out of region, 21: out of province
    public DateTime NotificationDate;
    public String FormattedNotificationTypeDescription;
    public String TranslatedNotificationType;


    /**
     * The three cases fall through to one add, and every other type is dropped. For example, types
     * [23, 26, 21] keep [23, 21], which becomes [21, 23] after the reversal.
     */
    public static List<Notification> filterNotifications(Notification[] notifications) {

        List<Notification> filteredList = new LinkedList<>();

        for (Notification notification : notifications) {
            switch (notification.NotificationType) {
                case Notification.OUT_OF_COUNTRY:
                case Notification.OUT_OF_REGION:
                case Notification.OUT_OF_PROVINCE:

                    filteredList.add(notification);
            }
        }
        Collections.reverse(filteredList);

        return filteredList;
    }

    /**
     * Returns the notification datetime in the user´s default timezone.
     *
     * @return The notification date in the default timezone, or null if there is none
     */
    public DateTime getLocalNotificationDate() {

        if (NotificationDate == null)
            return null;

        // withZone keeps the same instant and changes only the zone used for field values and
        // printing.
        return NotificationDate.withZone(DateTimeZone.getDefault());
    }


    public static final int OUT_OF_COUNTRY = 0x17;
    public static final int OUT_OF_REGION = 0x16;
    public static final int OUT_OF_PROVINCE = 0x15;
    public static final int REGULAR_SERVICE = 0x1A;
    public static final int GROUP_MESSAGE = 100001;
    public static final int TRIAL_FINISHED = 100002;
    public static final int OTHER = 100003;
}
