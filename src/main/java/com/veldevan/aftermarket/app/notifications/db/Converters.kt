/*
 * Room type converters that store each DateTime as an ISO-8601 string with milliseconds and zone
 * offset, and each Notification.Type as its integer code. Reading back an unknown code yields
 * null, and a date string Joda-Time cannot parse makes it throw.
 */
package com.veldevan.aftermarket.app.notifications.db

import androidx.room.TypeConverter
import com.veldevan.aftermarket.app.notifications.model.Notification
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

class Converters {
    @TypeConverter
    fun dateTimeToString(dateTime: DateTime): String {
        return ISODateTimeFormat.dateTime().print(dateTime)
    }

    @TypeConverter
    fun dateTimeFromString(dateTime: String): DateTime? {
        return ISODateTimeFormat.dateTime().parseDateTime(dateTime)
    }

    @TypeConverter
    fun notificationTypeToInt(type: Notification.Type): Int {
        return type.code
    }

    @TypeConverter
    fun notificationTypeFromInt(code: Int): Notification.Type? {
        return Notification.Type.values().find {  it.code == code }
    }
}
