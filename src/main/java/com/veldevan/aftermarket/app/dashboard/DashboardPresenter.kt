/*
 * Builds the dashboard row list from the "ScreenDashboard" layout that ConfigurationHelper
 * returns, then starts network loads for the summary statistics, experience points and currency,
 * and pushes each result to the attached view. A shared counter, requestsInProgressCount, goes up
 * before each load and down in its callback or completion method. When it reaches zero,
 * checkIfAllLoadingCompleted hands the list to the view and ends the loading state. The presenter
 * is also the SmartDrive view, so subscribe must run first to create the SmartDrive presenter.
 * Unsent-trip counts come back through onUnsentTripsLoaded, which may insert a type 1 row into the
 * same list.
 */
package com.veldevan.aftermarket.app.dashboard

import android.content.Context
import android.preference.PreferenceManager

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.mhub.SmartDriveContract
import com.veldevan.aftermarket.mhub.SmartDrivePresenter
import com.veldevan.aftermarket.utils.ConfigurationHelper
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.DashboardStatistics
import com.veldevan.portalapiclient.models.Experience

import timber.log.Timber

/**
 * Callbacks may arrive after unSubscribe, so view is nullable and every view call is null-safe or
 * guarded.
 */
class DashboardPresenter : DashboardContract.Presenter, SmartDriveContract.View {
    private val context: Context = MyApplication.getInstance().applicationContext
    private var view: DashboardContract.View? = null
    private var smartDrivePresenter: SmartDriveContract.Presenter? = null
    /**
     * Every load and the configuration loop raise this before starting and lower it when done. A
     * zero value is the only signal that all rows and their data are ready.
     */
    private var requestsInProgressCount = 0
    /**
     * Stops a second configuration pass from starting while one is still running, so the list is
     * not rebuilt halfway through a pass.
     */
    private var dashboardConfigurationInProgress = false
    private var dashboardsStatsDataRequestInProgress = false
    private var unsentTripsRowConfigured = false
    private var dashboardItemList = ArrayList<DashboardAdapter.DashboardItem>()

    /**
     * Creates a new SmartDrive presenter on each subscribe and registers this presenter as its
     * view, so unsent-trip results reach onUnsentTripsLoaded.
     */
    override fun subscribe(view: DashboardContract.View) {
        this.view = view
        smartDrivePresenter = SmartDrivePresenter()
        smartDrivePresenter!!.subscribe(this)
    }

    override fun unSubscribe() {
        view = null
        smartDrivePresenter?.unSubscribe()
    }

    /**
     * When swipeToRefresh is true, the view's loading state is not switched on here. The view is
     * still told that loading has ended once the counter reaches zero.
     */
    override fun configureDashboardItemsList(swipeToRefresh: Boolean) {
        if (dashboardConfigurationInProgress)
            return

        dashboardConfigurationInProgress = true

        if (!swipeToRefresh)
            view?.dataLoadingStatusChanged(true)

        // Held for the configuration loop itself so loading is not reported complete before the loop ends
        requestsInProgressCount++

        val configurationHelper = ConfigurationHelper.getInstance(context)
        // The layout's items are read in order, and rows are appended in that same order, so the
        // configuration decides where each row appears.
        val screenLayout = configurationHelper.getLayoutForScreen("ScreenDashboard")
        val screenItems = configurationHelper.getLayoutItems(screenLayout)

        // Starts a new list so that rows from an earlier configuration are not kept.
        dashboardItemList = ArrayList()

        for (i in 0 until screenItems!!.length()) {
            val item = screenItems.optJSONObject(i)

            // A missing entry or a missing id falls through to the unsupported branch and is only
            // logged.
            when (item?.optString("id") ?: "") {
                // Item types: 1 unsent trips, 2 vehicle details, 3 shortcuts, 4 summary, 5 gamification
                DASHBOARD_ITEM_VEHICLE_DETAILS ->
                    dashboardItemList.add(DashboardAdapter.DashboardItem(2))
                DASHBOARD_ITEM_SHORTCUTS ->
                    dashboardItemList.add(DashboardAdapter.DashboardItem(3))
                // No row is added here. The type 1 row is inserted later in onUnsentTripsLoaded,
                // and only if at least one trip is waiting.
                DASHBOARD_UNSENT_TRIPS -> {
                    if (ConfigurationHelper.getInstance(context).isSmartDriveEnabled) {
                        unsentTripsRowConfigured = true
                        setupUnsentTripsRow()
                    }
                }
                GAMIFICATION_ITEM -> {
                    if (configurationHelper.isGamificationEnabled) {
                        dashboardItemList.add(DashboardAdapter.DashboardItem(5))

                        // Both loads run in parallel, and each adds one to the counter.
                        loadExperienceData()
                        loadCurrencyData()
                    }
                }
                DASHBOARD_ITEM_VEHICLE_SUMMARY -> {
                    val summaryItems = ArrayList<DashboardFragment2.SummaryItem>()
                    // The strings in "items" pick which summary tiles appear, and their order.
                    // Unknown strings are logged and skipped.
                    val colorLabels = item.optJSONArray("items")

                    if (colorLabels != null) {
                        for (j in 0 until colorLabels.length()) {
                            var summaryItem: DashboardFragment2.SummaryItem? = null

                            when (colorLabels.optString(j)) {
                                SUMMARY_ITEM_ODOMETER -> summaryItem = DashboardFragment2.SummaryItem(SUMMARY_ITEM_ODOMETER,
                                        R.string.label_summary_odometer, R.drawable.ic_odometer_score, R.string.icon_summary_odometer)

                                SUMMARY_ITEM_TRIPS -> summaryItem = DashboardFragment2.SummaryItem(SUMMARY_ITEM_TRIPS,
                                        R.string.label_summary_trips, R.drawable.ic_trips_score, R.string.icon_summary_trips)

                                SUMMARY_ITEM_TIME -> summaryItem = DashboardFragment2.SummaryItem(SUMMARY_ITEM_TIME,
                                        R.string.label_summary_time, R.drawable.ic_time_score, R.string.icon_summary_time)

                                SUMMARY_ITEM_DISTANCE -> summaryItem = DashboardFragment2.SummaryItem(SUMMARY_ITEM_DISTANCE,
                                        R.string.label_summary_distance, R.drawable.ic_distance_score, R.string.icon_summary_distance)

                                SUMMARY_ITEM_EXCEPTIONS -> summaryItem = DashboardFragment2.SummaryItem(SUMMARY_ITEM_EXCEPTIONS,
                                        R.string.exceptions, R.drawable.ic_exception_score, R.string.icon_summary_exceptions)

                                else -> Timber.w("Dashboard summary item not supported")
                            }

                            if (summaryItem != null)
                                summaryItems.add(summaryItem)
                        }
                    }

                    // The summary row and its stats request exist only when at least one known
                    // tile is configured.
                    if (summaryItems.isNotEmpty()) {
                        dashboardItemList.add(DashboardAdapter.DashboardItem(4))
                        loadDashboardStatsData(summaryItems)
                    } else
                        Timber.w("No Dashboard summary items configured")
                }
                else -> Timber.w("Dashboard item not supported")
            }
        }

        // Releases the hold taken before the loop. If no async load was started, the list goes to
        // the view right here.
        requestsInProgressCount--
        checkIfAllLoadingCompleted()

        dashboardConfigurationInProgress = false
    }

    /**
     * The matching decrement is in onUnsentTripsLoaded, which the SmartDrive presenter calls after
     * loadUnsentTrips.
     */
    override fun setupUnsentTripsRow() {
        requestsInProgressCount++

        if (unsentTripsRowConfigured)
            smartDrivePresenter?.loadUnsentTrips()
    }

    override fun onUnsentTripsLoaded(tripCount: Int) {
        // A zero count adds no row, but the counter is still released below.
        if (tripCount > 0) {
            // Check whether the unsent trips row (type 1) is already in the list
            var unsentTripsRowAdded = dashboardItemList.any { it.type == 1 }

            // Insert the unsent trips row before the first vehicle details, shortcuts or summary item
            if (!unsentTripsRowAdded) {
                // Example: for a list with types [5, 2, 4], the first match is at index 1, which
                // gives [5, 1, 2, 4]. If no type 2, 3 or 4 row exists, the row is appended at the
                // end.
                for (i in 0 until dashboardItemList.size) {
                    val item = dashboardItemList[i]
                    if (item.type == 2 ||
                            item.type == 3 ||
                            item.type == 4) {
                        dashboardItemList.add(i, DashboardAdapter.DashboardItem(1))
                        unsentTripsRowAdded = true
                        break
                    }
                }
            }

            if (!unsentTripsRowAdded)
                dashboardItemList.add(DashboardAdapter.DashboardItem(1))
        }

        view?.onUnsentTripsLoaded(tripCount)

        requestsInProgressCount--
        checkIfAllLoadingCompleted()
    }

    /**
     * Returns Unit without doing anything when no SmartDrive presenter has been created.
     */
    override fun sendAllTrips() =
            smartDrivePresenter?.sendAllTrips() ?: Unit

    /**
     * The SmartDrive presenter asks this through its view contract. The answer is delegated to the
     * dashboard view, which must be attached.
     */
    override fun isClosing(): Boolean = view!!.isClosing

    override fun tripTransferFinished(successfully: Boolean) =
            view?.onTripsSentFinished(successfully) ?: Unit

    /**
     * A second call while a request is pending returns without adding to the counter. The flag
     * clears in the callback whatever the result.
     */
    private fun loadDashboardStatsData(summaryItems: List<DashboardFragment2.SummaryItem>) {
        if (dashboardsStatsDataRequestInProgress)
            return

        dashboardsStatsDataRequestInProgress = true
        requestsInProgressCount++

        PortalApiClient.getInstance().getDashboardStats(
                MyApplication.getInstance().insuredVehicleId.toString(),
                object : ServiceCallback<ServiceResponse<DashboardStatistics>> {
                    override fun onResult(result: ServiceResponse<DashboardStatistics>) {
                        // Decremented before the view check, so the count stays correct even when
                        // the view is gone. In that case, completion is not reported to any view.
                        requestsInProgressCount--

                        if (view != null && !view!!.isClosing) {
                            if (result.isSuccessful) {
                                val dashboardStatistics = result.result!!
                                view?.onDashboardSummaryLoaded(summaryItems, dashboardStatistics)

                                // Saves the server odometer reading in the default shared
                                // preferences under "OdometerServerValue" for other screens to
                                // read.
                                PreferenceManager.getDefaultSharedPreferences(context)
                                        .edit()
                                        .putInt("OdometerServerValue", dashboardStatistics.currentOdometer).apply()

                            } else
                                view?.onNetworkError(result.errorCode)

                            checkIfAllLoadingCompleted()
                        }

                        dashboardsStatsDataRequestInProgress = false
                    }
                })
    }

    private fun loadExperienceData() {
        requestsInProgressCount++

        PortalApiClient.getInstance().getExperienceData(MyApplication.getInstance().insuredVehicleId,
                object : ServiceCallback<ServiceResponse<Experience?>> {
                    override fun onResult(result: ServiceResponse<Experience?>) {
                        requestsInProgressCount--

                        if (view != null && !view!!.isClosing) {
                            if (result.isSuccessful) {
                                // A missing result counts as a balance of 0.
                                val userPoints = result.result?.balance ?: 0
                                // Finds the highest level whose start value the balance has
                                // reached. Example: with levels starting at 0, 100 and 250 and a
                                // balance of 180, the descending order is 250, 100, 0, and the
                                // first match is 100. If the balance is below every start value,
                                // the result is null.
                                val maxInsuranceLevel = result.result?.experienceLevels
                                        ?.sortedByDescending { it.experiencePointStart }
                                        ?.firstOrNull { userPoints >= it.experiencePointStart }

                                view?.onExperienceDataLoaded(userPoints.toString(), maxInsuranceLevel)
                            } else
                                view?.onExperienceDataLoaded(null, null)

                            checkIfAllLoadingCompleted()
                        }
                    }
                })
    }

    private fun loadCurrencyData() {
        requestsInProgressCount++

        PortalApiClient.getInstance().getCurrencyAmount(MyApplication.getInstance().insuredVehicleId,
                object : ServiceCallback<ServiceResponse<String?>> {
                    override fun onResult(result: ServiceResponse<String?>) {
                        requestsInProgressCount--

                        if (view != null && !view!!.isClosing) {
                            if (result.isSuccessful)
                                // A successful response is shown as the returned string. A failed
                                // one is shown as "-".
                                view?.onCurrencyDataLoaded(result.result!!)
                            else
                                view?.onCurrencyDataLoaded("-")

                            checkIfAllLoadingCompleted()
                        }
                    }
                })
    }

    /**
     * Called after every decrement. Only the call that brings the count to zero delivers the list
     * and clears the loading state.
     */
    private fun checkIfAllLoadingCompleted() {
        if (requestsInProgressCount == 0) {
            view?.onDashboardItemsConfigured(dashboardItemList)
            view?.dataLoadingStatusChanged(false)
        }
    }

    /**
     * These strings are matched against the "id" values in the layout JSON and the strings in a
     * summary item's "items" array.
     */
    companion object {
        // Dashboard items
        private const val DASHBOARD_ITEM_VEHICLE_DETAILS = "ScreenDashboardItemVehicleDetails"
        private const val DASHBOARD_ITEM_VEHICLE_SUMMARY = "ScreenDashboardItemVehicleSummary"
        private const val DASHBOARD_ITEM_SHORTCUTS = "ScreenDashboardItemShortcuts"
        private const val DASHBOARD_UNSENT_TRIPS = "ScreenDashboardItemUnsentTrips"
        private const val GAMIFICATION_ITEM = "ScreenDashboardItemGamification"

        // Summary items
        private const val SUMMARY_ITEM_ODOMETER = "ScreenDashboardItemVehicleSummaryOdometer"
        private const val SUMMARY_ITEM_TRIPS = "ScreenDashboardItemVehicleSummaryTrips"
        private const val SUMMARY_ITEM_TIME = "ScreenDashboardItemVehicleSummaryTime"
        private const val SUMMARY_ITEM_DISTANCE = "ScreenDashboardItemVehicleSummaryDistance"
        private const val SUMMARY_ITEM_EXCEPTIONS = "ScreenDashboardItemVehicleSummaryExceptions"
    }
}
