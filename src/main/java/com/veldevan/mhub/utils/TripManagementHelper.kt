/*
 * Keeps the trip screen's live data (distance so far, elapsed trip time and total trip count) up
 * to date, and cleans up locally stored trips against the portal's record of sent trips. Local
 * broadcasts drive the live data: trip start begins a one-second timer that recomputes the
 * duration, and trip end resets distance and duration and refreshes the count. startHelper must
 * run before any of these updates arrive, and stopHelper undoes it. checkProcessingTrips scans
 * each vehicle's unsent trips on a background coroutine and asks the portal about each start-day
 * group.
 */
package com.veldevan.mhub.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.veldevan.mhub.app.SCPSmartDriveManager
import com.veldevan.mhub.dal.DatabaseHelper
import com.veldevan.mhub.enums.EventStatus
import com.veldevan.mhub.interaction.CCHelper
import com.veldevan.mhub.interaction.api.EntityList
import com.veldevan.mhub.interaction.api.PortalTrip
import com.veldevan.mhub.interaction.api.ServiceCallback
import com.veldevan.mhub.interaction.api.ServiceResponse
import com.veldevan.mhub.models.Trip
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.Period
import timber.log.Timber

/**
 * Only one instance exists, built from the first context passed to getInstance; contexts passed
 * later are ignored.
 */
class TripManagementHelper private constructor(private var appContext: Context) {
  private var ccHelper: CCHelper = SCPSmartDriveManager.getInstance(appContext).ccHelper
  /**
   * Both receivers and the timer post to this handler, so duration updates run on the thread that
   * created the helper.
   */
  private val handler: Handler = Handler()
  var tripDistance: MutableLiveData<Float> = MutableLiveData()
  var tripDuration: MutableLiveData<Period> = MutableLiveData()
  var tripCount: MutableLiveData<Int> = MutableLiveData()

  init {
    tripDistance.value = 0.0F
    tripDuration.value = Period(0, 0, 0, 0)
    // The count starts at the number of stored trips, so observers have a value before any trip
    // ends.
    tripCount.value = SCPSmartDriveManager.getInstance(appContext).allTrips.size
  }

  private val distanceUpdateBroadcast = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // A broadcast without the distance extra sets the distance to 0.
      val distance = intent.getFloatExtra("com.veldevan.android.DISTANCE_INTENT_KEY", 0.0F)
      tripDistance.value = distance
    }
  }

  private val eventReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (context != null && intent != null) {
        when (intent.action) {
          "com.Scope.android.ACTION_TRIP_STARTED" -> {
            // The first duration update comes one second after the start broadcast, and the task
            // then reschedules itself.
            handler.postDelayed(tripTimerTask, 1000)
          }
          "com.Scope.android.ACTION_TRIP_ENDED" -> {
            tripDistance.value = 0.0F
            handler.removeCallbacks(tripTimerTask)
            // The start and end times are both taken at this moment, so the duration drops to
            // about zero.
            tripDuration.value = Period(DateTime(), DateTime())
            refreshTripCount()
          }
        }
      }
    }
  }

  private val tripTimerTask = object : Runnable {
    override fun run() {
      val tripStartTime = SCPSmartDriveManager.getInstance(appContext).tripStartTime
      // When there is no start time the task does not repost itself, so the timer stops without
      // needing removeCallbacks.
      if (tripStartTime != null) {
        val currentTime = DateTime()
        val tripPeriod = Period(tripStartTime, currentTime)
        tripDuration.value = tripPeriod
        handler.postDelayed(this, 1000)
      }
    }
  }

  fun startHelper() {
    // Receivers registered with LocalBroadcastManager only see broadcasts sent through the same
    // manager inside this app.
    LocalBroadcastManager.getInstance(appContext).registerReceiver(distanceUpdateBroadcast, IntentFilter("com.veldevan.android.ACTION_UPDATE_DISTANCE"))

    val eventReceiverFilters = IntentFilter()
    eventReceiverFilters.addAction("com.Scope.android.ACTION_TRIP_STARTED")
    eventReceiverFilters.addAction("com.Scope.android.ACTION_TRIP_ENDED")
    LocalBroadcastManager.getInstance(appContext).registerReceiver(eventReceiver, eventReceiverFilters)
  }

  fun stopHelper() {
    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(distanceUpdateBroadcast)
    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(eventReceiver)
  }

  // Groups delivered or failed trips of each vehicle by start day and checks each group against the trips already sent
  fun checkProcessingTrips() {
    runBlocking {
      GlobalScope.launch(Dispatchers.Default) {
        val databaseHelper = OpenHelperManager.getHelper(appContext, DatabaseHelper::class.java)
        val vehicles = databaseHelper.vehicleList
        // Starts at 1 for the scan itself and grows by one for each portal request, so the helper
        // is released only after the scan and every callback have finished.
        val requests = AtomicInteger(1)
        for (serialNumber in vehicles) {
          val trips = SCPSmartDriveManager.getInstance(appContext).getAllUnsentTripsWithSerialNumber(serialNumber)
          var currentDay = 0
          var localTrips = ArrayList<Trip>()
          for (trip in trips) {
            // When checkTripStatus reports true, the trip is written back before it is grouped.
            if (trip.checkTripStatus()) {
              databaseHelper.updateTrip(trip)
            }
            // Day of year is never 0, so 0 marks that no trip has been seen yet for this vehicle.
            if (currentDay == 0) currentDay = trip.startTime.dayOfYear
            val index = trips.indexOf(trip)
            // A group is closed when the day changes or the list ends. For trips A and B on day 10
            // and C and D on day 11, C closes [A, B], and D, the last trip, joins [C, D] before
            // that group is sent.
            if (trip.startTime.dayOfYear != currentDay || index == trips.size - 1) {
              if (index == trips.size - 1 && (trip.status == EventStatus.DELIVERED || trip.status == EventStatus.FAILED_TO_SEND)) {
                localTrips.add(trip)
              }
              if (localTrips.isNotEmpty()) {
                requests.incrementAndGet()
                // The callback gets its own list, which it shrinks as matches are deleted, while
                // the scan goes on with a new localTrips.
                val mTrips = localTrips.clone() as ArrayList<Trip>

                GlobalScope.launch(Dispatchers.Main) {
                  // The portal is queried with the start time of the group's first trip, which
                  // stands for the whole day.
                  ccHelper.getSentTrips(serialNumber, mTrips[0].startTime, object : ServiceCallback<ServiceResponse<EntityList<PortalTrip>>?> {
                    override fun onResult(response: ServiceResponse<EntityList<PortalTrip>>?) {
                      // requests counts calls whose callback has not finished, plus the scan
                      // itself. The last one to finish refreshes the count and releases the helper.
                      if (response!!.isSuccessful) {
                        val result = response.result as EntityList<PortalTrip>
                        val tripsSent = if (result.dataList == null) {
                          ArrayList()
                        } else {
                          ArrayList(result.dataList)
                        }

                        if (tripsSent.isNotEmpty()) {
                          for (tripSent in tripsSent) {
                            for (localTrip in mTrips) {
                              if (localTrip.overlapsWithTimeRange(tripSent.startLocalTimestamp, tripSent.endLocalTimestamp)) {
                                databaseHelper.deleteTrip(localTrip)
                                // The break right after removing from mTrips ends iteration over
                                // the list that was just modified. Each local trip checked before
                                // the match has already been through checkLastUpdateState.
                                mTrips.remove(localTrip)
                                Timber.i("Trip should be deleted")
                                break
                              } else {
                                checkLastUpdateState(localTrip, databaseHelper)
                              }
                            }
                          }
                        } else {
                          for (localTrip in mTrips) {
                            checkLastUpdateState(localTrip, databaseHelper)
                          }
                        }
                      }
                      if (requests.decrementAndGet() == 0) {
                        refreshTripCount()
                        OpenHelperManager.releaseHelper()
                      }
                    }
                  })
                }
              }
              localTrips = ArrayList()
              currentDay = trip.startTime.dayOfYear
            }
            if (trip.status == EventStatus.DELIVERED || trip.status == EventStatus.FAILED_TO_SEND) {
              localTrips.add(trip)
            }
          }
        }
        // With two requests the counter reaches 3. The scan's decrement leaves 2 and each callback
        // takes one off, so only the last of the three reaches 0.
        if (requests.decrementAndGet() == 0) {
          // The scan runs on Dispatchers.Default, but LiveData values must be set on the main
          // thread.
          GlobalScope.launch(Dispatchers.Main) { refreshTripCount() }
          OpenHelperManager.releaseHelper()
        }
      }
    }
  }

  private fun checkLastUpdateState(localTrip: Trip, databaseHelper: DatabaseHelper) {
    // The first check on a trip only stamps the time. A later check marks the trip FAILED_TO_SEND
    // once that stamp is more than four hours old.
    if (localTrip.lastStatusUpdate == null) {
      localTrip.lastStatusUpdate = DateTime.now()
      databaseHelper.updateTrip(localTrip)
    } else if (localTrip.lastStatusUpdate.isBefore(DateTime.now().minusHours(4).millis)) {
      // Both the trip's event status and the trip row are updated, so both records show the
      // failure.
      databaseHelper.updateSingleTripEventStatus(localTrip, EventStatus.FAILED_TO_SEND)
      localTrip.status = EventStatus.FAILED_TO_SEND
      databaseHelper.updateTrip(localTrip)
    }
  }

  internal fun refreshTripCount() {
    val totalTrips = SCPSmartDriveManager.getInstance(appContext).allTrips.size
    // Setting a LiveData value notifies observers even when the value is unchanged, so the count
    // is set only when it differs.
    if (tripCount.value == null || tripCount.value != totalTrips) {
      tripCount.value = totalTrips
    }
  }

  /**
   * Lets other components react to the same start and end actions without handling intents
   * themselves. Subclasses are registered through registerTripEventReceiver.
   */
  abstract class TripEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      when (intent.action) {
        "com.Scope.android.ACTION_TRIP_STARTED" -> {
          onTripStarted()
        }
        "com.Scope.android.ACTION_TRIP_ENDED" -> {
          onTripEnded()
        }
      }
    }

    abstract fun onTripStarted()
    abstract fun onTripEnded()
  }

  fun registerTripEventReceiver(receiver: TripEventReceiver) {
    val eventReceiverFilters = IntentFilter()
    eventReceiverFilters.addAction("com.Scope.android.ACTION_TRIP_STARTED")
    eventReceiverFilters.addAction("com.Scope.android.ACTION_TRIP_ENDED")
    // The filter matches eventReceiver's, so registered subclasses see exactly the broadcasts that
    // drive the timer.
    LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, eventReceiverFilters)
  }

  fun unregisterTripEventReceiver(receiver: TripEventReceiver) {
    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver)
  }

  companion object {
    @Volatile
    private var instance: TripManagementHelper? = null

    fun getInstance(context: Context): TripManagementHelper {
      // Double-checked locking: the @Volatile read skips the lock once an instance exists, and the
      // second check inside synchronized stops two threads from each creating one.
      return instance ?: synchronized(this) {
        instance ?: TripManagementHelper(context).also { instance = it }
      }
    }
  }
}
