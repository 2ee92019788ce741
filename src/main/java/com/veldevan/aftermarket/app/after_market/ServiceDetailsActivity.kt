/*
 * Loads a service quote, lets the user pick a booking date within the quote's available days, and
 * passes the choice on to the booking screen. On create it reads the job and workshop ids from the
 * launching intent and fetches the quote. On success it sets an initial date, wires the date
 * button to a calendar dialog limited to the quote's days, and wires the next button to start
 * ServiceBookingActivity. selectedDate is the shared state: its setter refreshes the date button,
 * so the initial load and the calendar callback both update the display. When the booking screen
 * returns RESULT_OK, this activity passes that result back and closes.
 */
package com.veldevan.aftermarket.app.after_market

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import com.roomorama.caldroid.CaldroidFragment
import com.roomorama.caldroid.CaldroidListener
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity
import com.veldevan.aftermarket.utils.showServerError
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.QuoteDetails
import java.util.ArrayList
import java.util.Arrays
import java.util.Date
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class ServiceDetailsActivity : CustomTransitionActionBarActivity() {

    companion object {
        const val KEY_SERVICE_JOB_ID = "SERVICE_JOB_ID"
        const val KEY_WORKSHOP_ID = "WORKSHOP_ID"
    }

    /**
     * The setter looks up the date button, so assign only after setContentView. A null value is
     * passed to the button text unchanged.
     */
    var selectedDate: DateTime? = null
        set(value) {
            field = value
            val button = findViewById(R.id.dateButton) as Button
            button.text = value?.toString(dateFormatter)
        }
    /**
     * Formats as two-digit day, abbreviated month name and four-digit year.
     */
    private val dateFormatter = DateTimeFormat.forPattern("dd MMM yyyy")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_details)

        supportActionBar?.setDisplayHomeAsUpEnabled(true);

        // Missing extras become -1, which is sent to the server unchanged.
        loadData(
               intent.getIntExtra(KEY_SERVICE_JOB_ID, -1),
                intent.getIntExtra(KEY_WORKSHOP_ID, -1))
    }

    override fun onBackPressed() {
        closeActivityWithAnimation()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                closeActivityWithAnimation()
                return true
            }
            else -> return false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 matches the startActivityForResult call wired to the next button. Any
        // other result falls through to super only.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            closeActivityWithAnimation()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun loadData(serviceJobId: Int, workshopId: Int) {
        val loadingIndicator = findViewById(R.id.progress) as FrameLayout
        // The indicator is hidden on every response, success or failure, before the result is
        // checked.
        loadingIndicator.visibility = View.VISIBLE
        PortalApiClient.getInstance().getQuote(serviceJobId, workshopId,
                object: ServiceCallback<ServiceResponse<QuoteDetails>> {
                    override fun onResult(response: ServiceResponse<QuoteDetails>) {
                        loadingIndicator.visibility = View.GONE
                        if (response.isSuccessful) {
                            val quote = response.result
                            // Without a minimum booking date neither button gets a listener, so
                            // the screen stays inert.
                            if (quote != null && quote.minimumBookingDate != null) {
                                // The initial date is the minimum plus the first offset, so
                                // offsets starting with 3 give the minimum plus 3 days. With no
                                // offsets it is the minimum itself.
                                selectedDate =
                                        if (quote.availableDatesSinceMinimum != null && quote.availableDatesSinceMinimum.isNotEmpty())
                                            quote.minimumBookingDate?.plusDays(quote.availableDatesSinceMinimum[0])
                                        else
                                            quote.minimumBookingDate

                                val dateButton = findViewById(R.id.dateButton) as Button
                                dateButton.setOnClickListener{
                                    showTimePicker(quote)
                                }
                                val nextButton = findViewById(R.id.nextButton) as Button
                                nextButton.setOnClickListener{
                                    val intent = Intent(this@ServiceDetailsActivity, ServiceBookingActivity::class.java)
                                        .putExtra("SERVICE_JOB", quote.serviceJob)
                                        .putExtra("DATE", selectedDate)
                                    intent.putExtra("NOTES", (findViewById(R.id.notes) as EditText).text.toString())
                                    startActivityForResult(intent, 1)
                                    slideInTransition()
                                }
                            }
                        } else {
                            showServerError(response)
                        }
                    }
                }
        )
    }

    internal fun showTimePicker(quote: QuoteDetails) {
        if (quote.minimumBookingDate == null) {
            return
        }
        val dialogTitle: String = resources.getString(R.string.date_dialog_title)

        // The calendar opens on the month of the minimum booking date.
        val caldroidFragment = CaldroidFragment.newInstance(dialogTitle,
                quote.minimumBookingDate.monthOfYear,
                quote.minimumBookingDate.year)

        caldroidFragment.setMinDate(quote.minimumBookingDate.toDate())
        if (quote.availableDatesSinceMinimum != null && quote.availableDatesSinceMinimum.isNotEmpty()) {
            // The offsets are treated as sorted ascending: the last one is taken as the largest,
            // and the binary search in getDisabledDateArray depends on the same order.
            caldroidFragment.setMaxDate(
                    quote.minimumBookingDate
                            .plusDays(quote.availableDatesSinceMinimum[quote.availableDatesSinceMinimum.size - 1])
                            .toDate())

            caldroidFragment.setDisableDates(getDisabledDateArray(quote.minimumBookingDate, quote.availableDatesSinceMinimum))

        } else {
            // With no offsets, the minimum date is the only selectable day.
            caldroidFragment.setMaxDate(quote.minimumBookingDate.toDate())
        }
        /**
         * This is how you listen to click events in CaldroidFragment
         */
        var callback = object : CaldroidListener() {
            override fun onSelectDate(date: Date, view: View) {
                // Assigning through the setter also updates the date button's text.
                selectedDate = DateTime(date)

                caldroidFragment?.dialog?.dismiss()
            }
        }

        caldroidFragment.caldroidListener = callback

        caldroidFragment.show(supportFragmentManager, "CaldroidFragment")
    }

    /**
     * Collects the days between the first and last offsets that are not listed as available. The
     * loop runs from offset 0 up to, but not including, the last offset. For offsets [0, 2, 5] it
     * disables beginDate plus 1, 3 and 4 days. The array must be non-empty; if its last value is 0
     * or less, nothing is disabled.
     */
    private fun getDisabledDateArray(beginDate: DateTime, availbableDates: IntArray): ArrayList<Date> {
        val list = ArrayList<Date>()
        val range = availbableDates[availbableDates.size - 1]
        for (i in 0..range - 1) {
            if (Arrays.binarySearch(availbableDates, i) < 0) {
                list.add(beginDate.plusDays(i).toDate())
            }
        }
        return list

    }
}
