/*
 * Counts unsent trips from the local database off the main thread, hands them to the shared
 * transmission manager and reports each finished transfer to the view. subscribe must run first,
 * storing the view and registering as a listener; unSubscribe drops the view, releases the
 * database helper and unregisters. queryTripCount both counts and caches the list in tripList,
 * which sendAllTrips passes on.
 */
package com.veldevan.aftermarket.mhub

import android.content.Context
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.mhub.connection.ServiceError
import com.veldevan.mhub.connection.TransmissionManager
import com.veldevan.mhub.connection.TransmissionManagerListener
import com.veldevan.mhub.dal.DatabaseHelper
import com.veldevan.mhub.models.Trip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class SmartDrivePresenter : SmartDriveContract.Presenter, TransmissionManagerListener {

    private var view: SmartDriveContract.View? = null
    private var databaseHelper: DatabaseHelper? = null
    private val context: Context = MyApplication.getInstance().applicationContext
    private var transmissionManager: TransmissionManager? = null

    private var tripList: List<Trip>? = null

    override fun subscribe(view: SmartDriveContract.View) {
        this.view = view
        transmissionManager = TransmissionManager.getInstance(context)
        transmissionManager?.addListener(this)
    }

    override fun unSubscribe() {
        view = null
        // Release takes the same lock queryTripCount uses to acquire, so the two never interleave.
        synchronized(this) {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper()
                databaseHelper = null
            }
        }
        transmissionManager?.removeListener(this)
    }

    override fun loadUnsentTrips() {
        // The view is captured before the IO query, so a view cleared mid-query still receives the
        // count.
        GlobalScope.launch(Dispatchers.Main) {
            view?.let {
                val count = async(Dispatchers.IO) {
                    queryTripCount()
                }
                it.onUnsentTripsLoaded(count.await())
            }
        }
    }

    override fun sendAllTrips() {
        GlobalScope.launch(Dispatchers.Main) {
            // With no cached list, queryTripCount runs on the default dispatcher; its count is
            // discarded and only its filling of tripList matters.
            tripList ?: GlobalScope.async {
                queryTripCount()
            }.await()
            transmissionManager?.transferTrips(tripList)
        }
    }

    override fun onTripTransmissionStarted(trip: Trip) {

    }

    /**
     * Success means error is null; this runs once per trip, so one sendAllTrips can yield several
     * view calls.
     */
    override fun onTripTransmissionFinished(trip: Trip, error: ServiceError?) {
        view?.let {
            it.tripTransferFinished(error == null)
        }
    }

    internal fun queryTripCount(): Int {

        // The helper is acquired lazily once and reused until unSubscribe; not after it.
        synchronized(this) {
            // Checking view means a query running after unSubscribe acquires no helper.
            if (databaseHelper == null && view != null) {
                databaseHelper = OpenHelperManager.getHelper(
                    context,
                    DatabaseHelper::class.java
                )
            }
        }

        // tripList is refreshed only for "Soft" or "Virtual"; otherwise any earlier list is kept.
        MyApplication.getInstance().insuredVehicleType?.let {
            if (("Soft" == it || "Virtual" == it)) {
                databaseHelper?.let { helper ->
                    this.tripList = helper.allFinishedAndUnsentTrips
                }
            }
        }

        // With no list ever loaded, for example for another vehicle type, this returns 0.
        return tripList?.size ?: 0
    }
}
