/*
 * Shows three health rows for the selected vehicle: whether the tracking device is plugged in, its
 * battery voltage, and how recently it last reported. Each onResume, and each local broadcast with
 * the vehicle picker action received while the fragment is started, runs loadData. loadData sends
 * two independent portal API requests whose callbacks write straight into the view. The plug row
 * is taken from the newest plug-in or plug-out push notification; the battery and report rows come
 * from the last known position. The position callback also fills reportDescription, which the
 * report info button reads later.
 */
package com.veldevan.aftermarket.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.fcm.ScopeFirebaseMessagingService
import com.veldevan.aftermarket.utils.AlertView
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.NotificationDetails
import com.veldevan.portalapiclient.models.ODataResponse
import com.veldevan.portalapiclient.models.UnitLocation

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.Interval
import org.joda.time.format.DateTimeFormat

class VehicleHealthFragment : Fragment() {
    /**
     * Set in every branch of a successful position response and read when the report info button
     * is clicked; it stays null before the first such response and keeps its old value if a later
     * request fails.
     */
    private var reportDescription: String? = null
    /**
     * The zone is read once, when the fragment is constructed, so both formatters keep that zone
     * even if the device zone changes afterwards.
     */
    private val dateTimeFormatter = DateTimeFormat.forPattern("dd MMM yyyy")!!.withZone(DateTimeZone.getDefault())!!
    private val timeFormatter = DateTimeFormat.forPattern("HH:mm")!!.withZone(DateTimeZone.getDefault())!!
    /**
     * Reloads both requests when another screen announces a vehicle change.
     */
    private val vehicleChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadData()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_vehicle_health, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageButton>(R.id.pluggedInfoButton).setOnClickListener {
            // Static explanation, shown whatever the plug state is; the button itself is only
            // visible while the device is shown as unplugged.
            AlertView.show(activity!!, getString(R.string.action_info), getString(R.string.vh_unplug_info_desc), getString(R.string.button_ok), R.drawable.ic_info_popup)
        }

        view.findViewById<ImageButton>(R.id.reportInfoButton).setOnClickListener {
            // reportDescription is read at click time, so the dialog matches the latest position
            // response rather than the value at view creation.
            AlertView.show(activity!!, getString(R.string.action_info), reportDescription, getString(R.string.button_ok), R.drawable.ic_info_popup)
        }

        view.findViewById<ImageButton>(R.id.batteryInfoButton).setOnClickListener {
            AlertView.show(activity!!, getString(R.string.action_info), getString(R.string.vh_battery_info_desc), getString(R.string.button_ok), R.drawable.ic_info_popup)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop keeps the receiver active only while the
        // fragment is started; a change missed while stopped is still picked up because onResume
        // reloads.
        context?.let { LocalBroadcastManager.getInstance(it).registerReceiver(vehicleChangedReceiver, IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER")) }
    }

    override fun onStop() {
        super.onStop()
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(vehicleChangedReceiver) }
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    private fun loadData() {
        // Only the notifications callback hides this overlay again; the position callback never
        // touches it.
        requireView().findViewById<FrameLayout>(R.id.progress).visibility = View.VISIBLE

        val getPushNotificationsTypes = listOf(
            ScopeFirebaseMessagingService.NotificationType.PLUGGED_OUT.code,
            ScopeFirebaseMessagingService.NotificationType.PLUGGED_IN.code
        )
        // Both requests run at once and their callbacks may finish in either order, since each
        // updates separate views.
        PortalApiClient.getInstance()?.getPushNotifications(getPushNotificationsTypes, object : ServiceCallback<ServiceResponse<ODataResponse<NotificationDetails>>> {
            override fun onResult(response: ServiceResponse<ODataResponse<NotificationDetails>>) {
                // The callback can arrive after the view is destroyed, where requireView would
                // throw, so it returns early.
                if (view == null) return
                // Hidden before the success check, so a failed request removes the spinner but
                // leaves the plug row unchanged.
                requireView().findViewById<FrameLayout>(R.id.progress).visibility = View.GONE

                if (response.isSuccessful()) {
                    val notificationDetailsList = response.getResult()?.dataList
                    // A null list leaves the plug row exactly as it was.
                    if (notificationDetailsList != null) {
                        // The newest plug-in/plug-out notification decides the device status
                        var lastDeviceStatusNotification: NotificationDetails? = null
                        notificationDetailsList.forEach { notification ->
                            when (notification.notificationType) {
                                ScopeFirebaseMessagingService.NotificationType.PLUGGED_OUT.label,
                                ScopeFirebaseMessagingService.NotificationType.PLUGGED_IN.label -> {
                                    // isBefore is strict, so of two notifications with the same
                                    // time the one earlier in the list wins. Example: plug-out at
                                    // 10:00 and plug-in at 12:00 select the plug-in, so the device
                                    // is shown online since 12:00.
                                    if (lastDeviceStatusNotification == null || lastDeviceStatusNotification!!.dateTimeField.isBefore(notification.dateTimeField))
                                        lastDeviceStatusNotification = notification
                                }
                            }
                        }

                        if (lastDeviceStatusNotification != null) {
                            when (lastDeviceStatusNotification!!.notificationType) {
                                ScopeFirebaseMessagingService.NotificationType.PLUGGED_OUT.label -> {
                                    requireView().findViewById<ImageView>(R.id.pluggedIcon).setImageResource(R.drawable.ic_unplugged)
                                    // The unplug info button is shown only for the offline state
                                    // and hidden in every other branch.
                                    requireView().findViewById<TextView>(R.id.pluggedText).text = getString(R.string.vh_device_offline, getDateTimeString(lastDeviceStatusNotification!!.dateTimeField))
                                    requireView().findViewById<ImageButton>(R.id.pluggedInfoButton).visibility = View.VISIBLE
                                }
                                ScopeFirebaseMessagingService.NotificationType.PLUGGED_IN.label -> {
                                    requireView().findViewById<ImageView>(R.id.pluggedIcon).setImageResource(R.drawable.ic_plugged)
                                    requireView().findViewById<TextView>(R.id.pluggedText).text = getString(R.string.vh_device_online, getDateTimeString(lastDeviceStatusNotification!!.dateTimeField))
                                    requireView().findViewById<ImageButton>(R.id.pluggedInfoButton).visibility = View.GONE
                                }
                                else -> {
                                    requireView().findViewById<ImageView>(R.id.pluggedIcon).setImageResource(R.drawable.ic_plugged)
                                    requireView().findViewById<TextView>(R.id.pluggedText).text = getString(R.string.vh_device_online, "NIL")
                                    requireView().findViewById<ImageButton>(R.id.pluggedInfoButton).visibility = View.GONE
                                }
                            }
                        } else {
                            // No plug notification at all is displayed as online, with "NIL" in
                            // place of a time.
                            requireView().findViewById<ImageView>(R.id.pluggedIcon).setImageResource(R.drawable.ic_plugged)
                            requireView().findViewById<TextView>(R.id.pluggedText).text = getString(R.string.vh_device_online, "NIL")
                            requireView().findViewById<ImageButton>(R.id.pluggedInfoButton).visibility = View.GONE
                        }
                    }
                }
            }
        })


        PortalApiClient.getInstance()?.getSelectedVehicleLastKnownPosition(object : ServiceCallback<ServiceResponse<UnitLocation>> {
            override fun onResult(response: ServiceResponse<UnitLocation>) {
                if (view == null) return
                // On failure or an empty result none of the battery or report views change, and
                // the report info button stays as it was.
                if (response.isSuccessful() && response.result != null) {

                    // The block runs only when a voltage is present. The icon is always the full
                    // battery image whatever the value, and toInt truncates, so 12.8 is shown as
                    // 12.
                    response.result!!.batteryVoltage?.run {
                        val batteryVoltage = response.result!!.batteryVoltage!!.toFloat()
                        requireView().findViewById<ImageView>(R.id.batteryIcon).setImageResource(R.drawable.ic_battery_100)
                        requireView().findViewById<TextView>(R.id.batteryText).text = getString(R.string.vh_battery_msg, batteryVoltage.toInt())
                    }

                    response.result!!.lastReportDateTime?.run {
                        // The interval starts one day before now and ends at about now, counting
                        // the start but not the end. Example: at 09:00, a report from yesterday
                        // 10:00 is inside and counts as recent; one from yesterday 08:00, or one
                        // stamped later than now, is outside.
                        val interval = Interval(DateTime.now().minusDays(1), Days.ONE)
                        val lastReport = response.result!!.lastReportDateTime!!

                        if(interval.contains(lastReport)) {
                            requireView().findViewById<ImageView>(R.id.reportIcon).setImageResource(R.drawable.ic_report_good)
                            requireView().findViewById<TextView>(R.id.reportText).text = getString(R.string.vh_report_msg, dateTimeFormatter.print(lastReport))
                            reportDescription = getString(R.string.wh_device_is_connected_info_desc)
                        }
                        else {
                            requireView().findViewById<ImageView>(R.id.reportIcon).setImageResource(R.drawable.ic_report_unknown)
                            requireView().findViewById<TextView>(R.id.reportText).text = getString(R.string.vh_no_recent_data_reported)
                            reportDescription = getString(R.string.wh_no_data_reported_for_some_time_info_desc)
                        }
                    } ?: run {
                        requireView().findViewById<ImageView>(R.id.reportIcon).setImageResource(R.drawable.ic_report_bad)
                        requireView().findViewById<TextView>(R.id.reportText).text = getString(R.string.vh_no_data_reported)
                        reportDescription = getString(R.string.wh_device_is_not_reporting_info_desc)
                    }

                    // The button appears only after a successful response has set
                    // reportDescription.
                    requireView().findViewById<ImageButton>(R.id.reportInfoButton).visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Returns a time-only string for events on the current local calendar day and a day-month-year
     * string otherwise. Example: an event at 14:05 today gives the vh_today text with "14:05", and
     * the same time yesterday gives the vh_date text with the full date.
     */
    private fun getDateTimeString(dateTime: DateTime): String {
        // withTimeAtStartOfDay gives the first valid instant of today even on a day when local
        // midnight is skipped, so the one-day interval covers exactly today.
        val today = DateTime.now().withTimeAtStartOfDay()
        val interval = Interval(today, Days.ONE)
        return if (interval.contains(dateTime))
            getString(R.string.vh_today, timeFormatter.print(dateTime))
        else
            getString(R.string.vh_date, dateTimeFormatter.print(dateTime))
    }
}
