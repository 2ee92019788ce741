/*
 * Lets the user turn notification categories on or off and keeps that choice in preferences.
 * onCreate rebuilds a NotificationsFilter from stored JSON and wires every switch and row to write
 * straight into that one object. It then sets the switches from the filter, and onPause serializes
 * the object back with Gson. Categories the configuration disables are hidden rather than removed.
 * Driving exceptions, smart drive and beacons each have a parent switch that expands or collapses
 * its child switches. The filter field is the only shared state, so it must exist before any
 * listener can fire.
 */
package com.veldevan.aftermarket.app.notifications.ui

import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import com.google.gson.Gson
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity
import com.veldevan.aftermarket.app.notifications.model.NotificationsFilter
import com.veldevan.aftermarket.utils.ConfigurationHelper
import com.veldevan.aftermarket.utils.PrefUtil
import net.cachapa.expandablelayout.ExpandableLayout

/**
 * Activity to filter all notifications
 */
class AllNotificationsFilterActivity : CustomTransitionActionBarActivity() {

    /**
     * Single in-memory copy of the filter that all switch listeners mutate; it is assigned in
     * onCreate before initUIFilter, whose isChecked writes can already invoke listeners that read
     * and write it.
     */
    private lateinit var filter: NotificationsFilter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_notifications_filter)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val filterJson = PrefUtil.getNotificationsFilter()
        // Combines the stored JSON with the current configuration; how a missing or stale
        // preference is handled is decided inside NotificationsFilter.create, not here.
        filter = NotificationsFilter.create(filterJson, ConfigurationHelper.getInstance(this))

        // Listeners are attached before the switches are set, so each isChecked assignment in
        // initUIFilter that changes a switch runs the same handler as a user tap. A parent turning
        // on expands its child section, and a disabled parent forced off writes false into the
        // filter. Swapping these two calls would leave checked groups collapsed on open.
        initListeners()
        initUIFilter()
    }

    override fun onPause() {
        super.onPause()
        // Saving on every pause covers leaving by up, back or the system, so there is no separate
        // save action; changes are written even if the user only briefly leaves the screen.
        saveFilterObject()
    }

    /**
     * Returns true for every item, so any menu item is reported as handled even though only home
     * does anything.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            // The up button ends the screen the same way back does, followed by the same
            // slideOutTransition call used in onBackPressed.
            slideOutTransition()
        }
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        slideOutTransition()
    }

    private fun saveFilterObject() {
        val gson = Gson()
        // Serializes the whole filter, including flags of categories hidden by configuration, so
        // their values are kept even while their section is not shown.
        val filterJson = gson.toJson(filter)
        PrefUtil.setNotificationsFilter(filterJson)
    }

    private fun initUIFilter() {
        val configurationHelper = ConfigurationHelper.getInstance(this)

        // An enabled category shows its saved value, and a disabled one has its row hidden. Only
        // the three grouped categories also force their parent switch off, which through its
        // listener sets the parent flag to false and collapses the section. The single-switch
        // categories below keep whatever value the filter already holds.
        if (configurationHelper.isNotificationEnabled("DrivingExceptions")) {
            // Setting the parent first means its listener, if the state changes, re-applies the
            // same child values that the next lines assign, so the children match the filter
            // either way.
            findViewById<SwitchCompat>(R.id.switch_driving_exceptions).isChecked = filter.drivindExceptions
            findViewById<SwitchCompat>(R.id.switch_driving_braking).isChecked = filter.drivindExceptionBraking
            findViewById<SwitchCompat>(R.id.switch_driving_acceleration).isChecked = filter.drivindExceptionAcceleration
            findViewById<SwitchCompat>(R.id.switch_driving_cornering).isChecked = filter.drivindExceptionCornering
        } else {
            findViewById<SwitchCompat>(R.id.switch_driving_exceptions).isChecked = false
            findViewById<LinearLayout>(R.id.driving_exceptions_container).visibility = LinearLayout.GONE
        }

        if (configurationHelper.isNotificationEnabled("SmartDrive")) {
            findViewById<SwitchCompat>(R.id.switch_smart_drive).isChecked = filter.smartDrive
            findViewById<SwitchCompat>(R.id.switch_start_trip).isChecked = filter.smartDriveTripStart
            findViewById<SwitchCompat>(R.id.switch_end_trip).isChecked = filter.smartDriveTripEnd
        } else {
            findViewById<SwitchCompat>(R.id.switch_smart_drive).isChecked = false
            findViewById<LinearLayout>(R.id.smart_drive_container).visibility = LinearLayout.GONE
        }

        if (configurationHelper.isNotificationEnabled("MBeacons")) {
            findViewById<SwitchCompat>(R.id.switch_beacons).isChecked = filter.beacons
            findViewById<SwitchCompat>(R.id.switch_missing_beacons).isChecked = filter.missingBeacons
            findViewById<SwitchCompat>(R.id.switch_common_beacon).isChecked = filter.commonBeaconEvents
        } else {
            findViewById<SwitchCompat>(R.id.switch_beacons).isChecked = false
            findViewById<LinearLayout>(R.id.beacons_container).visibility = LinearLayout.GONE
        }

        if (configurationHelper.isNotificationEnabled("GroupMessages")) {
            findViewById<SwitchCompat>(R.id.switch_push_notifications).isChecked = filter.groupMessages
        } else {
            findViewById<LinearLayout>(R.id.push_notification_container).visibility = LinearLayout.GONE
        }

        if (configurationHelper.isNotificationEnabled("Gamification")) {
            findViewById<SwitchCompat>(R.id.switch_gamification).isChecked = filter.gamification
        } else {
            findViewById<LinearLayout>(R.id.gamification_container).visibility = LinearLayout.GONE
        }

        if (configurationHelper.isNotificationEnabled("Place")) {
            findViewById<SwitchCompat>(R.id.switch_place_notifications).isChecked = filter.placeNotifications
        } else {
            findViewById<LinearLayout>(R.id.place_notification_container).visibility = LinearLayout.GONE
        }

        if (configurationHelper.isNotificationEnabled("ParkingMeter")) {
            findViewById<SwitchCompat>(R.id.switch_parking_notifications).isChecked = filter.parkingMeter
        } else {
            findViewById<LinearLayout>(R.id.parking_notification_container).visibility = LinearLayout.GONE
        }

        if (configurationHelper.isNotificationEnabled("OutOfArea")) {
            findViewById<SwitchCompat>(R.id.switch_ooa_notifications).isChecked = filter.outOfArea
        } else {
            findViewById<LinearLayout>(R.id.ooa_notification_container).visibility = LinearLayout.GONE
        }
    }

    /**
     * Every switch listener copies its state into the matching filter field, so the filter is the
     * source of truth and the switches mirror it.
     */
    private fun initListeners() {
        findViewById<SwitchCompat>(R.id.switch_driving_exceptions)
                .setOnCheckedChangeListener { _, isChecked ->
                    filter.drivindExceptions = isChecked
                    // When the parent turns on, the section expands and the child switches are
                    // reset from the filter. Child flags are never cleared when the parent turns
                    // off: braking true, then parent off and on again, shows braking checked
                    // again.
                    if (isChecked) {
                        findViewById<ExpandableLayout>(R.id.expanded_driving_exceptions).expand()
                        findViewById<SwitchCompat>(R.id.switch_driving_braking).isChecked = filter.drivindExceptionBraking
                        findViewById<SwitchCompat>(R.id.switch_driving_acceleration).isChecked = filter.drivindExceptionAcceleration
                        findViewById<SwitchCompat>(R.id.switch_driving_cornering).isChecked = filter.drivindExceptionCornering
                    } else {
                        // Collapsing only hides the children; their flags stay unchanged in the
                        // filter and are still saved.
                        findViewById<ExpandableLayout>(R.id.expanded_driving_exceptions).collapse()
                    }
                }

        findViewById<SwitchCompat>(R.id.switch_driving_braking)
                .setOnCheckedChangeListener { _, isChecked -> filter.drivindExceptionBraking = isChecked }
        findViewById<SwitchCompat>(R.id.switch_driving_acceleration)
                .setOnCheckedChangeListener { _, isChecked -> filter.drivindExceptionAcceleration = isChecked }
        findViewById<SwitchCompat>(R.id.switch_driving_cornering)
                .setOnCheckedChangeListener { _, isChecked -> filter.drivindExceptionCornering = isChecked }

        findViewById<SwitchCompat>(R.id.switch_smart_drive)
                .setOnCheckedChangeListener { _, isChecked ->
                    filter.smartDrive = isChecked
                    // Same pattern as driving exceptions: expand, then re-sync trip start and trip
                    // end from the filter.
                    if (isChecked) {
                        findViewById<ExpandableLayout>(R.id.expanded_smart_drive).expand()
                        findViewById<SwitchCompat>(R.id.switch_start_trip).isChecked = filter.smartDriveTripStart
                        findViewById<SwitchCompat>(R.id.switch_end_trip).isChecked = filter.smartDriveTripEnd
                    } else {
                        findViewById<ExpandableLayout>(R.id.expanded_smart_drive).collapse()
                    }
                }

        findViewById<SwitchCompat>(R.id.switch_start_trip)
                .setOnCheckedChangeListener { _, isChecked -> filter.smartDriveTripStart = isChecked }
        findViewById<SwitchCompat>(R.id.switch_end_trip)
                .setOnCheckedChangeListener { _, isChecked -> filter.smartDriveTripEnd = isChecked }

        findViewById<SwitchCompat>(R.id.switch_beacons)
                .setOnCheckedChangeListener { _, isChecked ->
                    filter.beacons = isChecked
                    // Same pattern for beacons: expand, then re-sync the missing-beacon and
                    // common-event children.
                    if (isChecked) {
                        findViewById<ExpandableLayout>(R.id.expanded_beacons).expand()
                        findViewById<SwitchCompat>(R.id.switch_missing_beacons).isChecked = filter.missingBeacons
                        findViewById<SwitchCompat>(R.id.switch_common_beacon).isChecked = filter.commonBeaconEvents
                    } else {
                        findViewById<ExpandableLayout>(R.id.expanded_beacons).collapse()
                    }
                }

        findViewById<SwitchCompat>(R.id.switch_missing_beacons)
                .setOnCheckedChangeListener { _, isChecked -> filter.missingBeacons = isChecked }
        findViewById<SwitchCompat>(R.id.switch_common_beacon)
                .setOnCheckedChangeListener { _, isChecked -> filter.commonBeaconEvents = isChecked }

        // These categories have no children, so their listeners only copy the switch state.
        findViewById<SwitchCompat>(R.id.switch_push_notifications)
                .setOnCheckedChangeListener { _, isChecked -> filter.groupMessages = isChecked }

        findViewById<SwitchCompat>(R.id.switch_gamification)
                .setOnCheckedChangeListener { _, isChecked -> filter.gamification = isChecked }

        findViewById<SwitchCompat>(R.id.switch_place_notifications)
                .setOnCheckedChangeListener { _, isChecked -> filter.placeNotifications = isChecked }

        findViewById<SwitchCompat>(R.id.switch_ooa_notifications)
                .setOnCheckedChangeListener { _, isChecked -> filter.outOfArea = isChecked }

        findViewById<SwitchCompat>(R.id.switch_parking_notifications)
                .setOnCheckedChangeListener { _, isChecked -> filter.parkingMeter = isChecked }

        // Each row click calls toggle, which flips the switch and fires its
        // OnCheckedChangeListener. Tapping a row therefore goes through the same filter update and
        // expand or collapse path as tapping the switch itself.
        findViewById<LinearLayout>(R.id.driving_exceptions_container).setOnClickListener {
            findViewById<SwitchCompat>(R.id.switch_driving_exceptions).toggle()
        }

        // Child rows toggle only their own switch; the parent flag is left as it is.
        findViewById<LinearLayout>(R.id.braking_container).setOnClickListener {
            findViewById<SwitchCompat>(R.id.switch_driving_braking).toggle()
        }

        findViewById<LinearLayout>(R.id.acceleration_container).setOnClickListener {
            findViewById<SwitchCompat>(R.id.switch_driving_acceleration).toggle()
        }

        findViewById<LinearLayout>(R.id.cornering_container).setOnClickListener {
            findViewById<SwitchCompat>(R.id.switch_driving_cornering).toggle()
        }

        findViewById<LinearLayout>(R.id.smart_drive_container).setOnClickListener {
            findViewById<SwitchCompat>(R.id.switch_smart_drive).toggle()
        }

        findViewById<LinearLayout>(R.id.trip_start_container).setOnClickListener {
            findViewById<SwitchCompat>(R.id.switch_start_trip).toggle()
        }

        findViewById<LinearLayout>(R.id.trip_end_container).setOnClickListener {
            findViewById<SwitchCompat>(R.id.switch_end_trip).toggle()
        }

        findViewById<LinearLayout>(R.id.beacons_container).setOnClickListener {
            findViewById<SwitchCompat>(R.id.switch_beacons).toggle()
        }

        findViewById<LinearLayout>(R.id.missing_beacons_container).setOnClickListener {
            findViewById<SwitchCompat>(R.id.switch_missing_beacons).toggle()
        }

        findViewById<LinearLayout>(R.id.common_beacon_container).setOnClickListener {
            findViewById<SwitchCompat>(R.id.switch_common_beacon).toggle()
        }

        findViewById<LinearLayout>(R.id.push_notification_container).setOnClickListener {
            findViewById<SwitchCompat>(R.id.switch_push_notifications).toggle()
        }

        findViewById<LinearLayout>(R.id.gamification_container).setOnClickListener {
            findViewById<SwitchCompat>(R.id.switch_gamification).toggle()
        }

        findViewById<LinearLayout>(R.id.place_notification_container).setOnClickListener {
            findViewById<SwitchCompat>(R.id.switch_place_notifications).toggle()
        }

        // Parking and out-of-area rows are registered in the opposite order from their switch
        // listeners; the order has no effect because each row targets only its own switch.
        findViewById<LinearLayout>(R.id.parking_notification_container).setOnClickListener {
            findViewById<SwitchCompat>(R.id.switch_parking_notifications).toggle()
        }

        findViewById<LinearLayout>(R.id.ooa_notification_container).setOnClickListener {
            findViewById<SwitchCompat>(R.id.switch_ooa_notifications).toggle()
        }

    }

}
