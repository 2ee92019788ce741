/*
 * Singleton that owns the Play services location client and turns a map of rule sets into
 * registered geofences. GeofencingService fills the map through clearPlaceRules and addPlaceRule;
 * invalidate then registers geofences for rules active now, removes them for the rest, and sets
 * one alarm that broadcasts ACTION_INVALIDATE_GEOFENCING to GeofencingReceiver at the next rule
 * start or end time. Work needs a connected client, so onConnected calls invalidate to catch up on
 * rules added earlier. Transitions are delivered to GeofenceIntentService, which decodes the same
 * request id format.
 */
package com.veldevan.aftermarket.app.poi.geofencing

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.poi.db.relations.PNRuleFullSet
import kotlin.math.min

object PoiManager : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private val geofencingApi = LocationServices.GeofencingApi
    /**
     * Keyed by PNRuleFullSet equality in insertion order; the value becomes true when addGeofences
     * succeeds and false when removal succeeds or the rule is added again. Callbacks only update
     * keys still present, so results arriving after clearPlaceRules leave the map empty.
     */
    private val placeRules = LinkedHashMap<PNRuleFullSet, Boolean>()

    private val alarmManager: AlarmManager
    private val invalidatePendingIntent: PendingIntent
    private val googleApiClient : GoogleApiClient
    private val geofencePendingIntent: PendingIntent

    /**
     * Runs on first access to PoiManager and starts connecting at once; until onConnected,
     * invalidate does nothing.
     */
    init {
        val context = MyApplication.getInstance()
        alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Stored once, so scheduling and cancelling use this same PendingIntent and at most one
        // invalidation alarm is pending.
        invalidatePendingIntent = PendingIntent.getBroadcast(context,0, Intent(context, GeofencingReceiver::class.java).apply {
            action = ACTION_INVALIDATE_GEOFENCING
        }, PendingIntent.FLAG_UPDATE_CURRENT)
        googleApiClient = GoogleApiClient.Builder(context)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()
        googleApiClient.connect()

        geofencePendingIntent = PendingIntent.getService(
                context, 0,
                Intent(context, GeofenceIntentService::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    override fun onConnected(bundle: Bundle?) {
        invalidate()
    }

    override fun onConnectionSuspended(i: Int) {}

    override fun onConnectionFailed(connectionResult: ConnectionResult) {}

    fun addPlaceRule(placeRule: PNRuleFullSet) {
        // Only records the rule as unregistered; nothing reaches Play services until invalidate.
        placeRules[placeRule] = false
    }

    /**
     * Removal requests go out only while connected; the map is emptied in either case.
     */
    fun clearPlaceRules() {
        if (googleApiClient.isConnected) {
            for (placeRuleEntry in placeRules.entries) {
                deactivateRule(placeRuleEntry.key)
            }
        }
        placeRules.clear()
    }

    private fun activateRule(placeRule: PNRuleFullSet) {
        // The id encodes rule id, centre and radius, so deactivateRule can rebuild the exact
        // string; expiration -1 means the geofence never expires.
        val primaryGeofence = Geofence.Builder().setRequestId(getRequestId(placeRule.rule.ruleId, placeRule.primaryLocation.latitude, placeRule.primaryLocation.longitude, placeRule.primaryLocation.radius))
                .setCircularRegion(placeRule.primaryLocation.latitude, placeRule.primaryLocation.longitude, placeRule.primaryLocation.radius.toFloat())
                .setTransitionTypes(GeofencingRequest.INITIAL_TRIGGER_ENTER or GeofencingRequest.INITIAL_TRIGGER_EXIT).setExpirationDuration(-1L).build()
        // The initial trigger makes Play services report enter or exit right after registration
        // when the device is already inside or outside.
        val geofenceRequestBuilder = GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER or GeofencingRequest.INITIAL_TRIGGER_EXIT).addGeofence(primaryGeofence)
        // A second geofence is added only when the secondary location is a different record,
        // compared by id.
        if (placeRule.secondaryLocation.id != placeRule.primaryLocation.id) {
            val secondaryGeofence = Geofence.Builder().setRequestId(getRequestId(placeRule.rule.ruleId, placeRule.secondaryLocation.latitude, placeRule.secondaryLocation.longitude, placeRule.secondaryLocation.radius)).setCircularRegion(placeRule.secondaryLocation.latitude, placeRule.secondaryLocation.longitude, placeRule.secondaryLocation.radius.toFloat()).setTransitionTypes(GeofencingRequest.INITIAL_TRIGGER_ENTER or GeofencingRequest.INITIAL_TRIGGER_EXIT).setExpirationDuration(-1L).build()
            geofenceRequestBuilder.addGeofence(secondaryGeofence)
        }
        // Without fine location permission nothing is registered and the rule's flag stays false.
        if (ActivityCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            geofencingApi.addGeofences(googleApiClient, geofenceRequestBuilder.build(), geofencePendingIntent).setResultCallback { status: Status ->
                if (status.isSuccess) {
                    if (placeRules.containsKey(placeRule)) {
                        placeRules[placeRule] = true
                    }
                }
            }
        }
    }

    private fun getRequestId(ruleId: Long, latitude: Double, longitude: Double, radius: Double) : String {
        return GeofenceIntentService.RequestId(ruleId, latitude, longitude, radius).toString()
    }

    private fun deactivateRule(placeRule: PNRuleFullSet) {
        val requestIds = arrayListOf<String>().apply {
            add(getRequestId(placeRule.rule.ruleId, placeRule.primaryLocation.latitude, placeRule.primaryLocation.longitude, placeRule.primaryLocation.radius))
            if (placeRule.secondaryLocation.id != placeRule.primaryLocation.id) {
                add(getRequestId(placeRule.rule.ruleId, placeRule.secondaryLocation.latitude, placeRule.secondaryLocation.longitude, placeRule.secondaryLocation.radius))
            }
        }
        geofencingApi.removeGeofences(googleApiClient, requestIds).setResultCallback { status: Status ->
            if (status.isSuccess) {
                if (placeRules.containsKey(placeRule)) {
                    placeRules[placeRule] = false
                }
            }
        }
    }

    /**
     * When the client is not connected the call returns without rescheduling, and onConnected runs
     * it again. Active rules are re-registered on every call, whatever their flag.
     */
    fun invalidate(){
        cancelInvalidateEvent()
        if(googleApiClient.isConnected){
            for (placeRuleEntry in placeRules.entries) {
                if (placeRuleEntry.key.isActiveNow) {
                    activateRule(placeRuleEntry.key)
                }
                else{
                    deactivateRule(placeRuleEntry.key)
                }
            }
            scheduleInvalidateEvent()
        }
    }

    private fun scheduleInvalidateEvent() {
        var earliestTime: Long = 0
        for (placeRuleEntry in placeRules.entries.iterator()) {
            // Every rule with time ranges counts (-1 means none), and 0 means no time found yet.
            // E.g. times 900000 and 1000000 give an alarm at 905000.
            val invalidateTime = min(placeRuleEntry.key.nextStartTime, placeRuleEntry.key.nextEndTime)
            // Through min, a value of 0 or below from either time leaves that rule out.
            if (invalidateTime > 0 && (earliestTime == 0L || invalidateTime < earliestTime)) {
                earliestTime = invalidateTime
            }
        }

        // With no rule no alarm is set.
        if (earliestTime > 0) {
            //Fire slightly after the earliest rule start/end time
            earliestTime += 5000
            // From M the alarm also fires in Doze idle mode; from KitKat setExact is used because
            // set may be delayed. RTC_WAKEUP reads times as wall-clock epoch milliseconds and
            // wakes the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    earliestTime,
                    invalidatePendingIntent
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, earliestTime, invalidatePendingIntent)
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, earliestTime, invalidatePendingIntent)
            }
        }
    }

    private fun cancelInvalidateEvent() {
        alarmManager.cancel(invalidatePendingIntent)
    }

    /**
     * Action set on the alarm intent built in init.
     */
    const val ACTION_INVALIDATE_GEOFENCING = "com.veldevan.surabraJac.ACTION_INVALIDATE_GEOFENCING"
}
