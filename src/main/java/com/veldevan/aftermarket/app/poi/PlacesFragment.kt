/*
 * Shows an accordion of points of interest and their notification rules, grouped by insured
 * vehicle and read from the local places database, and handles the user's actions on it. On view
 * creation a background job reads vehicles, locations and rules and turns each vehicle's rules
 * into one flat child list: a location item followed by that location's rules. The adapter is then
 * attached on the main thread. Item clicks come back through the accordion listener methods, which
 * open editor activities under request codes 10001 to 10005; onActivityResult then either patches
 * single rows or rebuilds the whole list. Deletion work goes to DeleteLocationBlock,
 * RuleDeleteClick and DeleteRulesTask, which get this fragment and can use its public async
 * database helpers.
 */
package com.veldevan.aftermarket.app.poi

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.poi.accordion.models.ChildItem
import com.veldevan.aftermarket.app.poi.accordion.models.PlacesParentItem
import com.veldevan.aftermarket.app.poi.accordion.models.RuleChildItem
import com.veldevan.aftermarket.app.poi.accordion.placesAccordion.PlacesAccordionClickListener
import com.veldevan.aftermarket.app.poi.accordion.placesAccordion.PlacesAdapter
import com.veldevan.aftermarket.app.poi.db.PNDatabase
import com.veldevan.aftermarket.app.poi.db.entities.PNLocation
import com.veldevan.aftermarket.app.poi.db.entities.PNRule
import com.veldevan.aftermarket.app.poi.db.entities.PNTimeRange
import com.veldevan.aftermarket.app.poi.db.relations.PNLocationWithRules
import com.veldevan.aftermarket.app.poi.db.relations.PNRuleFullSet
import com.veldevan.aftermarket.app.poi.ruleDetails.RuleDetailsActivity
import com.veldevan.aftermarket.app.poi.ruleDetails.RuleReachAnotherLocationActivity
import com.veldevan.aftermarket.dal.InsuredVehicleTable
import com.veldevan.aftermarket.utils.preparePlaceRule
import com.veldevan.portalapiclient.PortalApiClient
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Passed as the listener when PlacesAdapter is built, so the adapter's item clicks arrive in the
 * on...Clicked overrides below.
 */
class PlacesFragment: Fragment(), PlacesAccordionClickListener {

    internal var fragmentEventsListener: IPlaceNotificationFragmentEvents? = null
    /**
     * Assigned only when the first load in onViewCreated finishes and the view is still current.
     * onSaveInstanceState checks isInitialized because a save can happen before that.
     */
    internal lateinit var placesAdapter: PlacesAdapter
    /**
     * Fires on the local "ACTION_POI_SYNCHRONIZED" broadcast. It rebuilds the whole list from the
     * database and shows a long toast. The reload is not awaited, so the toast can appear before
     * the list is refreshed.
     */
    private val poiSynchronizedReceiver: BroadcastReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    reloadAdapterAsync()
                    Toast.makeText(context, R.string.toast_poi_synchronized, Toast.LENGTH_LONG).show()
                }
            }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_places, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The coroutine runs on Main so the adapter and RecyclerView are touched on the UI thread.
        // The database reads run in getParentListAsync on GlobalScope's default background
        // dispatcher.
        GlobalScope.launch(Dispatchers.Main) {
            val parentList = getParentListAsync().await()
            // If the view was destroyed or recreated during the load, the fragment's view is no
            // longer this instance (or is null). The stale result is then dropped, and the
            // receiver is not registered either.
            if (this@PlacesFragment.view !== view) return@launch
            // The adapter is built with the host activity, so nothing is bound while the fragment
            // is detached.
            activity?.let {
                placesAdapter = PlacesAdapter(it, parentList, this@PlacesFragment)
                // Restores the accordion's saved state from the bundle, which is null on a fresh
                // start.
                placesAdapter.onRestoreInstanceState(savedInstanceState)

                requireView().findViewById<RecyclerView>(R.id.places_recycler_view)?.adapter = placesAdapter
                requireView().findViewById<RecyclerView>(R.id.places_recycler_view)?.layoutManager = LinearLayoutManager(context)
                // Expands the first vehicle group. The guard skips this when the list is empty,
                // for example when no insured vehicle has any rules.
                if(placesAdapter.itemCount > 0) placesAdapter.expandParent(0)
            }

            // Registration happens only after the first load, so a sync broadcast sent while
            // loading is not received. It uses the application context and is paired with the
            // unregister in onDestroyView.
            LocalBroadcastManager.getInstance(MyApplication.getInstance().applicationContext)
                    .registerReceiver(poiSynchronizedReceiver, IntentFilter("ACTION_POI_SYNCHRONIZED"))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(MyApplication.getInstance().applicationContext)
                .unregisterReceiver(poiSynchronizedReceiver)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::placesAdapter.isInitialized) placesAdapter.onSaveInstanceState(outState)
    }

    override fun onLocationEditClicked(locationId: Int) {
        // The result comes back as request 10001 in onActivityResult. context!! throws if the
        // fragment is detached when clicked.
        startActivityForResult(AddLocationActivity.getActivityIntent(context!!, locationId),
                10001)
    }

    override fun onLocationDeleteClicked(parentPosition: Int, childItem: ChildItem) {
        // parentPosition indexes the adapter's vehicle groups. The item is found by indexOf, which
        // returns the first equal child.
        val childrenList = placesAdapter.parentList[parentPosition].childList
        val itemPosition = childrenList.indexOf(childItem)
        if(itemPosition == -1){
            Timber.w("Item not found")
            return
        }

        // The child's index is captured now and used only after the user confirms, when
        // DeleteLocationBlock runs on the main thread.
        showDeleteConfirmationDialog(DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            deleteLocation(itemPosition, childrenList, parentPosition, childItem)
        })
    }

    private fun deleteLocation(itemPosition: Int, childrenList: List<ChildItem>,
                               parentPosition: Int, locationChildItem: ChildItem) {
        GlobalScope.launch(Dispatchers.Main) {
            DeleteLocationBlock(this@PlacesFragment, itemPosition, childrenList, parentPosition, locationChildItem).run()
        }
    }

    override fun onRuleSwitchClicked(ruleId: Int, enabled: Boolean) {
        GlobalScope.launch(Dispatchers.Main) {
            applyRuleSwitch(ruleId, enabled)
        }
    }

    override fun onRuleMoreButtonClicked(childItem: RuleChildItem, parentPosition: Int) {
        val childrenList = placesAdapter.parentList[parentPosition].childList
        val itemPosition = childrenList.indexOf(childItem)
        // A rule needs a location before it in the flat list, so index 0 is rejected along with -1
        // (not found).
        if(itemPosition < 1){
            Timber.w("Item not found")
            return
        }

        //find the location item (type 100) the rule belongs to
        for(i in itemPosition-1 downTo 0){
            // getChildItemsList puts each location right before its rules, so the nearest location
            // above the rule owns it. Example: in [LocA, R1, R2, LocB, R3], R3 at index 4 scans
            // index 3 and gets LocB. If no location is found, no dialog is shown.
            if(childrenList[i].type == PlacesAdapter.CHILD_LOCATION) {
                showRuleOptionsDialog(childrenList[i].name, childItem, parentPosition)
                break
            }
        }
    }

    /**
     * Chooses the editor by rule type. Any rule type not listed in the when opens nothing.
     */
    override fun onRuleClicked(childItem: RuleChildItem) {
        when {
            childItem.rule == Rule.REACH_ANOTHER_POI_IN_GIVEN_TIME -> {
                // Passes the current secondary location, time limit and the item's tag (the rule
                // id) to the editor; the answer arrives as request 10003.
                startActivityForResult(RuleReachAnotherLocationActivity.getActivityIntent(
                        context!!, childItem.secondaryLocationId, childItem.timeToReachSecondaryLocation, childItem.tag),
                        10003)
            }
            (childItem.rule == Rule.MUST_BE_IN_GIVEN_TIME ||
                    childItem.rule == Rule.MUST_LEAVE_IN_GIVEN_TIME) -> {
                // A null list of time ranges becomes an empty ArrayList, so the editor always gets
                // a list. The result arrives as request 10002.
                val timeRanges = ArrayList(childItem.timeRanges ?: listOf())
                startActivityForResult(RuleDetailsActivity.getActivityIntent(context!!,
                        timeRanges, -1, childItem.tag), 10002)
            }
        }
    }

    override fun onNewPoiClicked(vehicleId: Int) {
        // A new POI is shown only after a full reload when request 10005 returns RESULT_OK.
        startActivityForResult(NewPoiActivity.getActivityIntent(context!!, vehicleId),
                10005)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // location edited
            10001 -> {
                if(resultCode == Activity.RESULT_OK) {
                    // A missing extra gives -1, and null appears only when data is null. A -1 id
                    // passes the check but matches no location tag unless one is -1, so nothing
                    // changes.
                    val locationId = data?.getIntExtra("EXTRA_LOCATION_ITEM_ID", -1)
                    val locationName = data?.getStringExtra("EXTRA_LOCATION_ITEM_NAME")
                    if(locationId != null && locationName != null){
                        updateLocationsSection(locationId, locationName)
                    }
                }
            }
            // rule time ranges edited
            10002 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The result carries no edited values, so the whole list is rebuilt from the
                    // database.
                    GlobalScope.launch(Dispatchers.Main) {
                        reloadAdapterAsync().await()
                    }
                }
            }
            // "reach another location" rule edited
            10003 -> {
                if(resultCode == Activity.RESULT_OK) {
                    // Both values are null only when data is null. Missing extras fall back to -1.
                    val ruleIdEdited = data?.getIntExtra("RULE_ID_EXTRA", -1)
                    val secondaryLocationIdEdited = data?.getLongExtra("LOCATION_EXTRA", -1)
                    GlobalScope.launch(Dispatchers.Main) {
                        val locations = loadLocationsListAsync().await()
                        // The new location's name comes from a fresh database read. It is null if
                        // no stored location has that id, and the row then shows no name.
                        val secondaryLocationNameEdited = locations.firstOrNull { it.id == secondaryLocationIdEdited }?.name
                        val durationEdited = data?.getLongExtra("DURATION_EXTRA", -1)

                        // The null checks amount to checking that data was returned. Missing
                        // extras still pass as -1.
                        if(ruleIdEdited != null && secondaryLocationIdEdited != null && durationEdited != null){
                            updateReachLocationRule(ruleIdEdited, secondaryLocationIdEdited, secondaryLocationNameEdited, durationEdited)
                        }
                    }
                }
            }
            // rule assigned to other vehicles
            10004 -> {
                if(resultCode == Activity.RESULT_OK) {
                    GlobalScope.launch(Dispatchers.Main) {
                        val ruleIdEdited = data?.getIntExtra("RULE_ID_EXTRA", -1)
                        val selectedVehiclesIdList = data?.getIntArrayExtra("SELECTED_VEHICLES_ID_LIST_EXTRA")

                        // A null result or a missing extra both lead to looking up rule id -1.
                        val longRuleId = ruleIdEdited?.toLong() ?: -1L
                        val ruleEdited = loadRuleByIdAsync(longRuleId).await()
                        // A null vehicle array sends no requests.
                        assignRuleToOtherVehicles(ruleEdited, selectedVehiclesIdList)
                    }
                }
            }
            // new POI added
            10005 -> {
                if(resultCode == Activity.RESULT_OK) {
                    GlobalScope.launch(Dispatchers.Main){
                        reloadAdapterAsync().await()
                    }
                }
            }
        }
    }

    /**
     * For each selected vehicle, builds a place rule from the edited rule and its time ranges with
     * that vehicle's id, then sends a create request. Requests are not awaited: each gets its own
     * AssignRuleCallback carrying the vehicle id, the whole selection and the rule. An empty array
     * sends nothing.
     */
    suspend fun assignRuleToOtherVehicles(ruleEdited: PNRuleFullSet, selectedVehiclesIdList: IntArray?) {
        selectedVehiclesIdList?.forEach { vehicleId ->
            val placeRule = preparePlaceRule(ruleEdited, ruleEdited.timeRanges, vehicleId)
            PortalApiClient.getInstance().createPlaceRule(placeRule,
                    AssignRuleCallback<Any>(vehicleId, this, selectedVehiclesIdList, ruleEdited))
        }
    }

    /**
     * Updates the visible row first, then sends the change to the portal. Only the in-memory copy
     * of the database rule is changed before the request. The callback receives the row position,
     * the rule id and the edited values.
     */
    suspend fun updateReachLocationRule(ruleIdEdited: Int, secondaryLocationIdEdited: Long,
                                        secondaryLocationNameEdited: String?, durationEdited: Long) {
        var matchedParentIndex = -1
        var matchedChildItemIndex = -1
        var matchedRuleItem: RuleChildItem? = null

        // rule item
        parentLoop@ for ((parentIndex, parentItem) in placesAdapter.parentList.withIndex()){
            // Searches every vehicle group for the first rule item whose tag equals the rule id.
            // The labelled break stops both loops at the first match.
            for((childItemIndex, childItem) in parentItem.childList.withIndex()){
                if(childItem.type == PlacesAdapter.CHILD_RULE && childItem.tag == ruleIdEdited && childItem is RuleChildItem){
                    matchedParentIndex = parentIndex
                    matchedChildItemIndex = childItemIndex
                    matchedRuleItem = childItem
                    break@parentLoop
                }
            }
        }

        //Prepare and update UI rule object
        matchedRuleItem ?: return

        // These fields change before the server responds, and notifyChildChanged redraws just that
        // row using the indices found above.
        matchedRuleItem?.secondaryLocationId = secondaryLocationIdEdited
        matchedRuleItem?.secondaryLocationName = secondaryLocationNameEdited
        matchedRuleItem?.timeToReachSecondaryLocation = durationEdited
        placesAdapter.notifyChildChanged(matchedParentIndex, matchedChildItemIndex)

        //Prepare and update API rule object
        val ruleEdited = loadRuleByIdAsync(ruleIdEdited.toLong()).await()
        ruleEdited.rule.secondaryLocationId = secondaryLocationIdEdited
        ruleEdited.rule.timeToReachSecondaryLocation = durationEdited
        // Keeps the vehicle id of the stored rule, so the update stays on that rule's vehicle.
        val placeRule = preparePlaceRule(ruleEdited, ruleEdited.timeRanges, ruleEdited.rule.vehicleId)
        PortalApiClient.getInstance().updatePlaceRule(placeRule, ruleEdited.rule.id,
                UpdateRuleCallback(ruleEdited, matchedParentIndex, this@PlacesFragment, ruleIdEdited,
                        secondaryLocationIdEdited, secondaryLocationNameEdited, durationEdited))
    }

    /**
     * Runs on the default background dispatcher and reads the three sources one after another.
     */
    private fun getParentListAsync(): Deferred<List<PlacesParentItem>> = GlobalScope.async {
        val vehicles = loadVehiclesList()
        val locationsList = loadLocationsList()
        val rulesList = loadRulesList()

        //Group rules according to vehicle
        val rulesGrouped = rulesList.groupBy {
            // groupBy keeps the order in which each vehicle id first appears in the rules list.
            // Vehicles without rules get no group at all.
            it.rule.vehicleId
        }

        // A group is kept only if some insured vehicle's policyVehicleUnitId equals its key. Rules
        // for unknown vehicles are dropped. The parent item's tag is that unit id.
        return@async rulesGrouped.mapNotNull { rulesGroup ->
            val key = rulesGroup.key
            vehicles.firstOrNull { it.policyVehicleUnitId == key }
                    ?.let { vehicle -> PlacesParentItem(vehicle.fullFriendlyName,
                            getChildItemsList(rulesGroup.value, locationsList), vehicle.policyVehicleUnitId) }
        }
    }

    /**
     * Creates and returns List<ChildItem>.
     * Each item is POI location or rule item (derived from ChildItem class)
     */
    private fun getChildItemsList(rulesList: List<PNRuleFullSet>, locationsList: List<PNLocation>): List<ChildItem> {
        //rules assigned to locations if primary Location is not set ignore given rule
        val locationRulesMap = mutableMapOf<Long?, MutableList<PNRuleFullSet>>()
        // Keys are rule primary location ids, which may be null. The map keeps insertion order, so
        // each location appears once, at the place of the first rule that names it.
        rulesList.forEach {
            locationRulesMap.getOrPut(it.rule.primaryLocationId, { mutableListOf() }).add(it)
        }

        val childItemList = locationRulesMap.mapNotNull {
            // A null key or an id with no stored location drops all of that key's rules, since no
            // location item can head them.
            val location = locationsList.firstOrNull { poi -> poi.id == it.key } ?: return@mapNotNull null
            // location item
            val locationItem = ChildItem(location.name, PlacesAdapter.CHILD_LOCATION, location.id.toInt())

            //convert rules list assigned to location to rule param list
            val ruleChildList = it.value.mapNotNull { ruleData ->
                val ruleId = Rule.values().firstOrNull { rule -> rule.ruleEnumId == ruleData.rule.ruleId.toInt() }
                // Rules whose numeric id matches no Rule entry's ruleEnumId are skipped. The
                // location item is still shown even if all its rules are skipped.
                ruleId?.let { createRuleChildItem(ruleId, ruleData) }
            }

            mutableListOf(locationItem).also { children ->
                children.addAll(ruleChildList)
            }
        }

        // Example: {L1: [r1, r2], L2: [r3]} becomes [L1, r1, r2, L2, r3]. onRuleMoreButtonClicked
        // depends on this order.
        return childItemList.flatten().toMutableList()
    }

    /**
     * The item's tag is the rule id as Int, which is what updateReachLocationRule and the request
     * 10003 editor match on. The secondary fields are null when the rule has no secondary
     * location.
     */
    fun createRuleChildItem(ruleType: Rule, ruleData: PNRuleFullSet): RuleChildItem {
        // rule item
        return RuleChildItem(ruleType, PlacesAdapter.CHILD_RULE,
            ruleData.rule.id.toInt()).apply {
            selected = ruleData.rule.enabled
            timeRanges = ruleData.timeRanges
            secondaryLocationId = ruleData.secondaryLocation?.id
            secondaryLocationName = ruleData.secondaryLocation?.name
            timeToReachSecondaryLocation = ruleData.rule.timeToReachSecondaryLocation
        }
    }

    /**
     * Blocking read called only from the background job in getParentListAsync.
     */
    private fun loadRulesList(): List<PNRuleFullSet> {
        val placesDatabase = PNDatabase.getInstance(context)
        return placesDatabase.ruleFullSetDao.all
    }

    /**
     * Returns the full rule set, including time ranges and secondary location, so callers on the
     * main thread can await it.
     */
    fun loadRuleByIdAsync(ruleId: Long): Deferred<PNRuleFullSet> = GlobalScope.async {
        val placesDatabase = PNDatabase.getInstance(this@PlacesFragment.context)
        return@async placesDatabase.ruleFullSetDao.getRuleById(ruleId)
    }

    /**
     * Resolves to the Long that ruleDao.insert returns.
     */
    fun saveRuleToDBAsync(rule: PNRule): Deferred<Long> = GlobalScope.async {
        val placesDatabase = PNDatabase.getInstance(this@PlacesFragment.context)
        return@async placesDatabase.ruleDao.insert(rule)
    }

    /**
     * Runs DeleteRulesTask on a background dispatcher and hands it the callback unchanged.
     */
    fun deleteRulesAsync(ruleIdsToDelete: List<Int>, callback: () -> Unit): Deferred<Unit> = GlobalScope.async {
        DeleteRulesTask(this@PlacesFragment, ruleIdsToDelete, callback).run()
    }

    private fun updateSelectedStateAsync(ruleId: Long, isEnabled: Boolean): Deferred<Unit> = GlobalScope.async {
        val placesDatabase = PNDatabase.getInstance(this@PlacesFragment.context)
        placesDatabase.ruleDao.updateSelectedState(ruleId, isEnabled)
    }

    private fun updateReachAnotherLocationParamsAsync(ruleId: Long, secondaryLocationId: Long,
    timeToReachSecondaryLocation: Long): Deferred<Unit> = GlobalScope.async {
        val placesDatabase = PNDatabase.getInstance(this@PlacesFragment.context)
        placesDatabase.ruleDao.updateReachAnotherLocationParams(
                ruleId, secondaryLocationId, timeToReachSecondaryLocation)
    }

    /**
     * Wraps the blocking read for main-thread coroutines such as the request 10003 handler.
     */
    private fun loadLocationsListAsync(): Deferred<List<PNLocation>> = GlobalScope.async {
        loadLocationsList()
    }

    /**
     * Resolves to the location with its rules, read in the background.
     */
    fun getLocationWithRulesAsync(locationId: Long): Deferred<PNLocationWithRules> = GlobalScope.async {
        val placesDatabase = PNDatabase.getInstance(this@PlacesFragment.context)
        return@async placesDatabase.locationWithRulesDao.getLocationWithId(locationId)
    }

    private fun loadLocationsList(): List<PNLocation> {
        val placesDatabase = PNDatabase.getInstance(context)
        val locationDao = placesDatabase.locationDao
        return locationDao.all
    }

    fun deleteLocationAsync(locationId: Long): Deferred<Unit> = GlobalScope.async {
        val placesDatabase = PNDatabase.getInstance(this@PlacesFragment.context)
        placesDatabase.locationDao.deleteLocationById(locationId)
    }

    fun saveTimeRangesToDBAsync(timeRanges: List<PNTimeRange>): Deferred<Unit> = GlobalScope.async {
        val placesDatabase = PNDatabase.getInstance(this@PlacesFragment.context)
        val timeRangeDao = placesDatabase.timeRangeDao
        // The spread operator passes all ranges to a single insert call.
        timeRangeDao.insert(*timeRanges.toTypedArray())
    }

    /**
     * Reads all rows, drops null entries and disposes of the table before returning. It blocks the
     * caller's thread, which is the background job in getParentListAsync.
     */
    fun loadVehiclesList() = InsuredVehicleTable(context).let { insuredVehicleTable ->
        val vehiclesData = insuredVehicleTable.all.filterNotNull()
        insuredVehicleTable.dispose()
        vehiclesData
    }

    /**
     * The same location can head rows in several vehicle groups, so every location item with this
     * tag is renamed and each changed row is redrawn.
     */
    private fun updateLocationsSection(locationIdEdited: Int, locationNameEdited: String) {
        GlobalScope.launch(Dispatchers.Main) {
            placesAdapter.parentList.forEachIndexed { parentIndex, parent ->
                parent.childList.forEachIndexed { childIndex, child ->
                    // location item
                    if(child.type == PlacesAdapter.CHILD_LOCATION){
                        if(child.tag == locationIdEdited){
                            child.name = locationNameEdited
                            placesAdapter.notifyChildChanged(parentIndex, childIndex)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the options dialog for one rule: the owning location's name, the rule title and
     * delete, edit and assign actions. Every action gets the created dialog so it can close it.
     */
    private fun showRuleOptionsDialog(locationName: String?, childItem: RuleChildItem,
                                      parentPosition: Int) {
        val builder = AlertDialog.Builder(context!!)
        val dialogView = layoutInflater.inflate(R.layout.dialog_rule_options_custom_view,
                null, false) as LinearLayout
        val locationTextView = dialogView.findViewById<TextView>(R.id.location_text_view)
        val ruleTextView = dialogView.findViewById<TextView>(R.id.rule_text_view)
        val ruleDeleteButton = dialogView.findViewById<View>(R.id.rule_delete_button)
        val ruleEditButton = dialogView.findViewById<TextView>(R.id.rule_edit_button)
        val ruleAssignButton = dialogView.findViewById<TextView>(R.id.rule_assign_button)

        // The edit button's label depends on whether the rule edits a location and time or only
        // time ranges.
        if(childItem.rule.ruleEnumId == Rule.REACH_ANOTHER_POI_IN_GIVEN_TIME.ruleEnumId) {
            ruleEditButton?.text = getString(R.string.poi_rule_edit_location_time)
        } else {
            ruleEditButton?.text = getString(R.string.poi_rule_edit_time)
        }

        locationTextView?.text = locationName
        // The rule's title is a string resource id.
        ruleTextView?.text = getString(childItem.rule.title)

        builder.setView(dialogView)
        val alertDialog = builder.create()

        ruleDeleteButton?.setOnClickListener(RuleOptionsDeleteListener(this, alertDialog,
                parentPosition, childItem))

        when {
            (childItem.rule == Rule.REACH_ANOTHER_POI_IN_GIVEN_TIME
                    || childItem.rule == Rule.MUST_BE_IN_GIVEN_TIME
                    || childItem.rule == Rule.MUST_LEAVE_IN_GIVEN_TIME) -> {
                // Only these three rule types have an editor in onRuleClicked. All others get a
                // gray button with RuleOptionsEmptyListener.
                ruleEditButton?.setTextColor(Color.BLACK)
                ruleEditButton?.setOnClickListener {
                    onRuleClicked(childItem)
                    alertDialog.dismiss()
                }
            }
            else -> {
                ruleEditButton?.setTextColor(Color.GRAY)
                ruleEditButton?.setOnClickListener(RuleOptionsEmptyListener)
            }
        }

        // A launch on Dispatchers.Main from the UI thread is queued, so show() below runs before
        // the assign button is bound.
        GlobalScope.launch(Dispatchers.Main){
            bindRuleAssignButton(ruleAssignButton, parentPosition,
                    childItem, alertDialog)
        }

        alertDialog.show()
    }

    /**
     * Handles deletion of the given rule item
     *
     * @param parentPosition - position of the PlacesParentItem representing related vehicle
     * @param childItem - item to be deleted
     */
    fun onRuleDeleteClicked(parentPosition: Int, childItem: RuleChildItem) {
        GlobalScope.launch(Dispatchers.Main) {
            // The deletion logic is in RuleDeleteClick, which gets this fragment, the vehicle
            // group position and the rule item.
            RuleDeleteClick(this@PlacesFragment, parentPosition, childItem).run()
        }
    }

    fun showDeleteConfirmationDialog(okClickListener: DialogInterface.OnClickListener) {
        // OK runs the caller's listener, and Cancel uses DeleteConfirmationListener.
        AlertDialog.Builder(context!!)
                .setTitle(R.string.poi_delete_confirmation)
                .setPositiveButton(R.string.button_ok, okClickListener)
                .setNegativeButton(R.string.button_cancel, DeleteConfirmationListener)
                .show()
    }

    /**
     * Rebuilds the list in the background, replaces the adapter's groups on the main thread and
     * expands the first group again when there is one.
     */
    fun reloadAdapterAsync(): Deferred<Unit> = GlobalScope.async(Dispatchers.Main) {
        val parentList = getParentListAsync().await()
        placesAdapter.setParentList(parentList, true)
        if(placesAdapter.itemCount > 0) placesAdapter.expandParent(0)
    }
}
