/*
 * Loads a location for each locally stored insured vehicle and hands the combined list to the
 * subscribed view. loadItemLocations fires one last-known-position request per vehicle. Each
 * callback fills its own slot of a shared array and counts down unfinishedRequestsCount. When the
 * count reaches zero, checkIfAllLocationsReceived adds paired-beacon positions for cars the server
 * gave none for, plus other paired beacons as assets, then clears the loading flag. unSubscribe
 * drops the view, so results that arrive later are not delivered.
 */
package com.veldevan.aftermarket.app.location

import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.dal.InsuredVehicleTable
import com.veldevan.ibeacons.SCPBeaconManager
import com.veldevan.ibeacons.model.ScpBeacon
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.InsuredVehicle
import com.veldevan.portalapiclient.models.UnitLocation
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

class LocationPresenter : LocationScreenContract.Presenter {
    private var view: LocationScreenContract.View? = null
    /**
     * Number of requests still awaited from the latest loadItemLocations call; the merge runs only
     * when checkIfAllLocationsReceived brings it to zero.
     */
    private var unfinishedRequestsCount = 0
    private val beaconManager: SCPBeaconManager by lazy {
        SCPBeaconManager.getInstance(MyApplication.getInstance())
    }

    override fun subscribe(view: LocationScreenContract.View) {
        this.view = view
    }

    override fun unSubscribe() {
        view = null
    }

    override fun loadItemLocations() {
       view?.onLoadingStatusChange(true)
        val insuredVehicleTable = InsuredVehicleTable(MyApplication.getInstance())
        val vehicles = insuredVehicleTable.all
        insuredVehicleTable.dispose()
        unfinishedRequestsCount = vehicles.size
        // One slot per vehicle, indexed like vehicles, so results keep vehicle order whatever
        // order the callbacks arrive in; a slot stays null when its response fails.
        val locationsList = Array(vehicles.size) { null as LocationItem? }
        if (vehicles.isEmpty()) {
            // With no vehicles no callback would ever run, so the count is set to 1 and the merge
            // is called directly; its decrement reaches zero and the view still gets the
            // beacon-based items, or an empty list.
            unfinishedRequestsCount = 1
            checkIfAllLocationsReceived(locationsList, vehicles)
        }
        for (i in vehicles.indices) {
            PortalApiClient.getInstance().getVehicleLastKnownPosition(vehicles[i].policyVehicleUnitId, object : ServiceCallback<ServiceResponse<UnitLocation>> {
                override fun onResult(response: ServiceResponse<UnitLocation>) {
                    // A failed or empty response leaves the slot null but still counts down below,
                    // so one error does not stall the merge.
                    if (response.isSuccessful && response.result != null) {
                        locationsList[i] = LocationItem(vehicles[i].policyVehicleUnitId.toString(),
                                vehicles[i].fullFriendlyName,
                                if (vehicles[i].userHasAllPermissionsGranted()) LocationItem.Type.MY_CAR else LocationItem.Type.SHARED_CAR,
                                response.result!!.location ?: "",
                                response.result!!.formattedTimestamp(),
                                response.result!!.position)
                    }
                    checkIfAllLocationsReceived(locationsList, vehicles)
                }
            })
        }
    }

    /**
     * Runs once per finished request; only the call that brings the count to zero, with a view
     * attached and not closing, builds and delivers the list.
     */
    private fun checkIfAllLocationsReceived(locationsList: Array<LocationItem?>, vehicles: Array<InsuredVehicle>) {
        unfinishedRequestsCount--
        if (unfinishedRequestsCount == 0 && view != null && !view!!.isClosing()) {
            val items = locationsList.filterNotNull().toMutableList()

            //check cars without location
            val carsWithoutLocation = vehicles.filterNot { vehicle -> items.any { it.id == vehicle.policyVehicleUnitId.toString() } }

            //get last known positions for paired cars that not returned by server
            val pairedCars = beaconManager.pairedBeacons ?: listOf<ScpBeacon>().toMutableList()
            // A paired car beacon fills in only for a vehicle that has no server item, matching
            // subscriptionId to policyVehicleUnitId. It also needs non-zero coordinates, an
            // address and an update time. The millisecond time is read in UTC and printed in the
            // medium date-time style, and the position array holds longitude first.
            val pairedCarsWithLocation = pairedCars.filter { beacon -> beacon.paired &&
                    beacon.isMyCar && carsWithoutLocation.any { it.policyVehicleUnitId == beacon.subscriptionId } &&
                    beacon.latitude != 0.0 && beacon.longitude != 0.0 &&
                    beacon.lastAddress != null && beacon.timeAddressUpdated != 0L}
                    .map { beacon ->
                        LocationItem(beacon.subscriptionId.toString(), beacon.name, LocationItem.Type.MY_CAR,
                                beacon.lastAddress, DateTime(beacon.timeAddressUpdated, DateTimeZone.UTC).toString(DateTimeFormat.mediumDateTime()),
                                doubleArrayOf(beacon.longitude, beacon.latitude)) }
            items.addAll(pairedCarsWithLocation)

            //assets
            val assets = beaconManager.pairedBeacons ?: arrayListOf<ScpBeacon>()
            // Every other paired beacon with the same complete location becomes an asset, keyed as
            // majorId_minorId, for example 12_7.
            val assetsWithLocation = assets.filter { beacon -> beacon.paired && !beacon.isMyCar && beacon.latitude != 0.0 && beacon.longitude != 0.0 && beacon.lastAddress != null && beacon.timeAddressUpdated != 0L }
                    .map { beacon ->
                        LocationItem("${beacon.majorId}_${beacon.minorId}", beacon.name, LocationItem.Type.ASSET,
                                beacon.lastAddress, DateTime(beacon.timeAddressUpdated, DateTimeZone.UTC).toString(DateTimeFormat.mediumDateTime()),
                                doubleArrayOf(beacon.longitude, beacon.latitude)) }
            items.addAll(assetsWithLocation)


            view?.onLoadingStatusChange(false)
            view?.onLocationItemsLoaded(ArrayList(items))
        }
    }
}
