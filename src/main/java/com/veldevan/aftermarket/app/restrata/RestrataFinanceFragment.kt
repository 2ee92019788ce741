/*
 * Shows a finance summary for the current vehicle and reloads it whenever a local vehicle-picker
 * broadcast arrives. The date formatter is built in onCreate, the view and history button in
 * onCreateView, and loading starts in onStart. loadData shows a progress overlay and asks
 * PortalApiClient for the finance data. Its callback hides the overlay, fills the summary and
 * contract fields, and keeps the result in finance so the history button can pass its items on.
 * The receiver is registered in onStart and removed in onStop, so reloads only happen while the
 * fragment is started.
 */
package com.veldevan.aftermarket.app.restrata

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.utils.ScpDateTimeFormatter
import com.veldevan.aftermarket.utils.localizeDigits
import com.veldevan.aftermarket.utils.showServerError
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.restrata.RestrataFinance

class RestrataFinanceFragment : Fragment() {
    /**
     * Stays null until the first successful load with a non-null result, and is replaced on each
     * later one; it is never cleared when a load fails.
     */
    private var finance: RestrataFinance? = null
    /**
     * Set in onCreate, which runs before onStart and so before any loadData callback can call
     * print on it.
     */
    private lateinit var dateFormat: ScpDateTimeFormatter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dateFormat = ScpDateTimeFormatter.forPattern(getString(R.string.restrata_finance_format_date))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_restrata_finance, container, false)
        // Reads finance at click time, so a tap before the first successful load passes null items
        // to the history screen.
        view.findViewById<Button>(R.id.historyButton).setOnClickListener {
            context?.apply {
                RestrataPaymentHistoryActivity.show(this, finance?.items)
            }
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Registration sits in onStart, paired with unregistration in onStop, so a broadcast
        // cannot trigger loadData and its requireView call outside the started state, when the
        // view may not exist.
        context?.apply {
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(vehicleChangedReceiver, IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"))
        }
        loadData()
    }

    override fun onStop() {
        super.onStop()
        context?.apply {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(vehicleChangedReceiver)
        }
    }

    private fun loadData() {
        requireView().findViewById<FrameLayout>(R.id.progress).visibility = FrameLayout.VISIBLE
        PortalApiClient.getInstance().getRestrataFinance(object : ServiceCallback<ServiceResponse<RestrataFinance>> {
            override fun onResult(response: ServiceResponse<RestrataFinance>?) {
                // The API answers asynchronously, so the fragment may already be detached when the
                // result arrives; returning early keeps the requireView calls below from running
                // then.
                if (!isAdded) {
                    return
                }

                requireView().findViewById<FrameLayout>(R.id.progress)?.visibility = FrameLayout.GONE
                if (response!!.isSuccessful) {
                    val result = response.result
                    if (result != null) {
                        finance = result
                        // Each amount is converted with toInt before formatting, and a field is
                        // only filled when the summary itself is present. With a null summary, the
                        // fields keep whatever text they had before.
                        result.summary?.let {
                            requireView().findViewById<TextView>(R.id.totalAmount).text =
                                getString(R.string.restrata_finance_amount_format, it.fullAmount?.toInt())
                            requireView().findViewById<TextView>(R.id.paidAmount).text =
                                getString(R.string.restrata_finance_amount_format, it.paidAmount?.toInt())
                            requireView().findViewById<TextView>(R.id.balance).text =
                                getString(R.string.restrata_finance_amount_format, it.balance?.toInt())
                            // With no next payment date, the field is left empty.
                            requireView().findViewById<TextView>(R.id.nextPaymentDate).text = ""
                            it.nextPaymentDateTime?.apply {
                                requireView().findViewById<TextView>(R.id.nextPaymentDate).text =
                                        dateFormat.print(this)
                            }
                            requireView().findViewById<TextView>(R.id.nextPayment).text =
                                getString(R.string.restrata_finance_amount_format, it.nextPaymentAmount?.toInt())
                        }
                        // The field is cleared before each fill, so after switching vehicles a
                        // contract number from the previous result is not left showing when the
                        // new items are null or empty.
                        requireView().findViewById<TextView>(R.id.contractNumber).text = ""
                        result.items?.apply {
                            // The contract number comes from the first item only. An empty list or
                            // a null first element leaves the field empty.
                            this.takeIf { it.firstOrNull() != null }?.apply {
                                // Of the contract fields, only this one goes through
                                // localizeDigits; the amounts are passed to getString as Int
                                // values.
                                requireView().findViewById<TextView>(R.id.contractNumber).text =
                                    first().agreementNo?.localizeDigits()
                            }
                        }
                    }
                } else
                    showServerError(response)
            }
        })
    }

    /**
     * Any broadcast matching the filter triggers a full reload, and its intent extras are ignored.
     */
    private val vehicleChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            loadData()
        }
    }
}
