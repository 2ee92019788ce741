/*
 * Shows the beacon list and lets the user pair, edit or unpair beacons through dialogs. Beacons
 * from SCPBeaconManager always pass through parseBeacons before reaching the adapter, whether they
 * come from the manager listener, the presenter refresh or a dialog result. mChosenBeacon is set
 * when a beacon is tapped, read by the dialog callbacks, then cleared, and it is saved by major
 * and minor id across recreation. The adapter must exist before onCreateView, and the listener
 * added there is removed in onDestroyView.
 */
package com.veldevan.aftermarket.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.dialogs.ConfirmDialog
import com.veldevan.aftermarket.app.dialogs.PairBeaconDialog
import com.veldevan.aftermarket.utils.Utils
import com.veldevan.ibeacons.SCPBeaconManager
import com.veldevan.ibeacons.api.ServiceCallback
import com.veldevan.ibeacons.api.ServiceResponse
import com.veldevan.ibeacons.model.ScpBeacon
import com.veldevan.ibeacons.model.UserActivity
import com.veldevan.ibeacons.util.BeaconsListComparator
import com.veldevan.mhub.app.SCPSmartDriveManager
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.LinkedList

class BeaconsListFragment : Fragment(), BeaconsClickListener, PairBeaconDialog.Listener, ConfirmDialog.Listener, BeaconsContract.View {
  private var mBeaconsAdapter: BeaconsListAdapter? = null
  private var mSCPBeaconManager: SCPBeaconManager? = null
  private var mChosenBeacon: ScpBeacon? = null

  private var mEmptyView: View? = null
  private var mProgressView: View? = null
  private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
  private var mBeaconsPresenter: BeaconsPresenter? = null

  /**
   * Updates are dropped once the fragment is detached. Otherwise they are posted to the UI thread
   * because updateBeaconsList changes views.
   */
  private val mBeaconListener = object : SCPBeaconManager.BeaconsListener {
    override fun onBeaconsUpdated(beacons: List<ScpBeacon>) {
      if (activity == null) return
      activity!!.runOnUiThread({ updateBeaconsList(beacons) })
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    mSCPBeaconManager = SCPBeaconManager.getInstance(MyApplication.getInstance().applicationContext)
    // Only the minor key is checked, but onSaveInstanceState writes both keys together. The beacon
    // is matched on both ids as strings against the manager's current beacons, so it stays null if
    // that beacon is no longer listed.
    if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CHOSEN_MINOR)) {
      mChosenBeacon = mSCPBeaconManager!!.beacons.firstOrNull {
        it.majorId.toString() == savedInstanceState.getString(KEY_CHOSEN_MAJOR) &&
            it.minorId.toString() == savedInstanceState.getString(KEY_CHOSEN_MINOR)
      }
    }

    // The adapter is built here from the current beacons, so onCreateView can read its count
    // straight away.
    mBeaconsAdapter = BeaconsListAdapter(context, parseBeacons(mSCPBeaconManager!!.beacons), this)

    mBeaconsPresenter = BeaconsPresenter()
    // The presenter is subscribed before onCreateView calls refreshIBeaconsData.
    mBeaconsPresenter!!.subscribe(this)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    val v = inflater.inflate(R.layout.fragment_beacons, container, false)
    val lv = v.findViewById<ListView>(R.id.list)
    mEmptyView = v.findViewById(com.veldevan.surabraJac.R.id.empty)
    mProgressView = v.findViewById(com.veldevan.surabraJac.R.id.progress_bar)
    mSwipeRefreshLayout = v.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout)
    mSwipeRefreshLayout!!.setOnRefreshListener {
      mBeaconsPresenter!!.refreshIBeaconsData()
    }
    // Sets the starting empty-view state; updateBeaconsList keeps it current afterwards.
    if (mBeaconsAdapter!!.count > 0) {
      mEmptyView!!.visibility = View.GONE
    } else {
      mEmptyView!!.visibility = View.VISIBLE
    }

    lv.adapter = mBeaconsAdapter
    mSCPBeaconManager!!.addListener(mBeaconListener)
    val isTripAutoStartEnabled = SCPSmartDriveManager.getInstance(activity).isTripAutoStartEnabled

    // When trip auto-start is enabled, the fragment neither starts nor stops the manager.
    // onDestroyView repeats the same check to match this start with a stop.
    if (!isTripAutoStartEnabled)
      mSCPBeaconManager!!.start()
    mBeaconsPresenter!!.refreshIBeaconsData()
    return v
  }

  override fun onDestroyView() {
    mSCPBeaconManager!!.removeListener(mBeaconListener)
    val isTripAutoStartEnabled = SCPSmartDriveManager.getInstance(activity).isTripAutoStartEnabled
    if (!isTripAutoStartEnabled)
      mSCPBeaconManager!!.stop()
    super.onDestroyView()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Keys are written only while a beacon is chosen, which is while a dialog is waiting for an
    // answer.
    mChosenBeacon?.let {
      outState.putString(KEY_CHOSEN_MAJOR, it.majorId.toString())
      outState.putString(KEY_CHOSEN_MINOR, it.minorId.toString())
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    mBeaconsPresenter!!.unSubscribe()
  }

  /**
   * Handles both the pair dialog and the edit dialog, told apart by the request code given to
   * setTargetFragment. The new name is applied to the chosen beacon before either branch runs. The
   * server results arrive later in the callbacks, which show a toast only if the activity is still
   * alive.
   */
  override fun onPairBeaconOkClicked(dlgTag: String, name: String, activities: List<UserActivity>, requestCode: Int) {
    mChosenBeacon!!.name = name
    when (requestCode) {
      REQUEST_PAIR_BEACON -> {
        val subscriptionId = Utils.getUserSmartDriveSubscriptionId()
        val beacon = mSCPBeaconManager!!.pairBeacon(mChosenBeacon, activities, subscriptionId,
            object : SCPBeaconManager.BeaconActionsListener {
              override fun beaconPaired(beacon: ScpBeacon, response: ServiceResponse<Any>) {
                val act = activity
                if (act == null || act.isFinishing) return
                if (response.isSuccessful) {
                  Toast.makeText(act, R.string.toast_beacon_created_on_server, Toast.LENGTH_SHORT).show()
                } else {
                  Toast.makeText(act, response.getErrorText(act), Toast.LENGTH_LONG).show()
                }
              }
            })
        // A null return is treated as an immediate pairing failure. Otherwise ACTION_PAIRED is
        // broadcast with the new name, without waiting for the server.
        if (beacon == null) {
          Toast.makeText(context,
              R.string.toast_failed_to_pair_beacon, Toast.LENGTH_SHORT).show()
        } else {
          if (activity != null) {
            val filter = Intent("ACTION_PAIRED")
            filter.putExtra("KEY_NAME", mChosenBeacon!!.name)
            LocalBroadcastManager.getInstance(activity!!).sendBroadcast(filter)
          }
        }
      }

      REQUEST_EDIT_BEACON -> {
        mSCPBeaconManager!!.updateBeacon(mChosenBeacon, activities,
            object : ServiceCallback<ServiceResponse<Void>> {
              override fun onResult(response: ServiceResponse<Void>) {
                val act = activity
                if (act == null || act.isFinishing) return
                if (response.isSuccessful) {
                  Toast.makeText(act, R.string.toast_beacon_updated_on_server, Toast.LENGTH_SHORT).show()
                } else {
                  Toast.makeText(act, response.getErrorText(act), Toast.LENGTH_LONG).show()
                }
              }
            })
        // ACTION_UPDATED is sent right after the request is issued, not after the server confirms
        // it.
        if (activity != null) {
          val filter = Intent("ACTION_UPDATED")
          filter.putExtra("KEY_NAME", mChosenBeacon!!.name)
          LocalBroadcastManager.getInstance(activity!!).sendBroadcast(filter)
        }
      }
    }
    // The choice is cleared and the list is rebuilt from the manager, so the list shows the local
    // change before any server reply.
    mChosenBeacon = null
    updateBeaconsList(mSCPBeaconManager!!.beacons)
  }

  override fun onPairBeaconCancelClicked(dlgTag: String) {
    mChosenBeacon = null
  }

  /**
   * Only the unpair confirmation is handled here. The list is refreshed right after the request,
   * and the broadcast still reads the chosen beacon's name, so it must come before the beacon is
   * cleared.
   */
  override fun onConfirmYesClicked(dlgTag: String) {
    when (dlgTag) {
      DLG_UNPAIR_BEACON -> {
        val subscriptionId = Utils.getUserSmartDriveSubscriptionId()
        mSCPBeaconManager!!.unpairBeacon(mChosenBeacon, subscriptionId,
            object : ServiceCallback<ServiceResponse<Void>> {
              override fun onResult(response: ServiceResponse<Void>) {
                val act = activity
                if (act == null || act.isFinishing) return
                if (response.isSuccessful) {
                  Toast.makeText(act, R.string.toast_beacon_removed_from_server, Toast.LENGTH_SHORT).show()
                } else {
                  Toast.makeText(act, response.getErrorText(act), Toast.LENGTH_LONG).show()
                }
              }
            })
        updateBeaconsList(mSCPBeaconManager!!.beacons)

        if (activity != null) {
          val filter = Intent("ACTION_UNPAIRED")
          filter.putExtra("KEY_NAME", mChosenBeacon!!.name)
          LocalBroadcastManager.getInstance(activity!!).sendBroadcast(filter)
        }
        mChosenBeacon = null
      }
    }
  }

  /**
   * Declining keeps nothing chosen; other tags are ignored.
   */
  override fun onConfirmNoClicked(dlgTag: String) {
    when (dlgTag) {
      DLG_UNPAIR_BEACON -> mChosenBeacon = null
    }
  }

  /**
   * Re-runs parseBeacons on every update and switches the empty view to match. It relies on the
   * views from onCreateView.
   */
  internal fun updateBeaconsList(scpBeacons: List<ScpBeacon>) {
    mBeaconsAdapter!!.updateData(parseBeacons(scpBeacons))
    if (mBeaconsAdapter!!.count > 0) {
      mEmptyView!!.visibility = View.GONE
    } else {
      mEmptyView!!.visibility = View.VISIBLE
    }
  }

  /**
   * The edit dialog opens only for paired beacons that are not shared. For any other beacon the
   * choice is still stored, but no dialog is shown.
   */
  override fun onBeaconClicked(beacon: ScpBeacon) {
    mChosenBeacon = beacon
    if (beacon.paired && !beacon.isSharedCarBeacon) {
      val dialogFragment = PairBeaconDialog.newInstance(beacon.majorId, beacon.minorId)
      dialogFragment.setTargetFragment(this, REQUEST_EDIT_BEACON)
      if (activity != null) {
        dialogFragment.show(activity!!.supportFragmentManager, DLG_PAIR_BEACON)
      }
    }
  }

  /**
   * The pair button toggles: paired beacons get the unpair confirmation, and unpaired ones get the
   * pair dialog.
   */
  override fun onBeaconPairButtonClicked(beacon: ScpBeacon) {
    mChosenBeacon = beacon
    if (beacon.paired) {
      showUnpairDialog()
    } else {
      showPairDialog()
    }
  }

  private fun showPairDialog() {
    val dialogFragment = PairBeaconDialog()
    dialogFragment.setTargetFragment(this, REQUEST_PAIR_BEACON)
    if (activity != null) {
      dialogFragment.show(activity!!.supportFragmentManager, DLG_PAIR_BEACON)
    }
  }

  private fun showUnpairDialog() {
    val dialogFragment = ConfirmDialog.newInstance(R.string.dlg_unpair_beacon_msg)
    // Request code 0 is used because the confirmation is identified by its tag DLG_UNPAIR_BEACON
    // in onConfirmYesClicked.
    dialogFragment.setTargetFragment(this, 0)
    if (activity != null) {
      dialogFragment.show(activity!!.supportFragmentManager, DLG_UNPAIR_BEACON)
    }
  }

  /**
   * The presenter can check this to skip work once the screen is going away.
   */
  override fun isClosing(): Boolean {
    return activity == null || activity!!.isFinishing
  }

  override fun onLoadingStatusChange(inProgress: Boolean) {
    if (inProgress) {
      this.showProgress()
    } else {
      this.hideProgress()
    }
  }

  override fun onIBeaconsDataRefreshed() {
    this.updateBeaconsList(mSCPBeaconManager!!.beacons)
  }

  /**
   * Skips the separate progress view while the swipe gesture's own spinner is showing, so only one
   * indicator is visible.
   */
  private fun showProgress() {
    if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout!!.isRefreshing) {
      mProgressView!!.visibility = View.VISIBLE
    }
  }

  /**
   * Clears both the progress view and the swipe spinner, whichever one started the load.
   */
  private fun hideProgress() {
    mProgressView!!.visibility = View.GONE
    if (mSwipeRefreshLayout != null) {
      mSwipeRefreshLayout!!.isRefreshing = false
    }
  }

  companion object {
    /**
     * These are the request codes passed back as requestCode in onPairBeaconOkClicked to pick the
     * pair or edit branch.
     */
    const val REQUEST_PAIR_BEACON = 1
    const val REQUEST_EDIT_BEACON = 2

    private const val DLG_PAIR_BEACON = "DLG_PAIR_BEACON"
    private const val DLG_UNPAIR_BEACON = "DLG_UNPAIR_BEACON"
    private const val KEY_CHOSEN_MAJOR = "KEY_CHOSEN_MAJOR"
    private const val KEY_CHOSEN_MINOR = "KEY_CHOSEN_MINOR"

    // Marks my-car beacons of other users' vehicles as shared, sorts them and keeps one beacon per minor id.
    private fun parseBeacons(inputList: List<ScpBeacon>): List<ScpBeacon> {
      val resList = LinkedList<ScpBeacon>()
      val userVehiclesIdsList = Utils.getUserVehiclesIdsList()
      for (beacon in inputList) {
        // A beacon counts as shared when it is a my-car beacon registered to a subscription id
        // that is not among the user's vehicle ids. The flag is set on the input objects
        // themselves.
        if (beacon.isMyCar && beacon.isRegisteredToSubscription &&
            !userVehiclesIdsList.contains(beacon.subscriptionId)) {
          beacon.setShared(true)
        }
        resList.add(beacon)
      }

      val intermediateList = resList
      // Sorting comes before removing duplicates, so for each minor id the beacon the comparator
      // puts first is kept. For example, of two beacons with minor 5, only the earlier one in
      // sorted order stays.
      Collections.sort(intermediateList, BeaconsListComparator())
      // Duplicates are found by minor id alone, so beacons with the same minor but different major
      // ids collapse into one entry.
      val set = HashSet<Any>()
      val newList = ArrayList<ScpBeacon>()
      for (item in intermediateList) {
        if (set.add(item.minorId)) {
          newList.add(item)
        }
      }
      return newList
    }
  }
}
