/*
 * Drives the screen where place-notification rules are defined, using an expandable list held by
 * RulesAdapter. The list starts with a single quick-definition section. Picking a quick rule
 * rebuilds it in tutorial mode; choosing advanced mode rebuilds it with every section open.
 * Parameter screens return their results through onActivityResult, which patches the matching
 * child rows in place. validateData checks the selections, unlocks tutorial sections and styles
 * the save button. Saving sends one rule for each selected vehicle × location × rule combination
 * to PortalApiClient.
 */
package com.veldevan.aftermarket.app.poi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.poi.accordion.models.ChildItem
import com.veldevan.aftermarket.app.poi.accordion.models.RuleChildItem
import com.veldevan.aftermarket.app.poi.accordion.models.RulesDefParentItem
import com.veldevan.aftermarket.app.poi.accordion.models.SelectableChildItem
import com.veldevan.aftermarket.app.poi.accordion.rulesDefAccordion.RulesAccordionClickListener
import com.veldevan.aftermarket.app.poi.accordion.rulesDefAccordion.RulesAdapter
import com.veldevan.aftermarket.app.poi.db.PNDatabase
import com.veldevan.aftermarket.app.poi.db.entities.PNLocation
import com.veldevan.aftermarket.app.poi.db.entities.PNRule
import com.veldevan.aftermarket.app.poi.db.entities.PNTimeRange
import com.veldevan.aftermarket.app.poi.ruleDetails.RuleDetailsActivity
import com.veldevan.aftermarket.app.poi.ruleDetails.RuleReachAnotherLocationActivity
import com.veldevan.aftermarket.app.shares_screen.SharesActivity
import com.veldevan.aftermarket.dal.InsuredVehicleTable
import com.veldevan.aftermarket.utils.preparePlaceRule
import com.veldevan.portalapiclient.PortalApiClient
import kotlinx.android.synthetic.main.fragment_rules_definition.*
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * A simple [Fragment] subclass.
 *
 */
@Suppress("NAME_SHADOWING")
class RulesDefinitionFragment : Fragment(), RulesAccordionClickListener {
    /**
     * Set by onQuickDefClicked and cleared by onAdvancedModeChosen. validateData unlocks
     * grayed-out sections only while it is true.
     */
    private var tutorialModeChosen = false
    /**
     * Assigned inside the coroutine started in onViewCreated, so it is not ready when
     * onViewCreated returns. onResume checks isInitialized before touching it.
     */
    internal lateinit var adapter: RulesAdapter

    /**
     * Read once by getVehicleChildList, which selects the matching vehicle row and then sets this
     * back to null. Later rebuilds of the vehicle list therefore do not select it again.
     */
    var preselectedVehicleId: Int? = null

    internal var fragmentEventsListener: IPlaceNotificationFragmentEvents? = null

    /**
     * Tags that mark the push and email rows of the receiving-method section. generateAndSaveRules
     * looks for these exact tags to set isByPush and isByEmail.
     */
    private companion object {
        private const val RECEIVING_METHOD_PUSH_KEY = 1
        private const val RECEIVING_METHOD_EMAIL_KEY = 2
    }

    /**
     * Only inflates the layout. The list and adapter are built in onViewCreated.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_rules_definition, container, false)
    }

    /**
     * Skips the vehicle refresh on the first onResume after the view is created. onPause sets it
     * to false, so every later onResume rebuilds the vehicle rows once, for example after
     * returning from SharesActivity.
     */
    private var vehiclesUpdated: Boolean = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list built just below already reads the vehicles, so the first resume does not need
        // to reload them.
        vehiclesUpdated = true
        // The adapter is created on the main dispatcher. Any state saved in onSaveInstanceState is
        // restored into it before it is attached to the RecyclerView.
        GlobalScope.launch(Dispatchers.Main) {
            val initialParentItems = prepareInitialParentItems()
            adapter = RulesAdapter(activity!!, initialParentItems, this@RulesDefinitionFragment)
            // The state is applied to the initial list, which holds only the quick-definition
            // section.
            adapter.onRestoreInstanceState(savedInstanceState)
            rules_recycler_view?.adapter = adapter
            rules_recycler_view?.layoutManager = LinearLayoutManager(context)
            (rules_recycler_view.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            // Opens the quick-definition section so its choices are visible at once.
            if (adapter.itemCount > 0) {
                adapter.expandParent(0)
            }
        }

        save_button.setOnClickListener { savePlaceNotification() }
    }

    /**
     * Rebuilds the vehicle section only when the adapter exists and the flag was reset by an
     * earlier onPause.
     */
    override fun onResume() {
        super.onResume()
        if (this::adapter.isInitialized && !vehiclesUpdated) {
            updateVehiclesSection()
            vehiclesUpdated = true
        }
    }

    /**
     * Marks the vehicle list as stale, so the next onResume reloads it.
     */
    override fun onPause() {
        super.onPause()
        vehiclesUpdated = false
    }

    /**
     * Writes the adapter's state so onViewCreated can pass it to onRestoreInstanceState when the
     * view is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        adapter.onSaveInstanceState(outState)
    }

    /**
     * Request code 10001 is shared with onAddLocationClicked. Its RESULT_OK reloads the whole
     * location section, whether a location was edited or added.
     */
    override fun onLocationClicked(locationId: Int) {
        startActivityForResult(AddLocationActivity.getActivityIntent(context!!, locationId), 10001)
    }

    override fun onAddLocationClicked() {
        startActivityForResult(AddLocationActivity.getActivityIntent(context!!), 10001)
    }

    /**
     * No branch in onActivityResult handles 10006. The vehicle list is refreshed instead by the
     * onPause/onResume pair when this fragment becomes visible again.
     */
    override fun onAddVehicleClicked() {
        startActivityForResult(Intent(context, SharesActivity::class.java), 10006)
    }

    /**
     * Sends REACH_ANOTHER_POI_IN_GIVEN_TIME to its own screen with the current secondary location
     * and duration (request 10003). Every other rule goes to RuleDetailsActivity with a copy of
     * its time ranges and its ruleEnumId (request 10002). A null time-range list is sent as an
     * empty ArrayList.
     */
    override fun onSetRuleParamsClicked(
        rule: Rule,
        timeRanges: List<PNTimeRange>?,
        secondaryLocationId: Long?,
        timeToReachSecondaryLocation: Long?
    ) {
        if (rule == Rule.REACH_ANOTHER_POI_IN_GIVEN_TIME) {
            startActivityForResult(
                    RuleReachAnotherLocationActivity.getActivityIntent(context!!, secondaryLocationId, timeToReachSecondaryLocation),
                    10003
            )
        } else {
            startActivityForResult(
                    RuleDetailsActivity.getActivityIntent(context!!, ArrayList(timeRanges ?: emptyList()), rule.ruleEnumId),
                    10002
            )
        }
    }

    /**
     * Rebuilds the list with all five sections unlocked and no rule preselected, then opens the
     * first section and shows the save button.
     */
    override fun onAdvancedModeChosen() {
        GlobalScope.launch(Dispatchers.Main) {
            tutorialModeChosen = false
            val parentItems = prepareParentItems()
            // The whole parent list is replaced, so all earlier selections are dropped.
            adapter.setParentList(parentItems, false)
            if (adapter.itemCount > 0) {
                adapter.expandParent(0)
            }
            save_button.visibility = View.VISIBLE
        }
    }

    /**
     * Builds the tutorial layout with the chosen rule already selected. The location and rule
     * sections start grayed out and locked.
     */
    override fun onQuickDefClicked(ruleEnumId: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            tutorialModeChosen = true
            val parentItems = prepareTutorialModeParentItems(ruleEnumId)
            adapter.setParentList(parentItems, false)
            // Opens the quick-definition and vehicle sections, but only when the adapter reports
            // more than one item.
            if (adapter.itemCount > 1) {
                adapter.expandParent(0)
                adapter.expandParent(1)
            }
            // Runs once now, so a preselected vehicle can unlock the location section straight
            // away and the save button gets its style.
            validateData()
            save_button.visibility = View.VISIBLE
        }
    }

    /**
     * Rows that take parameters are redrawn after their switch flips. Every switch change then
     * revalidates, which also drives the tutorial unlocking.
     */
    override fun onSwitchChanged(childItem: ChildItem) {
        // rule item with parameters
        if (childItem.type == RulesAdapter.CHILD_RULE_WITH_PARAMS) {
            updateRuleItem(childItem)
        }
        validateData()
    }

    /**
     * Results with any code other than RESULT_OK are ignored, and the list stays as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            10001 -> if (resultCode == Activity.RESULT_OK) {
                updateLocationsSection()
            }
            10002 -> if (resultCode == Activity.RESULT_OK) {
                updateRuleItemParams(data)
            }
            10003 -> if (resultCode == Activity.RESULT_OK) {
                updateRuleReachAnotherLocItem(data)
            }
        }
    }

    /**
     * Reloads the locations off the main thread, then swaps them into the location section on the
     * main thread.
     */
    private fun updateLocationsSection() {
        GlobalScope.launch(Dispatchers.Main) {
            val newLocationsChildList = getLocationChildListAsync().await()
            val parentList = adapter.getParentList()
            // locations section
            val parentItemPosition = parentList.indexOfFirst { it.type == RulesAdapter.PARENT_LOCATION }
            // Expects the location section to be in the current parent list.
            val currentParent = adapter.getParentList()[parentItemPosition]
            val oldChildItems = currentParent?.childItems
            // keep the selection of locations that were already listed
            newLocationsChildList.forEach { newItem ->
                val oldItem = oldChildItems?.find { it.tag == newItem.tag }
                // Rows are matched by tag, which is the location id. A location that was selected
                // before the reload stays selected, while a new location starts unselected.
                if (oldItem is SelectableChildItem && newItem is SelectableChildItem) {
                    newItem.selected = oldItem.selected
                }
            }
            // The old rows are reported as removed and the new ones as inserted. Example: 2
            // locations plus the "new location" row give oldSize 3; after one is added, 4 rows are
            // inserted.
            val oldSize = oldChildItems?.size ?: 0
            adapter.notifyChildRangeRemoved(parentItemPosition, 0, oldSize)
            adapter.getParentList()[parentItemPosition]?.childItems = newLocationsChildList
            adapter.notifyChildRangeInserted(parentItemPosition, 0, newLocationsChildList.size)
        }
    }

    /**
     * Finds the rule row whose ruleEnumId matches the returned extra and stores the returned time
     * ranges on it. When the extra is missing, the id is -1, so no row matches and nothing
     * changes.
     */
    private fun updateRuleItemParams(data: Intent?) {
        val ruleEnumId = data?.getIntExtra("RULE_ENUM_ID_EXTRA", -1) ?: -1
        val resultTimelines = data?.getParcelableArrayListExtra<PNTimeRange>("TIME_RANGES_EXTRA")
        val parentList = adapter.getParentList()
        // rules section
        val ruleParentIndex = parentList.indexOfFirst { it.type == RulesAdapter.PARENT_RULES }
        val childItems = adapter.getParentList()[ruleParentIndex]?.childItems
        // Stays -1 when the child list is null, so the guard below skips the update.
        val ruleItemIndex = childItems?.indexOfFirst { it is RuleChildItem && it.rule.ruleEnumId == ruleEnumId } ?: -1
        if (ruleItemIndex > -1) {
            val ruleItem = adapter.getParentList()[ruleParentIndex]?.childItems?.getOrNull(ruleItemIndex)
            if (ruleItem is RuleChildItem) {
                // The stored list may be null when the extra is absent. validateData then rejects
                // the rule because it has no ranges.
                ruleItem.timeRanges = resultTimelines
                adapter.notifyChildChanged(ruleParentIndex, ruleItemIndex)
                validateData()
            }
        }
    }

    /**
     * Only one row can hold this rule, so the row is found by rule, not by the id in the result.
     */
    private fun updateRuleReachAnotherLocItem(data: Intent?) {
        val parentList = adapter.getParentList()
        // rules section
        val ruleParentIndex = parentList.indexOfFirst { it.type == RulesAdapter.PARENT_RULES }
        val childItems = adapter.getParentList()[ruleParentIndex]?.childItems
        val ruleItemIndex = childItems?.indexOfFirst { it is RuleChildItem && it.rule == Rule.REACH_ANOTHER_POI_IN_GIVEN_TIME } ?: -1
        if (ruleItemIndex > -1) {
            // The location list is loaded on a background thread to turn the returned id into a
            // display name. The row is updated back on the main thread.
            GlobalScope.launch(Dispatchers.Main) {
                // A missing extra yields -1 for the id or the duration. validateData treats any
                // value below 1 as not set.
                val secondaryLocationId = data?.getLongExtra("LOCATION_EXTRA", -1L)
                val secondaryLocations = loadLocationsListAsync().await()
                // If no stored location has the returned id, the name becomes null.
                val secondaryLocationName = secondaryLocations.firstOrNull { secondaryLocationId != null && it.id == secondaryLocationId }?.name
                val timeToReachSecondaryLocation = data?.getLongExtra("DURATION_EXTRA", -1L)
                val ruleItem = adapter.getParentList()[ruleParentIndex]?.childItems?.getOrNull(ruleItemIndex)
                if (ruleItem is RuleChildItem) {
                    ruleItem.secondaryLocationId = secondaryLocationId
                    ruleItem.secondaryLocationName = secondaryLocationName
                    ruleItem.timeToReachSecondaryLocation = timeToReachSecondaryLocation
                    adapter.notifyChildChanged(ruleParentIndex, ruleItemIndex)
                    validateData()
                }
            }
        }
    }

    /**
     * Runs synchronously on the main thread. It does nothing while the vehicle section is absent,
     * as in the initial quick-definition-only list.
     */
    private fun updateVehiclesSection() {
        val newVehiclesChildList = getVehicleChildList()
        val parentList = adapter.getParentList()
        // vehicles section
        val parentItemPosition = parentList.indexOfFirst { it.type == RulesAdapter.PARENT_VEHICLE }
        if (parentItemPosition >= 0) {
            val currentParent = adapter.getParentList()[parentItemPosition]
            val oldChildItems = currentParent?.childItems
            // keep the selection of vehicles that were already listed
            newVehiclesChildList.forEach { newItem ->
                val oldItem = oldChildItems?.find { it.tag == newItem.tag }
                if (oldItem is SelectableChildItem && newItem is SelectableChildItem) {
                    newItem.selected = oldItem.selected
                }
            }
            // Same remove-then-insert pattern as the location section. Earlier selections carry
            // over by tag, which is policyVehicleUnitId.
            adapter.notifyChildRangeRemoved(parentItemPosition, 0, oldChildItems?.size ?: 0)
            adapter.getParentList()[parentItemPosition]?.childItems = newVehiclesChildList
            adapter.notifyChildRangeInserted(parentItemPosition, 0, newVehiclesChildList.size)
        }
    }

    /**
     * Looks the row up by equality in the rule section and redraws only that row. If the row or
     * the section is not found, nothing happens.
     */
    private fun updateRuleItem(ruleItem: ChildItem) {
        val parentList = adapter.getParentList()
        // rules section
        val ruleParentIndex = parentList.indexOfFirst { it.type == RulesAdapter.PARENT_RULES }
        if (ruleParentIndex >= 0) {
            val ruleItemIndex = adapter.getParentList()[ruleParentIndex]?.childItems?.indexOf(ruleItem)
            if (ruleItemIndex != null && ruleItemIndex >= 0) {
                adapter.notifyChildChanged(ruleParentIndex, ruleItemIndex)
            }
        }
    }

    /**
     * Builds the first list shown. It has one section, with the five quick rules and an item for
     * switching to advanced mode. Its clicksEnabled is false.
     */
    private fun prepareInitialParentItems(): List<RulesDefParentItem> {
        val quickDefParent = RulesDefParentItem(
                getString(
                        R.string.poi_section_quick_definition
                ),
                RulesAdapter.PARENT_QUICK_DEF,
                getQuickDefChildListWithAdvancedModeItem()
        )
        quickDefParent.clicksEnabled = false
        return listOf(
                quickDefParent
        )
    }

    /**
     * Tutorial order is quick definition, vehicles, locations, rules. There is no receiving-method
     * section, so rules saved from this mode find no receiving method selected.
     */
    private suspend fun prepareTutorialModeParentItems(preselectedRuleId: Int): List<RulesDefParentItem> {
        val quickDefParent = RulesDefParentItem(
                getString(
                        R.string.poi_section_quick_definition
                ),
                RulesAdapter.PARENT_QUICK_DEF,
                getQuickDefChildList()
        )

        val vehiclesParent = RulesDefParentItem(
                getString(
                        R.string.poi_section_vehicle
                ),
                RulesAdapter.PARENT_VEHICLE,
                getVehicleChildList()
        )

        val locationsParent = RulesDefParentItem(
                getString(
                        R.string.poi_section_location
                ),
                RulesAdapter.PARENT_LOCATION,
                getLocationChildListAsync().await()
        )
        // Locked until checkToUnlockSections sees at least one selected vehicle.
        locationsParent.grayedOut = true
        locationsParent.clicksEnabled = false

        val rulesParent = RulesDefParentItem(
                getString(R.string.poi_section_rules), RulesAdapter.PARENT_RULES,
                getRulesChildList(preselectedRuleId)
        )
        // Locked until at least one vehicle and at least one location are selected.
        rulesParent.grayedOut = true
        rulesParent.clicksEnabled = false
        return listOf(quickDefParent, vehiclesParent, locationsParent, rulesParent)
    }

    /**
     * Suspends only while the locations load. The vehicle list is read directly on the calling
     * thread.
     */
    private suspend fun prepareParentItems(): List<RulesDefParentItem> {
        val quickDefParent = RulesDefParentItem(
                getString(
                        R.string.poi_section_quick_definition
                ),
                RulesAdapter.PARENT_QUICK_DEF,
                getQuickDefChildList()
        )

        val vehiclesParent = RulesDefParentItem(
                getString(
                        R.string.poi_section_vehicle
                ),
                RulesAdapter.PARENT_VEHICLE,
                getVehicleChildList()
        )

        val locationsParent = RulesDefParentItem(
                getString(
                        R.string.poi_section_location
                ),
                RulesAdapter.PARENT_LOCATION,
                getLocationChildListAsync().await()
        )

        val rulesParent = RulesDefParentItem(
                getString(R.string.poi_section_rules), RulesAdapter.PARENT_RULES,
                getRulesChildList()
        )

        val receivingMethodsParent = RulesDefParentItem(
                getString(R.string.poi_section_receiving_method), RulesAdapter.PARENT_RECEIVING_METHOD,
                getReceivingMethodsChildList()
        )

        // Sections are found by their type everywhere else, so this order affects only what is
        // displayed.
        return listOf(
                quickDefParent, vehiclesParent, locationsParent, rulesParent,
                receivingMethodsParent
        )
    }

    /**
     * Each row's third argument is the ruleEnumId. onQuickDefClicked receives it as the rule to
     * preselect.
     */
    private fun getQuickDefChildList(): List<ChildItem> {
        return listOf(
                ChildItem(getString(R.string.poi_quick_leaving), RulesAdapter.CHILD_QUICK_DEF, Rule.NOTIFY_WHEN_LEAVING.ruleEnumId),
                ChildItem(getString(R.string.poi_quick_arriving), RulesAdapter.CHILD_QUICK_DEF, Rule.NOTIFY_WHEN_ARRIVING.ruleEnumId),
                ChildItem(getString(R.string.poi_quick_be_in_given_time), RulesAdapter.CHILD_QUICK_DEF, Rule.MUST_BE_IN_GIVEN_TIME.ruleEnumId),
                ChildItem(getString(R.string.poi_quick_leave_in_given_time), RulesAdapter.CHILD_QUICK_DEF, Rule.MUST_LEAVE_IN_GIVEN_TIME.ruleEnumId),
                ChildItem(getString(R.string.poi_quick_reach_another_poi_in_given_time), RulesAdapter.CHILD_QUICK_DEF, Rule.REACH_ANOTHER_POI_IN_GIVEN_TIME.ruleEnumId)
        )
    }

    /**
     * The same five rows plus a trailing row with no rule id, whose type lets the adapter tell the
     * advanced-mode switch apart.
     */
    private fun getQuickDefChildListWithAdvancedModeItem(): List<ChildItem> {
        return listOf(
                ChildItem(getString(R.string.poi_quick_leaving), RulesAdapter.CHILD_QUICK_DEF, Rule.NOTIFY_WHEN_LEAVING.ruleEnumId),
                ChildItem(getString(R.string.poi_quick_arriving), RulesAdapter.CHILD_QUICK_DEF, Rule.NOTIFY_WHEN_ARRIVING.ruleEnumId),
                ChildItem(getString(R.string.poi_quick_be_in_given_time), RulesAdapter.CHILD_QUICK_DEF, Rule.MUST_BE_IN_GIVEN_TIME.ruleEnumId),
                ChildItem(getString(R.string.poi_quick_leave_in_given_time), RulesAdapter.CHILD_QUICK_DEF, Rule.MUST_LEAVE_IN_GIVEN_TIME.ruleEnumId),
                ChildItem(getString(R.string.poi_quick_reach_another_poi_in_given_time), RulesAdapter.CHILD_QUICK_DEF, Rule.REACH_ANOTHER_POI_IN_GIVEN_TIME.ruleEnumId),
                ChildItem(getString(R.string.poi_switch_to_advanced_mode), RulesAdapter.CHILD_ADVANCED_MODE)
        )
    }

    /**
     * Builds one selectable row per non-null vehicle record, tagged with its policyVehicleUnitId,
     * and ends with the "add shared vehicle" row.
     */
    private fun getVehicleChildList(): List<ChildItem> {
        val table = InsuredVehicleTable(context)
        val vehiclesFromDB = table.all
        // The table is disposed as soon as all records have been read, before any row is built.
        table.dispose()
        val vehicleChildItems = ArrayList<ChildItem>()
        // mapNotNull drops null records. Because of the null-safe run, no row is produced for
        // them.
        vehicleChildItems.addAll(vehiclesFromDB
                .mapNotNull {
                    val item = it?.run {
                        SelectableChildItem(
                        fullFriendlyName,
                        RulesAdapter.CHILD_VEHICLE,
                        policyVehicleUnitId
                    ) }.apply {
                        // Consumes the preselection so it applies to one build only.
                        if (it != null && it.policyVehicleUnitId == preselectedVehicleId) {
                            this?.selected = true
                            //reset preselected to prevent selection on further screen rotations/resumes
                            preselectedVehicleId = null
                        }
                    }
                    item
                }
        )

        // This row is a plain ChildItem. Filters that cast rows to SelectableChildItem check
        // CHILD_VEHICLE first, so they skip it.
        vehicleChildItems.add(ChildItem(getString(R.string.poi_add_shared_vehicle), RulesAdapter.CHILD_ADD_VEHICLE))
        return vehicleChildItems
    }

    /**
     * Runs on the default dispatcher, so the database read stays off the main thread. Each
     * location becomes a selectable row tagged with its Long id converted to Int, and a trailing
     * row is added for creating a new location.
     */
    private fun getLocationChildListAsync(): Deferred<ArrayList<ChildItem>> {
        return GlobalScope.async {
            val list = ArrayList<ChildItem>()
            val locations = loadLocationsList()
            list.addAll(locations.map {
                SelectableChildItem(
                    it.name,
                    RulesAdapter.CHILD_LOCATION,
                    it.id.toInt())
            })
            list.add(ChildItem(getString(R.string.poi_new_location), RulesAdapter.CHILD_ADD_LOCATION))
            list
        }
    }

    /**
     * Used when only the PNLocation records are needed, such as resolving a secondary location's
     * name.
     */
    private fun loadLocationsListAsync(): Deferred<List<PNLocation>> {
        return GlobalScope.async {
            loadLocationsList()
        }
    }

    /**
     * Blocking DAO read. Callers run it inside GlobalScope.async so it stays off the main thread.
     */
    private fun loadLocationsList(): List<PNLocation> {
        val instance = MyApplication.getInstance()
        val pnDatabase = PNDatabase.getInstance(instance.applicationContext)
        val locationsDao = pnDatabase.locationDao
        return locationsDao.all
    }

    /**
     * Every rule row starts unselected, except any row whose ruleEnumId equals preselectedRuleId.
     */
    private fun getRulesChildList(preselectedRuleId: Int = -1): List<ChildItem> {
        // 106: rule without parameters, 107: rule with parameters
        val rules = listOf(
                RuleChildItem(Rule.NOTIFY_WHEN_LEAVING, RulesAdapter.CHILD_RULE_SIMPLE),
                RuleChildItem(Rule.NOTIFY_WHEN_ARRIVING, RulesAdapter.CHILD_RULE_SIMPLE),
                RuleChildItem(Rule.MUST_BE_IN_GIVEN_TIME, RulesAdapter.CHILD_RULE_WITH_PARAMS),
                RuleChildItem(Rule.MUST_LEAVE_IN_GIVEN_TIME, RulesAdapter.CHILD_RULE_WITH_PARAMS),
                RuleChildItem(Rule.REACH_ANOTHER_POI_IN_GIVEN_TIME, RulesAdapter.CHILD_RULE_WITH_PARAMS)
        )

        rules.forEach {
            if (it.rule.ruleEnumId == preselectedRuleId) {
                it.selected = true
            }
        }

        return rules
    }

    /**
     * Both rows start unselected. They are told apart only by the companion tags.
     */
    private fun getReceivingMethodsChildList(): List<ChildItem> {
        return listOf(
                SelectableChildItem(
                getString(R.string.poi_receiving_push),
                RulesAdapter.CHILD_RECEIVING_METHOD,
                RECEIVING_METHOD_PUSH_KEY
            ),
                SelectableChildItem(
                getString(R.string.poi_receiving_email),
                RulesAdapter.CHILD_RECEIVING_METHOD,
                RECEIVING_METHOD_EMAIL_KEY
            )
        )
    }

    /**
     * Invalid input shows a toast and sends nothing. Valid input hands this fragment and the
     * launched coroutine's scope to PlaceNotificationRulesSaver.
     */
    private fun savePlaceNotification() {
        val validationSuccessful = validateData()
        if (!validationSuccessful) {
            Toast.makeText(context, getString(R.string.toast_fill_required_data), Toast.LENGTH_SHORT).show()
        } else {
            GlobalScope.launch(Dispatchers.Main) {
                    PlaceNotificationRulesSaver(this@RulesDefinitionFragment)(this)
            }
        }
    }

    /**
     * Sends one createPlaceRule request per combination and returns how many were started. Each
     * SaveRuleResultCallback receives the full selection and the caller's callback. The progress
     * overlay is shown before each request is sent.
     */
    suspend fun generateAndSaveRules(callback: () -> Unit): Int {
        var sent = 0
        val parentList = adapter.getParentList()
        // Both the type check and the selected flag are required, so the trailing "add" row is
        // never cast.
        val selectedVehiclesList = parentList.firstOrNull { it.type == RulesAdapter.PARENT_VEHICLE }?.childList?.filter { it.type == RulesAdapter.CHILD_VEHICLE && (it as SelectableChildItem).selected }
        val selectedLocationsList = parentList.firstOrNull { it.type == RulesAdapter.PARENT_LOCATION }?.childList?.filter { it.type == RulesAdapter.CHILD_LOCATION && (it as SelectableChildItem).selected }
        // The rules section has no type filter, so every child in it must be castable to
        // SelectableChildItem.
        val selectedRulesList = parentList.firstOrNull { it.type == RulesAdapter.PARENT_RULES }?.childList?.filter { (it as SelectableChildItem).selected }
        // Null when the section is absent, as in tutorial mode. The callbacks then receive an
        // empty list and both flags below are false.
        val selectedReceivingMethods = parentList.firstOrNull { it.type == RulesAdapter.PARENT_RECEIVING_METHOD }?.childList?.filter { (it as SelectableChildItem).selected }

        // Example: 2 vehicles, 3 locations and 1 rule give 2 × 3 × 1 = 6 requests, and the method
        // returns 6. If any of the three lists is empty or null, nothing is sent and the result is
        // 0.
        selectedVehiclesList?.forEach { vehicleItem ->
            selectedLocationsList?.forEach { locationItem ->
                selectedRulesList?.forEach { ruleItem ->
                    if (ruleItem is RuleChildItem) {
                        // The flags depend only on the receiving-method selection, so they are the
                        // same for every combination.
                        val isByPush = selectedReceivingMethods?.any { it.tag == RECEIVING_METHOD_PUSH_KEY } == true
                        val isByEmail = selectedReceivingMethods?.any { it.tag == RECEIVING_METHOD_EMAIL_KEY } == true
                        // The same fixed value and active flag go into every rule and into its
                        // callback.
                        val cooldownPeriod = 600
                        val isActive = true
                        val rule = preparePlaceRule(
                                ruleItem,
                                vehicleItem.tag,
                                locationItem,
                                isByPush,
                                isByEmail,
                                cooldownPeriod,
                                isActive
                        )
                        this@RulesDefinitionFragment.view!!.findViewById<FrameLayout>(R.id.progress).visibility = View.VISIBLE
                        // Counts requests as they are sent. It does not count successful
                        // responses.
                        sent++
                        PortalApiClient.getInstance().createPlaceRule(
                                rule, SaveRuleResultCallback(
                                ruleItem,
                                cooldownPeriod,
                                isByPush,
                                isByEmail,
                                locationItem,
                                vehicleItem,
                                this,
                            selectedLocationsList,
                            selectedRulesList,
                            selectedReceivingMethods ?: emptyList(),
                            callback
                        )
                        )
                    }
                }
            }
        }
        return sent
    }

    /**
     * The result is true only when at least one vehicle, one location and one rule are selected
     * and every selected parameterised rule has its parameters. The same pass also unlocks
     * tutorial sections and sets the save button's background.
     */
    private fun validateData(): Boolean {
        val parentList = adapter.getParentList()

        val selectedVehiclesList = parentList.firstOrNull { it.type == RulesAdapter.PARENT_VEHICLE }?.childList?.filter { it.type == RulesAdapter.CHILD_VEHICLE && (it as SelectableChildItem).selected }
        val selectedLocationsList = parentList.firstOrNull { it.type == RulesAdapter.PARENT_LOCATION }?.childList?.filter { it.type == RulesAdapter.CHILD_LOCATION && (it as SelectableChildItem).selected }
        val selectedRulesList = parentList.firstOrNull { it.type == RulesAdapter.PARENT_RULES }?.childList?.filter { (it as SelectableChildItem).selected }

        // A missing section counts as having no selection.
        var validationSuccessful = selectedVehiclesList != null && selectedVehiclesList.isNotEmpty() &&
                selectedLocationsList != null && selectedLocationsList.isNotEmpty() &&
                selectedRulesList != null && selectedRulesList.isNotEmpty()

        // Parameters are checked only for selected rows of type CHILD_RULE_WITH_PARAMS. Simple
        // rules always pass.
        selectedRulesList?.forEach { selectedRuleChild ->
            if (selectedRuleChild is RuleChildItem && selectedRuleChild.type == RulesAdapter.CHILD_RULE_WITH_PARAMS && selectedRuleChild.selected) {
                when (selectedRuleChild.rule) {
                    Rule.MUST_BE_IN_GIVEN_TIME, Rule.MUST_LEAVE_IN_GIVEN_TIME -> {
                        // A null or empty time-range list fails. Example: MUST_BE_IN_GIVEN_TIME
                        // selected but never configured makes the result false, even though the
                        // vehicle, location and rule selections exist.
                        if (selectedRuleChild.timeRanges == null || selectedRuleChild.timeRanges.isNullOrEmpty()) {
                            validationSuccessful = false
                        }
                    }
                    Rule.REACH_ANOTHER_POI_IN_GIVEN_TIME -> {
                        // Both the secondary location id and the duration must be at least 1. The
                        // -1 defaults stored when an extra was missing therefore fail here.
                        if (selectedRuleChild.secondaryLocationId == null || selectedRuleChild.secondaryLocationId!! < 1 || selectedRuleChild.timeToReachSecondaryLocation == null || selectedRuleChild.timeToReachSecondaryLocation!! < 1) {
                            validationSuccessful = false
                        }
                    }
                    else -> {}
                }
            }
        }

        // Advanced mode never grays out sections, so this step runs only in tutorial mode.
        if (tutorialModeChosen) {
            checkToUnlockSections(parentList, selectedVehiclesList, selectedLocationsList)
        }

        // The button keeps its click listener either way. savePlaceNotification runs validateData
        // again and shows a toast when it fails.
        save_button.setBackgroundResource(
                if (validationSuccessful) {
                    R.drawable.mzone_button
                } else {
                    R.drawable.mzone_button_disabled
                }
        )

        return validationSuccessful
    }

    /**
     * Unlocks at most one section per call, because `when` runs only the first matching branch.
     */
    private fun checkToUnlockSections(
            parentList: List<RulesDefParentItem>,
            selectedVehiclesList: List<ChildItem>?,
            selectedLocationsList: List<ChildItem>?
    ) {
        val locationsParent = parentList.firstOrNull { it.type == RulesAdapter.PARENT_LOCATION }
        val rulesParent = parentList.firstOrNull { it.type == RulesAdapter.PARENT_RULES }

        when {
            // Example: choosing a vehicle unlocks and opens locations. Once locations are unlocked
            // this branch no longer matches, so a later location choice reaches the next branch
            // and unlocks rules.
            selectedVehiclesList != null && selectedVehiclesList.isNotEmpty() && locationsParent != null && locationsParent.grayedOut -> {
                locationsParent.grayedOut = false
                locationsParent.clicksEnabled = true
                adapter.notifyParentChanged(parentList.indexOf(locationsParent))
                adapter.expandParent(locationsParent)
            }
            // Needs at least one vehicle and at least one location selected, with the rules
            // section still grayed out.
            selectedVehiclesList != null && selectedVehiclesList.isNotEmpty() && selectedLocationsList != null && selectedLocationsList.isNotEmpty() && rulesParent != null && rulesParent.grayedOut -> {
                rulesParent.grayedOut = false
                rulesParent.clicksEnabled = true
                adapter.notifyParentChanged(parentList.indexOf(rulesParent))
                adapter.expandParent(rulesParent)
            }
        }
    }

    /**
     * Inserts the rule on a background coroutine. The deferred result is whatever ruleDao.insert
     * returns.
     */
    fun saveRuleToDB(rule: PNRule?): Deferred<Long?> {
        return GlobalScope.async {
            val pnDatabase = PNDatabase.getInstance(context)
            pnDatabase.ruleDao.insert(rule)
        }
    }

    /**
     * Spreads the list into the DAO's vararg insert, so all ranges go in a single call.
     */
    fun saveTimeRangesToDB(timeRanges: List<PNTimeRange>): Deferred<Unit> {
        return GlobalScope.async {
            val pnDatabase = PNDatabase.getInstance(context)
            val timeRangeDao = pnDatabase.timeRangeDao
            timeRangeDao.insert(*timeRanges.toTypedArray())
        }
    }

    /**
     * Single-item form of saveTimeRangesToDB. It also runs on a background coroutine.
     */
    internal fun saveTimeRangeToDB(timeRange: PNTimeRange): Deferred<Unit> {
        return GlobalScope.async {
            val pnDatabase = PNDatabase.getInstance(context)
            val timeRangeDao = pnDatabase.timeRangeDao
            timeRangeDao.insert(timeRange)
        }
    }
}
