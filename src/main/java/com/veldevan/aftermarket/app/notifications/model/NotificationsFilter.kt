/*
 * Holds which notification categories the user wants listed, as flat boolean flags that Gson saves
 * and restores as JSON. Driving exceptions, smart drive and beacons each have a group flag plus
 * per-type sub-flags; the other categories are single flags. create builds a filter either from
 * stored JSON or from ConfigurationHelper, and in both paths any category that configuration
 * disables ends up false. getCurrentConfigAsTitle then turns the flags into one summary label.
 */
package com.veldevan.aftermarket.app.notifications.model

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.utils.ConfigurationHelper

/**
 * Every flag defaults to true, and Gson builds instances through this no-argument constructor, so
 * keys missing from stored JSON stay enabled.
 */
class NotificationsFilter {
    /**
     * Serialized names equal the property names, so renaming a property alone does not change the
     * stored JSON keys.
     */
    @SerializedName("drivindExceptions")
    var drivindExceptions = true
    @SerializedName("drivindExceptionBraking")
    var drivindExceptionBraking = true
    @SerializedName("drivindExceptionAcceleration")
    var drivindExceptionAcceleration = true
    @SerializedName("drivindExceptionCornering")
    var drivindExceptionCornering = true
    @SerializedName("smartDrive")
    var smartDrive = true
    @SerializedName("smartDriveTripStart")
    var smartDriveTripStart = true
    @SerializedName("smartDriveTripEnd")
    var smartDriveTripEnd = true
    @SerializedName("beacons")
    var beacons = true
    @SerializedName("missingBeacons")
    var missingBeacons = true
    @SerializedName("commonBeaconEvents")
    var commonBeaconEvents = true
    @SerializedName("groupMessages")
    var groupMessages = true
    @SerializedName("gamification")
    var gamification: Boolean = true
    @SerializedName("placeNotifications")
    var placeNotifications: Boolean = true
    @SerializedName("outOfArea")
    var outOfArea: Boolean = true
    @SerializedName("parkingMeter")
    var parkingMeter: Boolean = true

    companion object {
        /**
         * The result never enables a category that configuration turns off. A null or empty json
         * seeds every flag straight from configuration; otherwise the saved choices are loaded and
         * only narrowed.
         */
        fun create(json: String?, config: ConfigurationHelper): NotificationsFilter {
            if (json.isNullOrEmpty()) {
                return NotificationsFilter().apply {
                    // Each group flag and its sub-flags start from the same value.
                    val drivingExceptionsEnabled = config.isNotificationEnabled("DrivingExceptions")
                    drivindExceptionBraking = drivingExceptionsEnabled
                    drivindExceptionAcceleration = drivingExceptionsEnabled
                    drivindExceptionCornering = drivingExceptionsEnabled
                    drivindExceptions = drivingExceptionsEnabled
                    val smartDriveEnabled = config.isNotificationEnabled("SmartDrive")
                    smartDriveTripStart = smartDriveEnabled
                    smartDriveTripEnd = smartDriveEnabled
                    smartDrive = smartDriveEnabled
                    val beaconsEnabled = config.isNotificationEnabled("MBeacons")
                    missingBeacons = beaconsEnabled
                    commonBeaconEvents = beaconsEnabled
                    beacons = beaconsEnabled
                    groupMessages = config.isNotificationEnabled("GroupMessages")
                    gamification = config.isNotificationEnabled("Gamification")
                    placeNotifications = config.isNotificationEnabled("Place")
                    outOfArea = config.isNotificationEnabled("OutOfArea")
                    parkingMeter = config.isNotificationEnabled("ParkingMeter")
                }
            } else {
                // Saved flags are kept except where configuration now disables a category. A saved
                // smartDrive true with SmartDrive disabled comes back with smartDrive and both
                // trip flags false, while a flag saved as false stays false even when
                // configuration enables its category.
                return Gson().fromJson<NotificationsFilter>(json, NotificationsFilter::class.java).apply {
                    if (!config.isNotificationEnabled("DrivingExceptions")) {
                        drivindExceptions = false
                        drivindExceptionBraking = false
                        drivindExceptionAcceleration = false
                        drivindExceptionCornering = false
                    }
                    if (!config.isNotificationEnabled("SmartDrive")) {
                        smartDrive = false
                        smartDriveTripStart = false
                        smartDriveTripEnd = false
                    }
                    if (!config.isNotificationEnabled("MBeacons")) {
                        beacons = false
                        missingBeacons = false
                        commonBeaconEvents = false
                    }
                    if (!config.isNotificationEnabled("GroupMessages")) {
                        groupMessages = false
                    }
                    if (!config.isNotificationEnabled("Gamification")) {
                        gamification = false
                    }
                    if (!config.isNotificationEnabled("Place")) {
                        placeNotifications = false
                    }
                    if (!config.isNotificationEnabled("OutOfArea")) {
                        outOfArea = false
                    }
                    if (!config.isNotificationEnabled("ParkingMeter")) {
                        parkingMeter = false
                    }
                }
            }
        }
    }

    /**
     * The title ends as the string of the last enabled filter checked below. filtersSelected
     * counts enabled filters, where sub-flags count only under an enabled group flag and the group
     * flags themselves are never counted.
     */
    fun getCurrentConfigAsTitle(context: Context?): String? {
        var title = context?.getString(R.string.all_notifications)
        var filtersSelected = 0
        // Each hit overwrites title, so the check order sets priority: parking meter wins, then
        // braking, acceleration, cornering, trip start, trip end, missing beacons, common beacons,
        // group messages, gamification, place, and out of area last.
        if (outOfArea) {
            title = context?.getString(R.string.notification_title_ooa)
            filtersSelected++
        }
        if (placeNotifications) {
            title = context?.getString(R.string.notification_title_place)
            filtersSelected++
        }
        if (gamification) {
            title = context?.getString(R.string.notification_title_gamification)
            filtersSelected++
        }
        if (groupMessages) {
            title = context?.getString(R.string.notification_title_pushes)
            filtersSelected++
        }
        // When beacons is false, neither beacon sub-flag counts even if it is true.
        if (beacons) {
            if (commonBeaconEvents) {
                title = context?.getString(R.string.notification_title_common_beacons)
                filtersSelected++
            }
            if (missingBeacons) {
                title = context?.getString(R.string.notification_title_missing_beacons)
                filtersSelected++
            }
        }
        if (smartDrive) {
            if (smartDriveTripEnd) {
                title = context?.getString(R.string.notification_title_trip_end)
                filtersSelected++
            }
            if (smartDriveTripStart) {
                title = context?.getString(R.string.notification_title_trip_start)
                filtersSelected++
            }
        }
        if (drivindExceptions) {
            if (drivindExceptionCornering) {
                title = context?.getString(R.string.notification_title_cornering)
                filtersSelected++
            }
            if (drivindExceptionAcceleration) {
                title = context?.getString(R.string.notification_title_acceleration)
                filtersSelected++
            }
            if (drivindExceptionBraking) {
                title = context?.getString(R.string.notification_title_braking)
                filtersSelected++
            }
        }
        if (parkingMeter) {
            title = context?.getString(R.string.notification_title_parking_meter)
            filtersSelected++
        }
        // Selecting exactly as many filters as configuration enables reads as all notifications.
        val enabledNotificationsCount = ConfigurationHelper.getInstance(context).enabledNotificationsCount
        // Worked case: with only braking and trip start on, filtersSelected is 2 and title is the
        // braking string. If configuration enables 2 categories the result is all_notifications;
        // otherwise it is custom_filter_title formatted with the braking title and 1.
        return when {
            (filtersSelected == enabledNotificationsCount) -> context?.getString(R.string.all_notifications)
            // The number passed is one less than the count selected, covering the filters beyond
            // the one named in title.
            filtersSelected > 1 -> {
                context?.getString(R.string.custom_filter_title, title, filtersSelected - 1)
            }
            // Reached only when configuration enables at least one category, because zero
            // selections with zero enabled already matched the first branch.
            filtersSelected == 0 -> context?.getString(R.string.empty_filter_title)
            else -> title
        }
    }
}
