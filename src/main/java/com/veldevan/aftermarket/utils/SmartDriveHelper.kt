/*
 * Runs the app's SmartDrive work through one object that mostly forwards calls to the
 * SCPSmartDriveManager singleton, fetched from a Context on each call. configureSmartDrive
 * connects to the CC framework and copies ConfigurationHelper settings into stored preferences and
 * the manager. When SmartDrive is enabled in the config, it also registers the trip event
 * receiver, and it may ask the portal for trial status. startSmartDrive then picks the trip
 * activity and may start the record-trip service, while onAppTerminate unregisters the receiver
 * and disconnects. The only state kept here is eventReceiver, which turns local trip start and end
 * broadcasts into NotificationsRepo entries.
 */
package com.veldevan.aftermarket.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.preference.DialogPreference

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.j256.ormlite.android.apptools.OpenHelperManager
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MainActivity
import com.veldevan.aftermarket.app.VoiceRecognitionActivity
import com.veldevan.aftermarket.app.notifications.NotificationsRepo
import com.veldevan.aftermarket.app.notifications.model.Notification
import com.veldevan.aftermarket.configurable.ConfigurableActivity
import com.veldevan.aftermarket.mhub.CurrentTripActivity
import com.veldevan.aftermarket.mhub.MHubFragment
import com.veldevan.aftermarket.mhub.MockLocationActivity
import com.veldevan.aftermarket.mhub.TripStopPreference
import com.veldevan.lizy.LizyManager
import com.veldevan.lizy.VoiceMessageGroup
import com.veldevan.lizy.VoiceMessagesManager
import com.veldevan.mhub.app.MOTManager
import com.veldevan.mhub.app.OnNotificationClickReceiver
import com.veldevan.mhub.app.SCPSmartDriveManager
import com.veldevan.mhub.connection.TransmissionManager
import com.veldevan.mhub.dal.DatabaseHelper
import com.veldevan.mhub.mprofiler.MProfilerConfiguration
import com.veldevan.mhub.utils.BackgroundHelper
import com.veldevan.mhub.utils.ForegroundNotification
import com.veldevan.mhub.utils.SmartDriveUtils
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.TrialStatus

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.joda.time.DateTime

/**
 * Being an object, every caller shares the single eventReceiver instance, so registration in
 * configureSmartDrive and removal in onAppTerminate act on the same receiver.
 */
object SmartDriveHelper {
    /**************************/
    /*Core SmartDrive events*/
    /************************/
    fun getCurrentTripActivityClass(): Class<*> {
        return CurrentTripActivity::class.java
    }

    fun getMockLocationActivityClass(): Class<*> {
        return MockLocationActivity::class.java
    }

    fun getVoiceRecognitionActivityClass(): Class<*> {
        return VoiceRecognitionActivity::class.java
    }

    fun getConfigurableActivity(): Class<*> {
        return ConfigurableActivity::class.java
    }

    fun getUnsentTripFragment(): Class<*> {
        return MHubFragment::class.java
    }

    /**
     * The key "StopThreshold" is the same preference that configureSmartDrive reads and seeds, so
     * values the user edits here are the ones it later checks.
     */
    fun getTripStopPreference(context: Context, layout: Int, max: Float): DialogPreference {
        val tripStopPreference = TripStopPreference(context, max)
        tripStopPreference.key = "StopThreshold"
        tripStopPreference.setLayoutResource(layout)
        return tripStopPreference
    }

    fun getGetOnNotificationClickReceiver(): BroadcastReceiver {
        return OnNotificationClickReceiver()
    }

    /**
     * Turning auto-start on is gated on isSmartDriveEnabled, but disableTripAutoStart below is
     * not, so auto-start can always be switched off.
     */
    fun enableTripAutoStart(context: Context) {
        val scpSmartDriveManager = SCPSmartDriveManager.getInstance(context)
        val configurationHelper = ConfigurationHelper.getInstance(context)
        if (configurationHelper.isSmartDriveEnabled) {
            scpSmartDriveManager.enableTripAutoStart()
        }
    }

    fun disableTripAutoStart(context: Context) {
        val scpSmartDriveManager = SCPSmartDriveManager.getInstance(context)
        scpSmartDriveManager.disableTripAutoStart()
    }

    fun isActiveTripInProgress(context: Context): Boolean {
        val scpSmartDriveManager = SCPSmartDriveManager.getInstance(context)
        return scpSmartDriveManager.activeTripInProgress()
    }

    /**
     * Expected to run before startSmartDrive, since it connects to the CC framework and hands the
     * profiler configuration and app name to the manager that the later calls rely on.
     */
    fun configureSmartDrive(context: Context) {
        val scpSmartDriveManager = SCPSmartDriveManager.getInstance(context)
        val configurationHelper = ConfigurationHelper.getInstance(context)
        scpSmartDriveManager.connectToCCFramework()
        SmartDriveUtils.setBooleanPreference(context, "VOICE_CONTROL_ENABLED_PREF", configurationHelper.isVoiceControlEnabled)
        SmartDriveUtils.setBooleanPreference(context, "com.veldevan.mhub.TRIP_AUTO_SENDING_PREF", configurationHelper.isTripAutoSendingEnabled)
        SmartDriveUtils.setBooleanPreference(context, "PREF_AUTOSEND_FAILED_TRIPS", configurationHelper.isAutoSendFailedTrips)
        // The stored threshold is replaced only when it is negative or exactly 500.0f. The new
        // value is the configured threshold if that is zero or more, else 5.0f. For example, a
        // stored 500.0 with a configured -1 becomes 5.0, while a stored 12.0 is kept.
        if (SmartDriveUtils.getFloatPreference(context, "StopThreshold") < 0 || SmartDriveUtils.getFloatPreference(context, "StopThreshold") == 500.0f) {
            var TripStopThreshold = configurationHelper.tripStopTimeThreshold
            SmartDriveUtils.setFloatPreference(context, "StopThreshold", if (TripStopThreshold >= 0) java.lang.Float.valueOf(TripStopThreshold) else 5.0f)
        }
        // Stores 2 when the config enables the Bluetooth screen and 1 otherwise.
        if (configurationHelper.bluetoothScreenEnabled()) SmartDriveUtils.setIntPreference(context, "com.veldevan.mhub.PREF_BLUETOOTH_TYPE", 2) else SmartDriveUtils.setIntPreference(context, "com.veldevan.mhub.PREF_BLUETOOTH_TYPE", 1)
        val config = MProfilerConfiguration.Builder()
        if ("".isNotEmpty()) config.apiKey("")
        if ("".isNotEmpty()) config.serviceURL("")
        if ("".isNotEmpty()) config.serviceProvider("")
        if ("".isNotEmpty()) config.wpiURL("")
        if ("".isNotEmpty()) config.wpiUser("")
        if ("".isNotEmpty()) config.wpiPassword("")
        if ("".isNotEmpty()) config.templateID("")
        scpSmartDriveManager.setupProfilerConfiguration(config.build())
        scpSmartDriveManager.setAppNameAbbreviation("SURABRA_JAC_Android")
        scpSmartDriveManager.setAppName(context.getString(R.string.app_name))
        // The receiver is registered only on this branch, and the trip activity set here may later
        // be replaced by startSmartDrive.
        if (configurationHelper.isSmartDriveEnabledInConfig) {
            scpSmartDriveManager.setIBeaconTripAutoSending(configurationHelper.isIBeaconTripAutoSendingEnabled)
            scpSmartDriveManager.setMOTEnabled(configurationHelper.isMOTEnabled)
            scpSmartDriveManager.setTripRecordingOnlyWhenBeaconInRange(configurationHelper.recordTripsOnlyIfBeaconInRange())
            scpSmartDriveManager.setTripActivity(getCurrentTripActivityClass())
            registerEventReceiver(context)
        }
        if (configurationHelper.isSmartDriveEnabled) {
            if (configurationHelper.afterTrialPeriodShutdownEnabled()) {

                // The auto-start decision in onResult runs whatever the outcome of the request,
                // including failure, a null TrialStatus, a missing trial flow or a missing end
                // date. In those cases trialPeriodHasEnded is judged on whatever end date the
                // manager already holds.
                PortalApiClient.getInstance().getTrialStatus(true, object : ServiceCallback<ServiceResponse<*>> {
                    override fun onResult(result: ServiceResponse<*>) {
                        if (result.isSuccessful) {
                            val trialStatus = result.result as TrialStatus?
                            if (trialStatus != null) {
                                val trialFlow = trialStatus.trialFlow
                                if (trialFlow != null) {
                                    val trialEndDate = trialFlow.trialEndDate
                                    if (trialEndDate != null) {
                                        // The pattern expects an ISO-like timestamp with a
                                        // fractional-seconds field and a zone offset; text that
                                        // does not match raises ParseException.
                                        val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZZZZZ", Locale.getDefault())
                                        try {
                                            val endDate: Date? = dateFormat.parse(trialEndDate)
                                            scpSmartDriveManager.setTrialEndDate(endDate)
                                        } catch (e: ParseException) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }
                        }

                        if (scpSmartDriveManager.trialPeriodHasEnded()) {
                            scpSmartDriveManager.disableTripAutoStart()
                        } else {
                            scpSmartDriveManager.enableTripAutoStart()
                        }

                    }

                })
            }
        }
        // The three detection flags are written on every call, regardless of the SmartDrive and
        // trial branches above.
        SmartDriveUtils.setBooleanPreference(context, "com.veldevan.mhub.PREF_DETECT_ACCELERATION", configurationHelper.detectAcceleration())
        SmartDriveUtils.setBooleanPreference(context, "com.veldevan.mhub.PREF_DETECT_BRAKING", configurationHelper.detectBraking())
        SmartDriveUtils.setBooleanPreference(context, "com.veldevan.mhub.PREF_DETECT_CORNERING", configurationHelper.detectCornering())
    }


    /**
     * Sets CurrentTripActivity when manual trip recording is enabled and MainActivity otherwise.
     * This overrides the activity chosen in configureSmartDrive.
     */
    fun startSmartDrive(context: Context) {
        val scpSmartDriveManager = SCPSmartDriveManager.getInstance(context)
        val configurationHelper = ConfigurationHelper.getInstance(context)
        if (configurationHelper.isManualTripRecordingEnabled) {
            scpSmartDriveManager.setTripActivity(getCurrentTripActivityClass())
        } else {
            scpSmartDriveManager.setTripActivity(MainActivity::class.java)
        }
        // The service also starts when auto-start is off but a trip is already active, so an
        // ongoing trip keeps recording.
        if (scpSmartDriveManager.isTripAutoStartEnabled || scpSmartDriveManager.activeTripInProgress()) {
            scpSmartDriveManager.runRecordTripService()
        }

        MOTManager.getInstance(context).checkPendingRequests()

        if (VoiceMessagesManager.isVoiceMessagesGroupEnabled(context, VoiceMessageGroup.APP_START)) {
            // Speech for app start is produced only when that voice message group is enabled,
            // using an ORMLite helper obtained from OpenHelperManager.
            LizyHelper().generateSpeech(context, OpenHelperManager.getHelper(context, DatabaseHelper::class.java), false)
        }
    }

    fun runRecordTripService(context: Context) {
        val scpSmartDriveManager = SCPSmartDriveManager.getInstance(context)
        scpSmartDriveManager.runRecordTripService()
    }

    /**
     * Reverses configureSmartDrive: it removes the trip event receiver, disconnects from the CC
     * framework and then destroys the LizyManager instance.
     */
    fun onAppTerminate(context: Context) {
        unregisterEventReceiver(context)
        val scpSmartDriveManager = SCPSmartDriveManager.getInstance(context)
        scpSmartDriveManager.disconnectFromCCFramework()
        LizyManager.getInstance(context).destroy()
    }

    fun getAppPrefix(context: Context): String {
        val scpSmartDriveManager = SCPSmartDriveManager.getInstance(context)
        return scpSmartDriveManager.getAppPrefix()
    }

    fun getDeviceId(context: Context): String {
        val scpSmartDriveManager = SCPSmartDriveManager.getInstance(context)
        return scpSmartDriveManager.getUniqueID()
    }

    fun logout(context: Context) {
        val scpSmartDriveManager = SCPSmartDriveManager.getInstance(context)
        scpSmartDriveManager.logout()
    }

    fun setLastSelectedUnitSerialNumber(unitSerialNumber: String, context: Context) {
        val scpSmartDriveManager = SCPSmartDriveManager.getInstance(context)
        scpSmartDriveManager.setLastSelectedUnitSerialNumber(unitSerialNumber)
    }

    /**
     * tripStarted is sent both as the question type and to pick the countdown, which is 10 seconds
     * when true and 30 when false.
     */
    fun showQuestionPopup(context: Context, tripStarted: Boolean) {
        val intent = Intent(context, CurrentTripActivity::class.java)
        intent.putExtra("com.veldevan.android.SHOULD_SHOW_QUESTION_DIALOG_KEY", true)
        intent.putExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY", tripStarted)
        intent.putExtra("com.veldevan.android.SECONDS_UNTIL_FINISH_INTENT_KEY", if (tripStarted) 10L else 30L)
        context.startActivity(intent)
    }

    fun lizyGenerateTripStartApprovalMessage(context: Context) {
        val lizyHelper = LizyHelper()
        lizyHelper.generateTripStartApprovalMessage(context, OpenHelperManager.getHelper(context, DatabaseHelper::class.java))
    }

    fun sendDidEnterEvent(context: Context, insuredVehicleId: String, startLat: Double, startLng: Double, endLat: Double, endLng: Double) {
        TransmissionManager.getInstance(context).sendDidEnterEvent(insuredVehicleId, startLat, startLng, endLat, endLng)
    }

    fun sendDidExitEvent(context: Context, insuredVehicleId: String, startLat: Double, startLng: Double, endLat: Double, endLng: Double) {
        TransmissionManager.getInstance(context).sendDidExitEvent(insuredVehicleId, startLat, startLng, endLat, endLng)
    }

    fun setSmartDriveTrialEndDate(context: Context, trialEndDate: Date) {
        val scpSmartDriveManager = SCPSmartDriveManager.getInstance(context)
        scpSmartDriveManager.setTrialEndDate(trialEndDate)
    }

    fun trialPeriodHasEnded(context: Context): Boolean {
        val scpSmartDriveManager = SCPSmartDriveManager.getInstance(context)
        return scpSmartDriveManager.trialPeriodHasEnded()
    }

    /**
     * Listens only for the two trip actions and only on the app-local LocalBroadcastManager, so
     * broadcasts from other apps do not reach eventReceiver.
     */
    private fun registerEventReceiver(context: Context) {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.Scope.android.ACTION_TRIP_STARTED")
        intentFilter.addAction("com.Scope.android.ACTION_TRIP_ENDED")

        LocalBroadcastManager.getInstance(context).registerReceiver(eventReceiver, intentFilter)
    }

    private fun unregisterEventReceiver(context: Context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver)
    }

    /**
     * Each trip start or end broadcast adds one Notification stamped with the current time and a
     * localized title. Other actions and a null context add nothing.
     */
    private val eventReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            context?.apply {
                when (intent?.action) {
                    "com.Scope.android.ACTION_TRIP_STARTED" -> {
                        NotificationsRepo.add(Notification(Notification.Type.TRIP_START, DateTime.now(), getString(R.string.trip_started_notification_title)))
                    }
                    "com.Scope.android.ACTION_TRIP_ENDED" -> {
                        NotificationsRepo.add(Notification(Notification.Type.TRIP_END, DateTime.now(), getString(R.string.trip_ended_notification_title)))
                    }
                }
            }
        }
    }

    /**
     * The dialog appears only while the app is not ignoring battery optimizations. Its single
     * button has no listener, so pressing it just dismisses the dialog.
     */
    fun checkForBatteryOptimizations(activity: FragmentActivity) {
        if (!BackgroundHelper.isIgnoringBatteryOptimizations(activity)) {

            val builder = AlertDialog.Builder(activity)
            builder.setTitle(activity.getString(R.string.battery_optimization_dialog_title))
                    .setMessage(activity.getString(R.string.battery_optimization_dialog_details))
                    .setCancelable(true)
                    .setPositiveButton(activity.getString(R.string.battery_optimization_dialog_accept_button_title), null)
            val dialog = builder.create()

            dialog.show()
        }
    }

    fun getNotificationForForegroundService(): android.app.Notification? {
        return ForegroundNotification.getNotification()
    }

    /**
     * Returns a fixed value, so every caller gets the same id for the foreground service
     * notification.
     */
    fun getNotificationRefIdForForegroundService(): Int {
        return 301
    }

    /**
     * This and the three getters below return string resource ids, not text, for the preference
     * titles.
     */
    fun getAutostartPrefTitle(): Int{
        return R.string.pref_autostart
    }

    fun getDataFeedPrefTitle(): Int{
        return R.string.pref_feed_data
    }

    fun getTripAutosendPrefTitle(): Int{
        return R.string.pref_trip_auto_sending
    }

    fun getTripStopPrefTitle(): Int{
        return R.string.trip_stop_threshold
    }
}
