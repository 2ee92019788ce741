/*
 * Lets the user pick one other location and a duration for a rule, then hands both back to the
 * caller. Callers build the launch intent with getActivityIntent. onCreate reads its extras into
 * duration, selectedLocationId and ruleId, and loadData fills the adapter from the location table.
 * The adapter reports taps through the listener methods, which change those fields and reload the
 * list so the rows redraw from them. Leaving by back or the up arrow runs saveAndFinish, which
 * returns the three values under the same extra keys.
 */
package com.veldevan.aftermarket.app.poi.ruleDetails

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.AbsBaseActivity
import com.veldevan.aftermarket.app.DurationPickerDialog
import com.veldevan.aftermarket.app.poi.db.PNDatabase
import com.veldevan.aftermarket.app.poi.db.entities.PNLocation
import kotlinx.android.synthetic.main.activity_rule_another_location.*
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class RuleReachAnotherLocationActivity : AbsBaseActivity(), RuleReachAnotherLocationListener, DurationPickerDialog.DurationPickerDialogListener {

    companion object {
        const val LOCATION_EXTRA = "LOCATION_EXTRA"
        const val DURATION_EXTRA = "DURATION_EXTRA"
        const val RULE_ID_EXTRA = "RULE_ID_EXTRA"

        /**
         * ruleId defaults to -1, which is also the value onCreate falls back to when the extra is
         * missing.
         */
        fun getActivityIntent(ctx: Context, secondaryLocationId: Long?, timeToReachSecondaryLocation: Long?, ruleId: Int = -1): Intent {
            val intent = Intent(ctx, RuleReachAnotherLocationActivity::class.java)
            intent.putExtra(LOCATION_EXTRA, secondaryLocationId)
            intent.putExtra(DURATION_EXTRA, timeToReachSecondaryLocation)
            intent.putExtra(RULE_ID_EXTRA, ruleId)
            return intent
        }
    }

    private val listAdapter = RuleReachAnotherLocationAdapter(this)
    /**
     * Duration set through the picker, or 0 when no extra was passed in.
     */
    private var duration = 0L
    /**
     * 0 means no location is selected; onLocationClicked uses it to clear the choice.
     */
    private var selectedLocationId = 0L
    private var ruleId = 0
    /**
     * Owns the loading coroutines and is cancelled in onDestroy, so a pending load does not touch
     * the views of a destroyed activity.
     */
    private val uiScope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rule_another_location)
        ruleId = intent.getIntExtra(RULE_ID_EXTRA, -1)
        title = getString(R.string.action_bar_text_another_location)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        duration = intent.getLongExtra(DURATION_EXTRA, 0L)
        selectedLocationId = intent.getLongExtra(LOCATION_EXTRA, 0L)
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.adapter = listAdapter
        loadData()
    }

    override fun onDestroy() {
        uiScope.cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                saveAndFinish()
                return true
            }
            else -> false
        }
    }

    override fun onBackPressed() {
        saveAndFinish()
    }

    /**
     * Back and up both end here, so the caller gets RESULT_OK with the current values, even when
     * the selection is unchanged or cleared.
     */
    private fun saveAndFinish() {
        val intent = Intent()
        intent.putExtra(LOCATION_EXTRA, selectedLocationId)
        intent.putExtra(DURATION_EXTRA, duration)
        intent.putExtra(RULE_ID_EXTRA, ruleId)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun loadData() {
        // Suspends on the main thread while getLocationsAsync queries off it, then shows the list
        // or the empty view. With no locations, the duration row is hidden along with the list.
        uiScope.launch(Dispatchers.Main) {
            val allLocations = getLocationsAsync().await()
            if (listAdapter.setData(allLocations, selectedLocationId, duration)) {
                recyclerView.visibility = View.VISIBLE
                empty_view.visibility = View.GONE
            } else {
                recyclerView.visibility = View.GONE
                empty_view.visibility = View.VISIBLE
            }
        }
    }

    /**
     * GlobalScope.async runs on Dispatchers.Default, which keeps the database read off the main
     * thread.
     */
    private fun getLocationsAsync(): Deferred<List<PNLocation>> = GlobalScope.async {
        val db = PNDatabase.getInstance(this@RuleReachAnotherLocationActivity)
        return@async db.locationDao.getAll()
    }

    override fun onLocationClicked(id: Long) {
        // Tapping the selected location again clears it: with 5 selected, a tap on 5 gives 0 and a
        // tap on 7 gives 7.
        selectedLocationId = if (id == selectedLocationId) {
            0L
        } else {
            id
        }
        loadData()
    }

    override fun onDefineTimeClicked() {
        val dlg = DurationPickerDialog()
        dlg.setListener(this)
        // The picker opens preset to the current duration, and its result arrives in onOkClicked.
        dlg.setDuration(duration)
        dlg.show(fragmentManager, getString(R.string.duration_dialog_title))
    }

    override fun onOkClicked(hours: Int, minutes: Int) {
        val minutesLong: Long = (hours * 60 + minutes).toLong()
        duration = minutesLong * 1000
        // Reloading redraws the duration row with the new value.
        loadData()
    }
}
