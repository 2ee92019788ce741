/*
 * Shows the time ranges of one rule and lets the user add, edit and delete them, returning the
 * final list as the activity result. The ranges, rule enum id and rule id come from the launching
 * intent. RuleDetailsListAdapter renders the ranges, and the view toggles between the list and an
 * empty view. Adding and editing both go through RuleTimePickerActivity under request code 30001.
 * When ruleId is zero or more, each change is applied to the rule loaded from PNDatabase and sent
 * with PortalApiClient.updatePlaceRule, and the list only changes after the server succeeds;
 * otherwise timeRanges is edited in memory.
 */
package com.veldevan.aftermarket.app.poi.ruleDetails

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.AbsBaseActivity
import com.veldevan.aftermarket.app.poi.db.PNDatabase
import com.veldevan.aftermarket.app.poi.db.entities.PNTimeRange
import com.veldevan.aftermarket.app.poi.db.relations.PNRuleFullSet
import com.veldevan.aftermarket.utils.preparePlaceRule
import com.veldevan.aftermarket.utils.showServerError
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.poi.PlaceRule

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_rule_details.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class RuleDetailsActivity : AbsBaseActivity(), RuleTimeRangeListListener {
    /**
     * Read from the intent with a default of -1. It is only handed back unchanged in the result.
     */
    private var ruleEnumId: Int = -1
    /**
     * Set to -1 in onCreate when the intent lacks it. Any value of zero or more selects the server
     * path, and onRemoteRuleUpdated overwrites it with the id the server returns.
     */
    var ruleId: Int = 0
    /**
     * onCreate makes this non-null before refreshList runs, and later code dereferences it with
     * !!.
     */
    var timeRanges: ArrayList<PNTimeRange>? = null
    private val listAdapter = RuleDetailsListAdapter(this)

    companion object {
        const val TIME_RANGES_EXTRA = "TIME_RANGES_EXTRA"
        const val RULE_ENUM_ID_EXTRA = "RULE_ENUM_ID_EXTRA"
        const val RULE_ID_EXTRA = "RULE_ID_EXTRA"

        // The ruleId default of -1 opens the screen in local-only editing mode.
        fun getActivityIntent(
                ctx: Context,
                timeRanges: ArrayList<PNTimeRange>?,
                ruleEnumId: Int,
                ruleId: Int = -1,
        ): Intent {
            return Intent(ctx, RuleDetailsActivity::class.java).apply {
                // A null list is allowed here; onCreate substitutes an empty list when the extra
                // is missing.
                putParcelableArrayListExtra(TIME_RANGES_EXTRA, timeRanges)
                putExtra(RULE_ENUM_ID_EXTRA, ruleEnumId)
                putExtra(RULE_ID_EXTRA, ruleId)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_rule_details)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.action_bar_text_poi_time)

        ruleEnumId = intent.getIntExtra(RULE_ENUM_ID_EXTRA, -1)
        ruleId = intent.getIntExtra(RULE_ID_EXTRA, -1)
        timeRanges = intent.getParcelableArrayListExtra(TIME_RANGES_EXTRA)
        if (timeRanges == null) timeRanges = ArrayList()

        // The layout manager is set first so the RecyclerView can lay out items once the adapter
        // is attached.
        recyclerView?.layoutManager = LinearLayoutManager(this)

        // Fills the adapter and picks list or empty view before the adapter is attached.
        refreshList()
        recyclerView?.adapter = listAdapter


        add_button?.setOnClickListener {
            // Called without a range, so the result is handled as a new entry. The request code
            // must match the one checked in onActivityResult.
            startActivityForResult(RuleTimePickerActivity.getActivityIntent(this), 30001)
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up takes the same path as Back, so a result is always set before finishing.
                saveAndFinish()
                return true
            }
        }
        // Returning false leaves other menu items to the default handling.
        return false
    }

    override fun onBackPressed() {
        saveAndFinish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 30001 && resultCode == Activity.RESULT_OK) {

            val timeRange = data?.getParcelableExtra<PNTimeRange>("EXTRA_TIME_RANGE")
            val timeRangeIndex = data?.getIntExtra("EXTRA_TIME_RANGE_INDEX", -1) // -1 == new item

            timeRange?.let { timeRangeToSave ->
                GlobalScope.launch(Dispatchers.Main) {
                    if (timeRangeIndex == -1) {   // 'timeRange' is new, appending
                        if (ruleId >= 0) {
                            // The new range is added to the stored rule's own list, not to
                            // timeRanges. The screen only shows it after the server update
                            // succeeds and onRemoteRuleUpdated copies the rule's ranges back.
                            val rule = getRuleFromDB(ruleId.toLong()).await()
                            rule.timeRanges?.add(timeRangeToSave)

                            val placeRule = preparePlaceRule(rule, rule.timeRanges, rule.rule.vehicleId)
                            PortalApiClient.getInstance()
                                    .updatePlaceRule(placeRule, rule.rule.id, object : ServiceCallback<ServiceResponse<Any>> {
                                        override fun onResult(result: ServiceResponse<Any>?) {
                                            if (result!!.isSuccessful) {
                                                // The server may return a different id, so the id is
                                                // read from the returned PlaceRule rather than
                                                // reused.
                                                val newRuleId = (result.result as PlaceRule).id
                                                onRemoteRuleUpdated(rule, newRuleId)
                                            } else {
                                                showServerError(result)
                                            }
                                        }
                                    })
                        } else {
                            // Local mode: the range lives only in this list until the result is
                            // returned.
                            timeRanges?.add(timeRangeToSave)
                            refreshList()
                        }
                    } else { // 'timeRange' is not new, needs updating
                        if (ruleId < 0) {
                            // The returned index names the entry to replace. For example, editing
                            // the item at position 2 returns index 2, and that slot is
                            // overwritten.
                            timeRanges?.set(timeRangeIndex!!, timeRangeToSave)
                            refreshList()
                        } else {
                            // Position-based replacement assumes the stored rule's ranges are in
                            // the same order as the displayed list.
                            val rule = getRuleFromDB(ruleId.toLong()).await()
                            rule.timeRanges?.set(timeRangeIndex!!, timeRangeToSave)

                            val placeRule = preparePlaceRule(rule, rule.timeRanges, rule.rule.vehicleId)
                            PortalApiClient.getInstance()
                                    .updatePlaceRule(placeRule, rule.rule.id, object : ServiceCallback<ServiceResponse<Any>> {
                                        override fun onResult(result: ServiceResponse<Any>?) {
                                            if (result!!.isSuccessful) {
                                                val newRuleId = (result.result as PlaceRule).id
                                                onRemoteRuleUpdated(rule, newRuleId)
                                            } else {
                                                showServerError(result)
                                            }
                                        }
                                    })
                        }
                    }
                }
            }

            // Logs the picked start time and days for each accepted result, whatever path it took.
            Log.i("TAG", "result: ${timeRange?.startTime} ${timeRange?.days}")
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun saveAndFinish() {
        val result = Intent().apply {
            // Casting to Serializable selects the putExtra overload that stores the whole list as
            // one value.
            putExtra(TIME_RANGES_EXTRA, timeRanges as Serializable?)
            putExtra(RULE_ENUM_ID_EXTRA, ruleEnumId)
            putExtra(RULE_ID_EXTRA, ruleId)
        }
        // The result is always RESULT_OK, even if nothing changed.
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    override fun onTimeRangeItemClicked(position: Int) {
        // Passes the current range and its position. onActivityResult treats any index other than
        // -1 as an edit at that position.
        startActivityForResult(RuleTimePickerActivity.getActivityIntent(this, timeRanges!![position], position), 30001)
    }

    override fun onTimeRangeDeleteButtonClicked(position: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            // Leaves early without changes if the list is missing.
            val timeRangeToRemove = timeRanges?.get(position) ?: return@launch

            // A ruleId of zero or more marks a stored rule, so the range is removed on the
            // server. Otherwise the range exists only in the list and is removed by position.
            if (ruleId >= 0) {
                val rule = getRuleFromDB(ruleId.toLong()).await()
                // Removal by position relies on the rule's stored ranges matching the displayed
                // order.
                rule.timeRanges?.removeAt(position)

                val placeRule = preparePlaceRule(rule, rule.timeRanges, rule.rule.vehicleId)
                PortalApiClient.getInstance()
                        .updatePlaceRule(placeRule, rule.rule.id, object : ServiceCallback<ServiceResponse<Any>> {
                            override fun onResult(result: ServiceResponse<Any>?) {
                                if (result!!.isSuccessful) {
                                    val newRuleId = (result.result as PlaceRule).id
                                    onRemoteRuleUpdated(rule, newRuleId)
                                } else {
                                    showServerError(result)
                                }
                            }
                        })
            } else {
                timeRanges?.removeAt(position)
                refreshList()
            }
        }
    }


    fun refreshList() {
        // setData returns whether there is anything to show. True shows the list, and false shows
        // the empty view instead.
        if (listAdapter.setData(timeRanges!!)) {
            recyclerView.visibility = View.VISIBLE
            empty_view.visibility = View.GONE
        } else {
            recyclerView.visibility = View.GONE
            empty_view.visibility = View.VISIBLE
            // show Empty View
        }
    }


    private fun saveTimeRangeToDB(timeRange: PNTimeRange) = GlobalScope.async {
        PNDatabase.getInstance(this@RuleDetailsActivity).timeRangeDao.insert(timeRange)
    }

    private fun updateTimeRangeToDB(timeRange: PNTimeRange) = GlobalScope.async {
        PNDatabase.getInstance(this@RuleDetailsActivity).timeRangeDao.update(timeRange)
    }

    private fun deleteTimeRangeFromDB(timeRange: PNTimeRange) = GlobalScope.async {
        PNDatabase.getInstance(this@RuleDetailsActivity).timeRangeDao.delete(timeRange)
    }

    /**
     * Runs the query on GlobalScope's default dispatcher. Callers await it from Main.
     */
    fun getRuleFromDB(ruleId: Long) = GlobalScope.async {
        PNDatabase.getInstance(this@RuleDetailsActivity).ruleFullSetDao.getRuleById(ruleId)
    }

    fun onRemoteRuleUpdated(rule: PNRuleFullSet, newRuleId: Long) = GlobalScope.async(Dispatchers.Main) {
        // Stores the new id so later edits target the updated server rule.
        this@RuleDetailsActivity.ruleId = newRuleId.toInt()

// Save rule to local DB with new Rule id
        GlobalScope.async {
            // The replacement is awaited before the list is rebuilt, so the database matches the
            // screen by the time refreshList runs.
            PNDatabase.getInstance(this@RuleDetailsActivity).replaceRule(rule, newRuleId) // Replace current rule in DB
        }.await()

        // Clearing and refilling keeps the same ArrayList instance, which saveAndFinish later
        // returns.
        timeRanges!!.clear()
        timeRanges!!.addAll(rule.timeRanges)
        refreshList()
    }

}
