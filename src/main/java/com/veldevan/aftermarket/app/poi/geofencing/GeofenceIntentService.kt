/*
 * Receives geofence transition intents from Play services and reports each one through
 * SmartDriveHelper. For every triggering geofence it decodes the centre and radius from the
 * request id with RequestId, estimates where the device's path crossed that circle, and sends an
 * enter or exit event with both that point and the actual triggering location. RequestId is the id
 * format PoiManager writes when registering geofences, so both sides must keep the same field
 * order and separator. An event that reports an error sends nothing.
 */
package com.veldevan.aftermarket.app.poi.geofencing

import android.app.IntentService
import android.content.Intent
import android.location.Location
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.utils.SmartDriveHelper
import kotlin.math.cos
import kotlin.math.sin

class GeofenceIntentService : IntentService("GeofenceIntentService") {
    override fun onHandleIntent(intent: Intent?) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)

        if(!geofencingEvent.hasError()) {
            val geofenceTransition = geofencingEvent.geofenceTransition
            // The value sent as userId is the insured vehicle id, read once per event and shared
            // by all triggering geofences.
            val userId = MyApplication.getInstance().getInsuredVehicleId().toString()
            val eventLocation = geofencingEvent.triggeringLocation
            for(triggeringGeofence in geofencingEvent.triggeringGeofences) {
                var location = getStartLocation(triggeringGeofence, geofenceTransition, eventLocation)
                when(geofenceTransition) {
                    Geofence.GEOFENCE_TRANSITION_ENTER -> SmartDriveHelper.sendDidEnterEvent(this, userId,
                            location.latitude, location.longitude, eventLocation.latitude, eventLocation.longitude)
                    Geofence.GEOFENCE_TRANSITION_EXIT -> SmartDriveHelper.sendDidExitEvent(this, userId,
                            location.latitude, location.longitude, eventLocation.latitude, eventLocation.longitude)
                }
            }
        }


    }

    private fun getStartLocation(geofence: Geofence?, geofenceTransition: Int, eventLocation: Location): Location {
        // Working copy that is walked back; the event location itself stays unchanged because its
        // coordinates are also sent.
        val fullLocation = Location(eventLocation)
        val requestId = RequestId(geofence!!.requestId)
        // Copy of the event location with only latitude and longitude replaced by the geofence
        // centre, the only fields bearingTo and distanceTo use.
        val geofenceLocation = Location(eventLocation)
        geofenceLocation.latitude = requestId.latitude
        geofenceLocation.longitude = requestId.longitude
        val radius = requestId.radius
        // Without a positive radius there is no boundary to search for, so the unmoved copy is
        // returned.
        if (radius <= 0) {
            return fullLocation
        }
        var bearing = eventLocation.bearing
        // A bearing of exactly 0 is taken as unknown: for ENTER the direction then points from the
        // device to the centre, for EXIT from the centre out to the device, so stepping against it
        // crosses back over the boundary in both cases.
        if (bearing == 0f) {
            bearing = when (geofenceTransition) {
                Geofence.GEOFENCE_TRANSITION_ENTER -> eventLocation.bearingTo(geofenceLocation)
                Geofence.GEOFENCE_TRANSITION_EXIT -> geofenceLocation.bearingTo(eventLocation)
                else -> 0f
            }
        }
        val latRadian = Math.toRadians(eventLocation.latitude)
        val bearingRadian = Math.toRadians(bearing.toDouble())
        // Metres per degree of latitude and longitude at the event latitude, used to turn each 20
        // m step into degrees; at the equator they are about 110574.27 and 111319.46, so a step
        // due north changes latitude by about 0.000181 degrees.
        val latDegreeLen = 111132.92 - 559.82 * cos(2 * latRadian) + 1.175 * cos(4 * latRadian) - 0.0023 * cos(6 * latRadian)
        val lonDegreeLen = 111412.84 * cos(latRadian) - 93.5 * cos(3 * latRadian) + 0.118 * cos(5 * latRadian)
        // Step back 20 m at a time along the bearing until the geofence boundary is crossed
        // For EXIT, once the distance to the centre stops shrinking the line can no longer reach
        // the radius, so the unmoved event location is returned instead.
        var completed = false
        var previousDistance = fullLocation.distanceTo(geofenceLocation)
        while (!completed) {
            // Subtracting moves against the bearing, back toward where the device came from.
            fullLocation.latitude -= 20.0 * cos(bearingRadian) / latDegreeLen
            fullLocation.longitude -= 20.0 * sin(bearingRadian) / lonDegreeLen
            val distance = fullLocation.distanceTo(geofenceLocation)
            when (geofenceTransition) {
                // ENTER stops at the first point outside the circle, EXIT at the first point
                // inside it, so the result lies at most one 20 m step past the boundary.
                Geofence.GEOFENCE_TRANSITION_ENTER -> completed = distance >  radius
                Geofence.GEOFENCE_TRANSITION_EXIT -> completed = distance < radius
            }
            if (!completed && geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT && distance >= previousDistance) {
                return Location(eventLocation)
            }
            previousDistance = distance
        }
        return fullLocation
    }


    /**
     * Geofence request id as a value: rule id, centre latitude, centre longitude and radius joined
     * by "==", for example "42==52.1==4.3==150.0".
     */
    class RequestId {
        private val SEPARATOR = "=="
        var ruleId: Long = 0
        var latitude: Double = 0.0
        var longitude: Double = 0.0
        var radius: Double = 0.0

        constructor()

        constructor(ruleId: Long, latitude: Double, longitude: Double, radius: Double) {
            this.ruleId = ruleId
            this.latitude = latitude
            this.longitude = longitude
            this.radius = radius
        }

        /**
         * Reads the four fields in that order; fewer parts make the indexing throw, and a
         * malformed number makes parseLong or parseDouble throw NumberFormatException.
         */
        constructor(id: String) {
            val data = id.split(SEPARATOR)
            if (data != null) {
                ruleId = java.lang.Long.parseLong(data[0])
                latitude = java.lang.Double.parseDouble(data[1])
                longitude = java.lang.Double.parseDouble(data[2])
                radius = java.lang.Double.parseDouble(data[3])
            }
        }

        override fun toString(): String {
            // Doubles use Kotlin's default formatting, so 150.0 becomes "150.0" and parses back
            // unchanged; PoiManager relies on rebuilding the identical string when it removes a
            // geofence.
            return ruleId.toString() + SEPARATOR + latitude + SEPARATOR + longitude + SEPARATOR + radius
        }


    }
}
