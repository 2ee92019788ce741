/*
 * Mirrors places of interest and their rules between the portal API and the local PN database, in
 * both directions. Outbound, prepareUserPlace turns a centre and radius into a closed polygon, and
 * the two preparePlaceRule overloads build a PlaceRule from a UI selection or from a stored rule.
 * Inbound, createPNLocation, createPNRule and createPNTimeRanges reverse those conversions,
 * including the day-of-week shift. loadUserPlacesAndRules clears the local tables, reloads places,
 * then fetches each vehicle's rules into handleRules, which may load missing places before
 * savePlaceRules writes everything. A shared AtomicInteger per rule batch lets countHandledRule
 * send ACTION_POI_SYNCHRONIZED once every rule of that batch is handled.
 */
package com.veldevan.aftermarket.utils

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.poi.accordion.models.ChildItem
import com.veldevan.aftermarket.app.poi.accordion.models.RuleChildItem
import com.veldevan.aftermarket.app.poi.db.PNDatabase
import com.veldevan.aftermarket.app.poi.db.daos.PNLocationDao
import com.veldevan.aftermarket.app.poi.db.daos.PNRuleDao
import com.veldevan.aftermarket.app.poi.db.daos.PNTimeRangeDao
import com.veldevan.aftermarket.app.poi.db.entities.PNLocation
import com.veldevan.aftermarket.app.poi.db.entities.PNRule
import com.veldevan.aftermarket.app.poi.db.entities.PNTimeRange
import com.veldevan.aftermarket.app.poi.db.relations.PNRuleFullSet
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.poi.Geometry
import com.veldevan.portalapiclient.models.poi.PlaceRule
import com.veldevan.portalapiclient.models.poi.RuleActivation
import com.veldevan.portalapiclient.models.poi.RuleParams
import com.veldevan.portalapiclient.models.poi.UserPlace
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Intent action sent through LocalBroadcastManager by countHandledRule when a batch of rules has
 * been fully handled.
 */
const val ACTION_POI_SYNCHRONIZED = "ACTION_POI_SYNCHRONIZED"

/**
 * Approximates a circular area as a polygon, because the portal geometry is a polygon, not a
 * circle; createPNLocation later turns such a polygon back into a centre and radius.
 */
fun prepareUserPlace(name: String, center: LatLng, radius: Double): UserPlace {
    val place = UserPlace()
    place.name = name
    val geometry = Geometry()
    // Coordinates are a list of rings, each ring a list of points; points here are stored as
    // latitude then longitude, the same order createPNLocation reads them back in.
    geometry.type = "Polygon";
    geometry.coordinates = ArrayList()
    val circlePoints = getCirclePoints(center, radius)
    val list = ArrayList<List<Double>>()
    circlePoints.forEach { point ->
        val cords = ArrayList<Double>()
        cords.add(point.latitude)
        cords.add(point.longitude)
        list.add(cords)
    }

    // Only one ring is added, and createPNLocation reads only coordinates[0].
    geometry.coordinates.add(list)
    place.geometry = geometry
    return place
}

/**
 * Produces 37 points: headings 0, 10, … 350 give 36 points at the given distance in metres, and a
 * final heading-0 point closes the ring.
 */
private fun getCirclePoints(center: LatLng, radius: Double): List<LatLng> {
    val path = ArrayList<LatLng>()
    for (i in 0..350 step 10) {
        path.add(SphericalUtil.computeOffset(center, radius, i.toDouble()))
    }
    // Repeating the heading-0 point makes the first and last points equal, so the ring is closed.
    path.add(SphericalUtil.computeOffset(center, radius, 0.0))
    return path
}

/**
 * Builds a portal rule from what the user picked in the accordion UI: the chosen rule type, a
 * location whose tag holds the place id, and optional time ranges.
 */
fun preparePlaceRule(
    selectedRule: RuleChildItem,
    vehicleId: Int,
    selectedLocation: ChildItem,
    pushRequired: Boolean,
    emailRequired: Boolean,
    cooldownTimeout: Int,
    enabled: Boolean
): PlaceRule {
    val rule = PlaceRule()
    rule.ruleType = PlaceRule.getTypeNameById(selectedRule.rule.ruleEnumId)
    rule.policyVehicleUnitId = vehicleId.toLong()
    rule.isPushRequired = pushRequired
    rule.isEmailRequired = emailRequired
    rule.isEnabled = enabled
    val params = RuleParams()
    // A non-null secondaryLocationId marks a two-place rule (departure to destination within an
    // interval); otherwise the rule watches a single place.
    if (selectedRule.secondaryLocationId != null) {
        params.departurePlaceId = selectedLocation.tag.toLong()
        params.destinationPlaceId = selectedRule.secondaryLocationId
        // Throws if a two-place selection has no time to reach the secondary location.
        params.interval = selectedRule.timeToReachSecondaryLocation!!.toInt()
    } else {
        params.placeId = selectedLocation.tag.toLong()
    }
    val timeRanges = selectedRule.timeRanges

    // With null time ranges no timeProfile is set at all; each range is expanded into one
    // TimeEntry per day it covers.
    if (timeRanges != null) {
        params.timeProfile = RuleParams.TimeProfile()
        val entries = ArrayList<RuleParams.TimeEntry>()
        params.timeProfile.entries = entries
        for (range in timeRanges) {
            for (day in range.days) {
                val entry = RuleParams.TimeEntry()
                // Shifts PN days down by one: PN day 2 becomes portal day 1 and PN day 7 becomes
                // 6, while PN day 1 becomes 0 and is wrapped to 7 below. createPNTimeRanges
                // applies the reverse shift.
                entry.dayOfWeek = day - 1
                if (entry.dayOfWeek == 0) {
                    // PN day 1 maps to the portal's day 7
                    entry.dayOfWeek = 7
                }
                entry.startTime = range.startTime
                entry.endTime = range.endTime
                entries.add(entry)
            }
        }
    }

    // Cooldown is copied unchanged; its unit is whatever the caller passes.
    params.cooldown = cooldownTimeout
    rule.params = params
    return rule
}

/**
 * Builds a portal rule from a rule already stored locally, so an edited rule can be sent back; the
 * rule type comes from the stored ruleId.
 */
fun preparePlaceRule(
    ruleEdited: PNRuleFullSet,
    timeRanges: List<PNTimeRange>,
    vehicleId: Int
): PlaceRule {
    val rule = PlaceRule()
    rule.ruleType = PlaceRule.getTypeNameById(ruleEdited.rule.ruleId.toInt())
    rule.policyVehicleUnitId = vehicleId.toLong()
    rule.isPushRequired = ruleEdited.rule.pushEnabled
    rule.isEmailRequired = ruleEdited.rule.mailEnabled
    rule.isEnabled = ruleEdited.rule.enabled
    val params = RuleParams()
    // Relies on the convention from createPNRule that a single-place rule is stored with secondary
    // equal to primary; any difference means a two-place rule.
    if (ruleEdited.rule.secondaryLocationId != ruleEdited.rule.primaryLocationId) {
        params.departurePlaceId = ruleEdited.rule.primaryLocationId
        params.destinationPlaceId = ruleEdited.rule.secondaryLocationId
        params.interval = ruleEdited.rule.timeToReachSecondaryLocation.toInt()
    } else {
        params.placeId = ruleEdited.rule.primaryLocationId
    }
    // An empty list leaves timeProfile unset, like the null case of the other overload.
    if (timeRanges.size > 0) {
        params.timeProfile = RuleParams.TimeProfile()
        val entries = ArrayList<RuleParams.TimeEntry>()
        params.timeProfile.entries = entries
        for (range in timeRanges) {
            for (day in range.days) {
                val entry = RuleParams.TimeEntry()
                entry.dayOfWeek = day - 1
                if (entry.dayOfWeek == 0) {
                    // PN day 1 maps to the portal's day 7
                    entry.dayOfWeek = 7
                }
                entry.startTime = range.startTime
                entry.endTime = range.endTime
                entries.add(entry)
            }
        }
    }

    params.cooldown = ruleEdited.rule.cooldown
    rule.params = params
    return rule
}

/**
 * Turns a portal polygon into a centre-and-radius location by taking the bounding box of its first
 * ring.
 */
fun createPNLocation(userPlace: UserPlace): PNLocation {
    val location = PNLocation()
    location.id = userPlace.id
    location.name = userPlace.name

    // Throws on an empty ring, since the first point seeds the min and max values.
    val cords = userPlace.geometry.coordinates[0]
    var latitudeMin = cords[0][0]
    var latitudeMax = cords[0][0]
    var longitudeMin = cords[0][1]
    var longitudeMax = cords[0][1]

    for (c in cords) {
        if (c[0] < latitudeMin) {
            latitudeMin = c[0]
        }
        if (c[0] > latitudeMax) {
            latitudeMax = c[0]
        }
        if (c[1] < longitudeMin) {
            longitudeMin = c[1]
        }
        if (c[1] > longitudeMax) {
            longitudeMax = c[1]
        }
    }
    // The centre is the midpoint of the bounding box, not the average of the points; for a ring
    // from prepareUserPlace both give the original centre.
    location.latitude = (latitudeMin + latitudeMax) / 2
    location.longitude = (longitudeMin + longitudeMax) / 2

    // Radius is the north–south half-extent in metres: the distance from the centre to the box's
    // northern edge on the centre's meridian. For a 500 m circle from prepareUserPlace the
    // heading-0 point sets latitudeMax, so this comes back as about 500.
    location.radius = SphericalUtil.computeDistanceBetween(
        LatLng(latitudeMax, location.longitude),
        LatLng(location.latitude, location.longitude)
    )
    return location
}

/**
 * Converts a portal rule into the local row, folding single-place and two-place rules into the
 * same primary/secondary columns.
 */
fun createPNRule(placeRule: PlaceRule): PNRule {
    val rule = PNRule()
    rule.id = placeRule.id
    rule.ruleId = PlaceRule.getTypeIdByName(placeRule.ruleType).toLong()
    rule.vehicleId = placeRule.policyVehicleUnitId.toInt()
    rule.pushEnabled = placeRule.isPushRequired
    rule.mailEnabled = placeRule.isEmailRequired
    rule.enabled = placeRule.isEnabled

    val params = placeRule.params
    // A two-place rule keeps its departure place as primary; a single-place rule has no departure,
    // so placeId is used instead.
    var primaryLocationId = params.departurePlaceId
    if (primaryLocationId == null) {
        primaryLocationId = params.placeId
    }
    rule.primaryLocationId = primaryLocationId
    val secondaryLocationId = params.destinationPlaceId
    // With no destination the secondary id is set equal to the primary; the second
    // preparePlaceRule overload depends on this to recognise a single-place rule.
    rule.secondaryLocationId = secondaryLocationId ?: rule.primaryLocationId
    val interval = params.interval
    // A missing interval is stored as 0.
    rule.timeToReachSecondaryLocation = interval?.toLong() ?: 0

    rule.cooldown = placeRule.params.cooldown
    return rule
}

/**
 * Collapses the portal's one-entry-per-day time profile back into local ranges, each holding every
 * day that shares the same times.
 */
fun createPNTimeRanges(placeRule: PlaceRule): List<PNTimeRange> {
    val timeRanges: MutableList<PNTimeRange> = ArrayList()
    val timeProfile = placeRule.params.timeProfile
    if (timeProfile != null) {
        val entries = timeProfile.entries
        if (entries != null) {
            for (entry in entries) {
                val range = PNTimeRange()
                range.ruleId = placeRule.id
                range.startTime = entry.startTime
                range.endTime = entry.endTime
                // Reverse of the shift in preparePlaceRule: portal day 1 becomes PN day 2, and
                // portal day 7 becomes 8, which is wrapped to PN day 1.
                var day = entry.dayOfWeek + 1
                if (day == 8) {
                    // Portal day 7 maps to PN day 1
                    day = 1
                }
                range.addDay(day)
                // If an existing range is equal by equalsWithTimes, the day is added to that range
                // and the new one is dropped. Example: portal entries for days 1 and 2, both
                // 08:00–10:00, give one range with PN days 2 and 3, provided equalsWithTimes
                // treats their times as equal.
                var added = false
                for (tr in timeRanges) {
                    if (tr.equalsWithTimes(range)) {
                        tr.addDay(day)
                        added = true
                        break
                    }
                }
                if (!added) {
                    timeRanges.add(range)
                }
            }
        }
    }
    return timeRanges
}

/**
 * Rebuilds the local place and rule tables from the portal. Work runs in GlobalScope and returns
 * at once; completion is signalled only by the ACTION_POI_SYNCHRONIZED broadcast.
 */
fun loadUserPlacesAndRules(context: Context) {
    GlobalScope.launch {
        val portalUtil = PortalApiClient.getInstance()
        val locationDao = PNDatabase.getInstance(context).locationDao
        val ruleDao = PNDatabase.getInstance(context).ruleDao
        val timeRangeDao = PNDatabase.getInstance(context).timeRangeDao

        // The tables are cleared before any request is made, so if the place request fails they
        // remain empty.
        locationDao.clear()
        ruleDao.clear()
        timeRangeDao.clear()

        portalUtil.getUserPlaces(object : ServiceCallback<ServiceResponse<Any>> {
            override fun onResult(response: ServiceResponse<Any>?) {
                // A null response throws here; an unsuccessful one, or a result that is not a
                // list, ends the sync without rules being loaded.
                if (response!!.isSuccessful) {
                    val userPlaces = response.result as? List<UserPlace>
                    if (userPlaces != null) {
                        // Save Location (POI)
                        GlobalScope.launch {
                            // Database writes run in a new coroutine rather than in the callback.
                            val pnLocations: MutableList<PNLocation> = ArrayList()
                            for (userPlace in userPlaces) {
                                pnLocations.add(createPNLocation(userPlace))
                            }
                            // All places from the first request are inserted in one call, so
                            // handleRules only has to fetch places that are missing from this
                            // list.
                            locationDao.insert(*pnLocations.toTypedArray())

                            // Save technical rule data
                            val vehicles = PortalApiClient.getInstance().insuredVehiclesList
                            for (vehicle in vehicles) {
                                portalUtil.getPlaceRules(null, vehicle.policyVehicleUnitId.toLong(),
                                    object : ServiceCallback<ServiceResponse<Any>> {
                                        override fun onResult(response: ServiceResponse<Any>?) {
                                            if (response!!.isSuccessful) {
                                                val placeRules =
                                                    response.result as? List<PlaceRule>
                                                if (placeRules != null) {
                                                    // The places list is passed along so handleRules can
                                                    // skip fetching places that are already stored.
                                                    handleRules(
                                                        placeRules, userPlaces,
                                                        locationDao,
                                                        ruleDao,
                                                        timeRangeDao
                                                    )
                                                }
                                            }
                                        }
                                    })
                            }
                        }
                    }
                }
            }
        })
    }
}

/**
 * Saves the rules, loading places that are not known locally from the portal first.
 */
private fun handleRules(
    placeRules: List<PlaceRule>, userPlaces: List<UserPlace>,
    locationDao: PNLocationDao, ruleDao: PNRuleDao, timeRangeDao: PNTimeRangeDao
) {
    // Every branch below ends in exactly one countHandledRule call for the rule, either directly
    // or through savePlaceRules, so the counter reaches totalCount only when the whole batch is
    // done.
    GlobalScope.launch {
        val portalUtil = PortalApiClient.getInstance()

        // Counts the rules of this batch that are handled, saved or not. A rule whose place cannot
        // be loaded is deleted and counted as well.
        val counter = AtomicInteger(0)
        // For an empty list totalCount is 0; the counter starts at 1 on its first increment and no
        // rule ever increments it, so no broadcast is sent for that batch.
        val totalCount = placeRules.size

        for (rule in placeRules) {
            // A positive placeId marks a single-place rule; otherwise the rule is treated as a
            // departure/destination pair.
            if (rule.params.placeId != null && rule.params.placeId > 0) {
                // Check if the place is already known
                if (existPlace(
                        userPlaces,
                        rule.params.placeId!!
                    )
                ) {
                    // The place was already inserted by loadUserPlacesAndRules, so no location is
                    // passed.
                    savePlaceRules(
                        rule, counter, totalCount, portalUtil, timeRangeDao, ruleDao, locationDao,
                    )
                } else {
                    // The place is unknown locally, so it is fetched on its own and stored
                    // together with the rule.
                    portalUtil.getUserPlace(rule.params.placeId!!,
                        object :
                            ServiceCallback<ServiceResponse<Any>> {
                            override fun onResult(response: ServiceResponse<Any>?) {
                                if (response!!.isSuccessful) {
                                    val userPlace = response.result as? UserPlace
                                    if (userPlace != null) {
                                        val pnLocation = createPNLocation(userPlace)
                                        savePlaceRules(
                                            rule,
                                            counter,
                                            totalCount,
                                            portalUtil,
                                            timeRangeDao,
                                            ruleDao,
                                            locationDao,
                                            pnLocation,
                                        )
                                    } else {
                                        // A successful response without a UserPlace counts the
                                        // rule without saving it, and the rule is not deleted on
                                        // the portal.
                                        countHandledRule(counter, totalCount)
                                    }
                                } else {
                                    // Place could not be loaded, drop the rule
                                    countHandledRule(counter, totalCount)
                                    // The deletion result is ignored, and the rule has already
                                    // been counted.
                                    portalUtil.deletePlaceRule(rule.id,
                                        object : ServiceCallback<ServiceResponse<Void>?> {
                                            override fun onResult(response: ServiceResponse<Void>?) {
                                                // Nothing to do
                                            }
                                        })
                                }
                            }
                        })
                }
            } else {
                // Up to two additional requests for the places
                val departurePlaceId =
                    rule.params.departurePlaceId
                val destinationPlaceId =
                    rule.params.destinationPlaceId
                // Computed before any request, so the callbacks below can use it without checking
                // the destination again.
                val isSecondLocationNeeded = destinationPlaceId != null
                        && destinationPlaceId > 0 && !existPlace(userPlaces, destinationPlaceId)
                // The departure place is fetched first; if the destination is also missing it is
                // fetched inside that callback, so both locations are saved together with the
                // rule.
                if (departurePlaceId != null
                    && departurePlaceId > 0 && !existPlace(userPlaces, departurePlaceId)
                ) {
                    portalUtil.getUserPlace(departurePlaceId,
                        object : ServiceCallback<ServiceResponse<Any>> {
                            override fun onResult(response: ServiceResponse<Any>?) {
                                if (response!!.isSuccessful) {
                                    val userPlace = response.result as? UserPlace
                                    if (userPlace != null) {
                                        val pnLocation = createPNLocation(userPlace)
                                        // Both places were missing, so the second request is
                                        // chained here.
                                        if (isSecondLocationNeeded) {
                                            // Load the second location and then save to DB
                                            portalUtil.getUserPlace(destinationPlaceId,
                                                object :
                                                    ServiceCallback<ServiceResponse<Any>> {
                                                    override fun onResult(response: ServiceResponse<Any>?) {
                                                        if (response!!.isSuccessful) {
                                                            val userPlace2 =
                                                                response.result as? UserPlace
                                                            if (userPlace2 != null) {
                                                                val pnLocation2 =
                                                                    createPNLocation(
                                                                        userPlace2
                                                                    )
                                                                // Passes both fetched locations, departure first.
                                                                savePlaceRules(
                                                                    rule,
                                                                    counter,
                                                                    totalCount,
                                                                    portalUtil,
                                                                    timeRangeDao,
                                                                    ruleDao,
                                                                    locationDao,
                                                                    pnLocation,
                                                                    pnLocation2
                                                                )
                                                            } else {
                                                                countHandledRule(counter, totalCount)
                                                            }
                                                        } else {
                                                            // Place could not be loaded, drop the rule
                                                            countHandledRule(counter, totalCount)
                                                            portalUtil.deletePlaceRule(
                                                                rule.id,
                                                                object :
                                                                    ServiceCallback<ServiceResponse<Void>?> {
                                                                    override fun onResult(response: ServiceResponse<Void>?) {
                                                                        // Nothing to do
                                                                    }
                                                                })
                                                        }
                                                    }
                                                })
                                        } else {
                                            // Only the departure place was missing; the
                                            // destination is already stored.
                                            savePlaceRules(
                                                rule,
                                                counter,
                                                totalCount,
                                                portalUtil,
                                                timeRangeDao,
                                                ruleDao,
                                                locationDao,
                                                pnLocation,
                                            )
                                        }
                                    } else {
                                        countHandledRule(counter, totalCount)
                                    }
                                } else {
                                    // Place could not be loaded, drop the rule
                                    countHandledRule(counter, totalCount)
                                    portalUtil.deletePlaceRule(rule.id,
                                        object : ServiceCallback<ServiceResponse<Void>?> {
                                            override fun onResult(response: ServiceResponse<Void>?) {
                                                // Nothing to do
                                            }
                                        })
                                }
                            }
                        })
                } else if (isSecondLocationNeeded) {
                    // Only second location needed
                    portalUtil.getUserPlace(destinationPlaceId,
                        object : ServiceCallback<ServiceResponse<Any>> {
                            // Handles the case where the departure place is known or absent and
                            // only the destination must be fetched.
                            override fun onResult(response: ServiceResponse<Any>?) {
                                if (response!!.isSuccessful) {
                                    val userPlace2 = response.result as? UserPlace
                                    if (userPlace2 != null) {
                                        val pnLocation2 = createPNLocation(userPlace2)
                                        savePlaceRules(
                                            rule,
                                            counter,
                                            totalCount,
                                            portalUtil,
                                            timeRangeDao,
                                            ruleDao,
                                            locationDao,
                                            pnLocation2,
                                        )
                                    } else {
                                        countHandledRule(counter, totalCount)
                                    }
                                } else {
                                    // Place could not be loaded, drop the rule
                                    countHandledRule(counter, totalCount)
                                    portalUtil.deletePlaceRule(rule.id,
                                        object : ServiceCallback<ServiceResponse<Void>?> {
                                            override fun onResult(response: ServiceResponse<Void>?) {
                                                // Nothing to do
                                            }
                                        })
                                }
                            }
                        })
                } else {
                    // No place needs fetching, so the rule is saved right away with no extra
                    // locations.
                    savePlaceRules(
                        rule, counter, totalCount, portalUtil, timeRangeDao, ruleDao, locationDao
                    )
                }
            }
        }
    }
}

/**
 * Writes any fetched locations (zero, one or two), the rule and its time ranges, then asks the
 * portal to activate the rule and counts it as handled.
 */
private fun savePlaceRules(
    rule: PlaceRule,
    counter: AtomicInteger,
    totalCount: Int,
    portalUtil: PortalApiClient,
    timeRangeDao: PNTimeRangeDao,
    ruleDao: PNRuleDao,
    locationDao: PNLocationDao,
    vararg pnLocation: PNLocation
) {
    GlobalScope.launch {
        val timeRanges = createPNTimeRanges(rule)
        // Copies the ranges into a mutable list before they are turned into an array for the
        // vararg insert.
        val localTimeRanges: MutableList<PNTimeRange> = ArrayList()
        for (timeRange in timeRanges) {
            localTimeRanges.add(timeRange)
        }

        // With no locations passed this inserts an empty array.
        locationDao.insert(*pnLocation)
        ruleDao.insert(createPNRule(rule))
        timeRangeDao.insert(*localTimeRanges.toTypedArray())

        // The activation result is ignored; the rule is counted whether or not activation
        // succeeds.
        portalUtil.activatePlaceRule(rule.id, object : ServiceCallback<ServiceResponse<RuleActivation>?> {
            override fun onResult(response: ServiceResponse<RuleActivation>?) {
                // Nothing to do
            }
        })

        // Notify once every rule of this batch has been handled
        countHandledRule(counter, totalCount)
    }
}

/**
 * Counts one handled rule of a batch and notifies once all rules of the batch are counted.
 */
private fun countHandledRule(counter: AtomicInteger, totalCount: Int) {
    // incrementAndGet is atomic, so callbacks finishing at the same time each see a different
    // value and exactly one of them sees totalCount. Example: with totalCount 3 the third call,
    // from any thread, sends the broadcast.
    val localCounter = counter.incrementAndGet()
    // The broadcast is sent once, when the count of handled rules in this batch reaches
    // totalCount.
    if (localCounter == totalCount) {
        // Uses the application context, because no caller context reaches this point.
        val application = MyApplication.getInstance()
        LocalBroadcastManager.getInstance(application.applicationContext)
            .sendBroadcast(Intent(ACTION_POI_SYNCHRONIZED))
    }
}

/**
 * Linear search by id; true only if a place with exactly this id is in the list loaded by
 * loadUserPlacesAndRules.
 */
private fun existPlace(userPlaces: List<UserPlace>, placeId: Long): Boolean {
    for (up in userPlaces) {
        if (up.id == placeId) {
            return true
        }
    }
    return false
}
