/*
 * Defines the notification record stored by Room and the factories that build it from driving
 * events and push messages. Each Type carries the integer code that Converters stores and an
 * optional Group that buckets related types. A record's identity is its string id alone: push
 * notifications reuse the server id, while driving events derive one from type name and time. The
 * same event recorded twice therefore gets the same key, and REPLACE inserts overwrite it. Both
 * factories return null for input they do not recognise.
 */
package com.veldevan.aftermarket.app.notifications.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.fcm.ScopeFirebaseMessagingService
import com.veldevan.portalapiclient.models.Event
import org.joda.time.DateTime

/*
 * Notification class for accessing it via Room library
 */
@Entity
class Notification {
    enum class Group {
        DRIVING_EVENTS, SMART_DRIVE, MBEACON
    }

    /**
     * The database stores these codes, so changing or reusing one makes older rows read back as a
     * different type or as null.
     */
    enum class Type(val code: Int, val group: Group? = null) {
        BRAKING(1, Group.DRIVING_EVENTS),
        ACCELERATION(2, Group.DRIVING_EVENTS),
        CORNERING(3, Group.DRIVING_EVENTS),
        TRIP_START(4, Group.SMART_DRIVE),
        TRIP_END(5, Group.SMART_DRIVE),
        GROUP_MESSAGE(6, null),
        MBEACON_COMMON(7, Group.MBEACON),
        MBEACON_MISSING(8, Group.MBEACON),
        AREA(9, null),
        PARKING_METER(10, null),
        PLACE(11, null);
    }
    
    /**
     * Used for push notifications; the numeric id becomes the string key as it is, so 42 becomes
     * "42".
     */
    constructor(id: Long, type: Type, dateTime: DateTime, title: String) {
        this.id = id.toString()
        this.type = type
        this.dateTime = dateTime
        this.title = title
    }

    /**
     * The key is the type name, a colon, then DateTime's string form, so two events of the same
     * type at the same instant and offset share one key.
     */
    constructor(type: Type, dateTime: DateTime, title: String) {
        this.id = "${type.name}:${dateTime}"
        this.type = type
        this.dateTime = dateTime
        this.title = title
    }

    /**
     * Derived from type and never stored; GROUP_MESSAGE, AREA, PARKING_METER and PLACE have no
     * group.
     */
    val group: Group?
        get() = type.group

    @PrimaryKey
    var id: String

    val type: Type
    val dateTime: DateTime
    val title: String
    var data: String? = null
    var description: String? = null
    /**
     * This field is excluded from the table, so it is back to true whenever a row is loaded.
     */
    @Ignore
    var shouldBeShown: Boolean = true

    /**
     * Only ids are compared, so two records with the same key but different titles count as equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Notification) other.id.equals(id) else false
    }

    companion object {
        fun fromDrivingEvent(event: Event): Notification? {
            // Only five event type ids map to a type; any other id gives null and no notification.
            val notificationType = when(event.eventTypeId) {
                153, 54 -> Type.ACCELERATION
                155, 55 -> Type.BRAKING
                56 -> Type.CORNERING
                else -> null
            }
            return notificationType?.let {
                val title = with(MyApplication.getInstance()) {
                    when(notificationType) {
                        Type.ACCELERATION -> getString(R.string.acceleration_notification_title)
                        Type.BRAKING -> getString(R.string.braking_notification_title)
                        Type.CORNERING -> getString(R.string.cornering_notification_title)
                        else -> ""
                    }
        }
                // The title comes from string resources, while the event's own type description is
                // kept as description.
                Notification(notificationType, event.localDateTime, title).apply {
                    description = event.eventTypeDescription
                }
            }
        }

        fun fromPushNotification(id: Long, type: String, dateTime: DateTime, title: String,
                description: String?): Notification? {
            // An empty type, or a label that matches none of the branches below, leaves the result
            // null.
            if (type.isNotEmpty()) {
                with (MyApplication.getInstance()) {
                    var notificationType: Type? = null
                    var notificationTitle: String? = null
                    when (type) {
                        // Group messages keep the title sent with the push; place labels ignore it
                        // and use a localized title for each label.
                        ScopeFirebaseMessagingService.NotificationType.GROUP_MESSAGE.label -> {
                            notificationType = Type.GROUP_MESSAGE
                            notificationTitle = title
                        }
                        ScopeFirebaseMessagingService.NotificationType.PLACE_ENTRY.label,
                        ScopeFirebaseMessagingService.NotificationType.PLACE_EXIT.label,
                        ScopeFirebaseMessagingService.NotificationType.DO_NOT_ENTER_PLACE.label,
                        ScopeFirebaseMessagingService.NotificationType.DO_NOT_EXIT_PLACE.label,
                        ScopeFirebaseMessagingService.NotificationType.MUST_LEAVE_BY_TIME_RANGE.label,
                        ScopeFirebaseMessagingService.NotificationType.ARRIVE_IN_GIVEN_TIME.label -> {
                            notificationType = Type.PLACE
                            notificationTitle = when(type) {
                                ScopeFirebaseMessagingService.NotificationType.PLACE_ENTRY.label -> {
                                    getString(R.string.place_entry_notification_title)
                                }
                                ScopeFirebaseMessagingService.NotificationType.PLACE_EXIT.label -> {
                                    getString(R.string.place_exit_notification_title)
                                }
                                ScopeFirebaseMessagingService.NotificationType.DO_NOT_ENTER_PLACE.label -> {
                                    getString(R.string.place_not_entry_notification_title)
                                }
                                ScopeFirebaseMessagingService.NotificationType.DO_NOT_EXIT_PLACE.label -> {
                                    getString(R.string.place_not_exit_notification_title)
                                }
                                ScopeFirebaseMessagingService.NotificationType.MUST_LEAVE_BY_TIME_RANGE.label -> {
                                    getString(R.string.place_must_leave_notification_title)
                                }
                                ScopeFirebaseMessagingService.NotificationType.ARRIVE_IN_GIVEN_TIME.label -> {
                                    getString(R.string.place_arrive_in_time_notification_title)
                                }
                                else -> ""
                            }
                        }
                    }
                    // Both values must be set before a record is built, and the caller's id
                    // becomes its key.
                    if (notificationType != null && notificationTitle != null) {
                        return Notification(id, notificationType, dateTime, notificationTitle).apply {
                            this.description = description
                        }
                    }
                }
            }
            return null
        }
    }
}
