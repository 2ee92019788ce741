/*
 * Shows the beacons paired through this device and a second list of devices, and lets the user
 * pair or unpair one by tapping it and confirming a dialog. onCreateView gets the shared
 * BluetoothDeviceManager, registers this fragment as its listener and seeds BluetoothListAdapter
 * with both lists. The manager's callbacks (pairing finished, unpairing finished, remote list
 * updated) all lead to updateList, which reads both lists again and redraws. The listener is
 * cleared in onDestroyView so callbacks stop once the view is gone.
 */
package com.veldevan.aftermarket.app

import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.utils.DialogUtils
import com.veldevan.aftermarket.utils.Utils
import com.veldevan.ibeacons.BLEDeviceManagerListener
import com.veldevan.ibeacons.BluetoothDeviceManager
import com.veldevan.ibeacons.model.ScpBeacon

class BluetoothFragment : Fragment(), BluetoothListAdapter.OnItemClickListener,
    BLEDeviceManagerListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var bluetoothListAdapter: BluetoothListAdapter
    private lateinit var mBluetoothManager: BluetoothDeviceManager

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_bluetooth, container, false)

        // The fragment registers as listener before it reads any list, so later pairing and
        // refresh callbacks can reach updateList.
        mBluetoothManager = BluetoothDeviceManager.getInstance(requireContext())
        mBluetoothManager.setListener(this)
        // Both lists are read once here to fill the adapter. The globally paired set goes into the
        // adapter's unpairedBeacons slot as a List, and updateList repeats that same mapping.
        val locallyPairedDevices = mBluetoothManager.locallyPairedDevices
        val globallyPairedDevices = mBluetoothManager.globallyPairedDevices

        recyclerView = view.findViewById(com.veldevan.surabraJac.R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        bluetoothListAdapter =
            BluetoothListAdapter(locallyPairedDevices,
                globallyPairedDevices.toList(),
                requireContext(),
                this)
        recyclerView.adapter = bluetoothListAdapter

        return view
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume. It relies on mBluetoothManager having been set in
        // onCreateView, which the fragment lifecycle always calls first.
        mBluetoothManager.updateBeaconList()
    }

    override fun onDestroyView() {
        // Clearing the listener before the view is torn down stops callbacks from calling
        // updateList on an adapter tied to a destroyed view.
        mBluetoothManager.setListener(null)
        super.onDestroyView()
    }

    override fun pairDevice(device: BluetoothDevice) {
        val msg = "${requireContext().getString(R.string.connect)} ${device.name}?"
        // Pairing runs only when the dialog's click listener fires. The subscription id is fetched
        // at click time, not when the dialog opens.
        DialogUtils.showAlertDialog(activity, msg, null, DialogInterface.OnClickListener { _, _ ->
            val userSmartDriveSubscriptionId = Utils.getUserSmartDriveSubscriptionId()
            mBluetoothManager.pairDevice(device, userSmartDriveSubscriptionId)
            // updateList runs right after the pair request, and again in pairingFinished once the
            // manager reports the outcome.
            updateList()
        })
    }

    override fun unpairDevice(device: ScpBeacon) {
        val msg = "${requireContext().getString(R.string.disconnect)} ${device.name}?"
        DialogUtils.showAlertDialog(activity, msg, null, DialogInterface.OnClickListener { _, _ ->
            mBluetoothManager.unpairDevice(device)
        })
    }

    override fun pairingFinished(successfully: Boolean) {
        // The toast shows either success or a server error. The list is refreshed in both cases so
        // it matches whatever the manager now holds.
        Toast.makeText(activity, if (successfully) requireContext().getText(R.string.successful) else requireContext().getText(R.string.server_error), Toast.LENGTH_SHORT).show()
        updateList()
    }

    override fun unpairingFinished(successfully: Boolean) {
        Toast.makeText(activity, if (successfully) requireContext().getText(R.string.successful) else requireContext().getText(R.string.server_error), Toast.LENGTH_SHORT).show()
        updateList()
    }

    override fun remoteListUpdated() {
        updateList()
    }

    /**
     * Both adapter lists are replaced with fresh reads and everything is redrawn. A full redraw is
     * needed because the second header's position depends on the paired count.
     */
    private fun updateList(){
        val locally = mBluetoothManager.locallyPairedDevices
        bluetoothListAdapter.pairedBeacons = locally
        val globallyPairedDevices = mBluetoothManager.globallyPairedDevices
        bluetoothListAdapter.unpairedBeacons = globallyPairedDevices.toList()
        bluetoothListAdapter.notifyDataSetChanged()
    }
}
