/*
 * Shows a list of finance payment items passed in through the launching Intent. show packs the
 * items as a parcelable list extra under KEY_ITEMS and starts the activity. onCreate gives the
 * recycler view a linear layout, reads the list back and, if one is present, passes it to setData.
 * setData hides the empty view and installs PaymentsAdapter when the list has entries. The back
 * button and the up arrow both close through closeActivityWithAnimation.
 */
package com.veldevan.aftermarket.app.restrata

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity
import com.veldevan.aftermarket.utils.ScpDateTimeFormatter
import com.veldevan.portalapiclient.models.restrata.RestrataFinance

class RestrataPaymentHistoryActivity : CustomTransitionActionBarActivity() {

    companion object {

        private const val KEY_ITEMS = "KEY_ITEMS"

        /**
         * A null list is still stored as the extra. onCreate then reads null and skips setData.
         */
        fun show(context: Context, items: ArrayList<RestrataFinance.Item>?) {
            val intent = Intent(context, RestrataPaymentHistoryActivity::class.java)
            intent.putParcelableArrayListExtra(KEY_ITEMS, items)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restrata_payment_history)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<RecyclerView>(R.id.recyclerView).also {
            it.setHasFixedSize(true)
            it.layoutManager = LinearLayoutManager(it.context)
        }

        val items = intent.getParcelableArrayListExtra<RestrataFinance.Item>(KEY_ITEMS)
        if (items != null) {
            setData(items)
        }
    }

    override fun onBackPressed() {
        closeActivityWithAnimation()
    }

    /**
     * Only the up arrow is consumed here. Returning false leaves any other menu item to other
     * handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> closeActivityWithAnimation()
            else -> return false
        }
        return true
    }

    private fun setData(items: ArrayList<RestrataFinance.Item>) {
        // An empty list attaches no adapter and leaves the empty view as the layout set it.
        if (items.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.empty).visibility = View.GONE

            findViewById<RecyclerView>(R.id.recyclerView).also { it.adapter = PaymentsAdapter(items) }
        }

    }

    private inner class PaymentsAdapter(val dataSet: List<RestrataFinance.Item>) : RecyclerView.Adapter<PaymentsAdapter.ViewHolder>() {

        /**
         * The formatter is built once per adapter from a localized pattern string, so every row
         * shares it.
         */
        private val dateFormat = ScpDateTimeFormatter.forPattern((getString(R.string.restrata_finance_format_date)))

        inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

            private val date = view.findViewById<TextView>(R.id.date)
            private val amount = view.findViewById<TextView>(R.id.amount)

            fun bind(item: RestrataFinance.Item) {
                val paymentDate = item.paymentDateTime
                // When the payment date is null, the date text is cleared.
                if (paymentDate != null) {
                    date.text = dateFormat.print(paymentDate)
                } else {
                    date.text = null
                }

                // The amount is truncated to Int before formatting, so 12.75 becomes 12. A null
                // amount is passed to the format string as null.
                amount.text = view.context.getString(R.string.restrata_finance_amount_format, item.paymentAmount?.toInt())
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_restrata_payment_history, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = dataSet[position]
            holder.bind(item)
        }
    }
}
