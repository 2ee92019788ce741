/*
 * Shows a fuel summary screen built from fixed in-memory sample data: a list of monthly totals
 * inside a ChevronsRecyclerView and a list of daily refuelings in a plain RecyclerView.
 * onCreateView builds both adapters, attaches them and wires the two refueling buttons. onResume
 * then chooses between a one-time welcome layout and the main layout using a flag stored through
 * PrefUtil. MonthlyAdapter tracks a single selected row, and DailyAdapter flattens the entries
 * into alternating day labels and entry rows, followed by one extra start row.
 */
package com.veldevan.aftermarket.app.fuel

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.view.ChevronsRecyclerView
import com.veldevan.aftermarket.models.FuelEntry
import com.veldevan.aftermarket.models.FuelMonthlySummary
import com.veldevan.aftermarket.utils.PrefUtil
import java.text.SimpleDateFormat
import java.util.Calendar

class FuelSummaryFragment : Fragment() {

    /**
     * These lateinit fields are assigned only in onCreateView, so nothing may read them before the
     * view is created.
     */
    private lateinit var dailyAdapter: DailyAdapter
    private lateinit var monthlyAdapter: MonthlyAdapter
    private lateinit var monthlyRecyclerView: RecyclerView
    private lateinit var dailyRecyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_fuel_summary, container, false)

        // Each summary holds the month number (1-based, as getMonthName expects), then cost,
        // amount and odometer, in the same order the adapter binds them.
        val monthly = mutableListOf(
            FuelMonthlySummary(1, 145, 45, 1_100),
            FuelMonthlySummary(2, 245, 55, 1_200),
            FuelMonthlySummary(3, 365, 65, 1_300),
            FuelMonthlySummary(4, 415, 75, 1_400),
            FuelMonthlySummary(5, 545, 85, 1_500),
            FuelMonthlySummary(6, 645, 95, 1_600),
            FuelMonthlySummary(7, 645, 95, 1_600),
            FuelMonthlySummary(8, 645, 95, 1_600),
            FuelMonthlySummary(9, 645, 95, 1_600),
            FuelMonthlySummary(10, 645, 95, 1_600)
        )

        monthlyAdapter = MonthlyAdapter(monthly, object : MonthlyAdapter.Listener {
            override fun onItemSelected(item: FuelMonthlySummary) {
            }
        })

        // The months list lives inside a ChevronsRecyclerView, and its inner recyclerView is the
        // one that gets the adapter.
        val helperRecyclerView = view.findViewById<ChevronsRecyclerView>(R.id.rv_months)

        monthlyRecyclerView = helperRecyclerView.recyclerView.apply {
            adapter = monthlyAdapter
            // Scrolls to the last summary, so month 10 is in view at first. The !! cannot fail
            // because the adapter is assigned on the line above.
            scrollToPosition(adapter!!.itemCount - 1)
        }

        // The order of this list sets the display order. Each entry becomes a day label row and
        // then an entry row in DailyAdapter.
        val daily = mutableListOf(
            FuelEntry("May 1", 145, 45, 1_100),
            FuelEntry("May 2", 245, 55, 1_200),
            FuelEntry("May 3", 365, 65, 1_300),
            FuelEntry("May 4", 415, 75, 1_400),
            FuelEntry("May 5", 545, 85, 1_500),
            FuelEntry("May 6", 645, 95, 1_600),
            FuelEntry("May 7", 645, 95, 1_600),
            FuelEntry("May 8", 645, 95, 1_600),
            FuelEntry("May 9", 645, 95, 1_600),
            FuelEntry("May 11", 645, 95, 1_600)
        )

        dailyAdapter = DailyAdapter(daily)

        dailyRecyclerView = view.findViewById<RecyclerView>(R.id.rv_days).apply {
            setHasFixedSize(true)

            layoutManager = LinearLayoutManager(context)

            adapter = dailyAdapter
        }

        // Handle click events
        view.findViewById<Button>(R.id.btn_refueling).setOnClickListener {
            // Open refueling activity
            startActivity(Intent(context, FuelEntryActivity::class.java))
        }
        // The welcome layout has its own button, which opens the same FuelEntryActivity as
        // btn_refueling.
        view.findViewById<Button>(R.id.btn_refueling_welcome).setOnClickListener {
            // Open refueling activity
            startActivity(Intent(context, FuelEntryActivity::class.java))
        }

        return view
    }

    /**
     * requireView is valid here because onResume runs after onCreateView has returned the view.
     */
    override fun onResume() {
        super.onResume()

        // Show tips
        if(PrefUtil.getShowFuelWelcome()) {
            // On the first resume with the flag set, the welcome layout replaces the main one.
            // Clearing the flag means every later resume shows the main layout.
            requireView().findViewById<LinearLayout>(R.id.layout_main).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layout_welcome).visibility = View.VISIBLE
            PrefUtil.setShowFuelWelcome(false)
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_main).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layout_welcome).visibility = View.GONE
        }
    }

    /**
     * The adapter keeps the selected index in selected, where -1 means no row is chosen. Each
     * row's click goes through the ViewHolder listener and then into this adapter.
     */
    private class MonthlyAdapter(val dataSet: List<FuelMonthlySummary>, val listener: Listener) : RecyclerView.Adapter<MonthlyAdapter.ViewHolder>() {

        var selected: Int = -1

        /**
         * Provide a reference to the type of views that you are using
         * (custom ViewHolder).
         */
        class ViewHolder(val view: View, val listener: Listener) : RecyclerView.ViewHolder(view) {

            val monthView: TextView = view.findViewById(R.id.tv_month)
            val costView: TextView = view.findViewById(R.id.tv_cost)
            val amountView: TextView = view.findViewById(R.id.tv_amount)
            val odometerView: TextView = view.findViewById(R.id.tv_odometer)
            val arrowView: ImageView = view.findViewById(R.id.iv_arrow)

            init {
                // Define click listener for the ViewHolder's View.
                view.setOnClickListener {
                    // Highlights the tapped row at once. The rebind caused by notifyDataSetChanged
                    // sets it again from selected.
                    isSelected = true
                    // adapterPosition is the row's current position in the adapter, which is the
                    // index into dataSet that onSelected uses.
                    listener.onSelected(adapterPosition)
                }
            }

            /**
             * The setter keeps the stored flag and the border background in step. Resource 0
             * clears the background.
             */
            var isSelected: Boolean = false
            set(value) {
                field = value
                view.setBackgroundResource(if (value) R.drawable.black_border_bg else 0)
            }

            interface Listener {
                fun onSelected(position: Int)
            }

            /**
             * The format and calendar are shared by every ViewHolder and every MonthlyAdapter.
             * getMonthName changes the calendar on each call.
             */
            companion object {
                @SuppressLint("SimpleDateFormat")
                val monthFormat = SimpleDateFormat("MMM")

                val calendar = Calendar.getInstance()
            }
        }

        interface Listener {
            fun onItemSelected(item: FuelMonthlySummary)
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            // Create a new view, which defines the UI of the list item
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_fuel_monthly_summary, viewGroup, false)

            return ViewHolder(view, object : ViewHolder.Listener {
                override fun onSelected(position: Int) {
                    // Storing the index and then rebinding every row leaves exactly one
                    // highlighted row. The old row becomes unselected in onBindViewHolder because
                    // selected no longer matches its position.
                    selected = position
                    notifyDataSetChanged()

                    listener.onItemSelected(dataSet[position])
                }
            })
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

            // Get element from your dataset at this position and replace the
            // contents of the view with that element
            val item = dataSet[position]
            viewHolder.monthView.text = getMonthName(item.month)
            viewHolder.costView.text = "${item.cost} €"
            viewHolder.amountView.text = "${item.amount} L"
            viewHolder.odometerView.text = "${item.odometer} km"

            // Recycled holders must always be reset here. Otherwise a reused view would keep the
            // highlight from its earlier position.
            viewHolder.isSelected = selected == position
        }

        private fun getMonthName(month: Int): String {
            // The day is set to 1 before the month so a short month cannot roll over. On the 31st,
            // setting February alone would give March instead.
            ViewHolder.calendar.set(Calendar.DAY_OF_MONTH, 1)
            // Calendar months start at 0, so a summary with month 3 sets MONTH to 2 and formats as
            // the locale's short name for March.
            ViewHolder.calendar.set(Calendar.MONTH, month - 1)
            return ViewHolder.monthFormat.format(ViewHolder.calendar.time)
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = dataSet.size

    }

    /**
     * For each entry, items receives its day string followed by the entry, so the day labels sit
     * at even positions and the entries at odd ones.
     */
    private class DailyAdapter(dataSet: List<FuelEntry>) : RecyclerSwipeAdapter<RecyclerView.ViewHolder>() {

        companion object {
            private const val ITEM_DAY = 1
            private const val ITEM_REFUELING = 2
            private const val ITEM_START = 3
        }

        private val items = mutableListOf<Any>()

        init {
            dataSet.forEach {
                items.add(it.day)
                items.add(it)
            }
        }

        /**
         * This is the trailing row. Tapping it opens FuelInitialValuesActivity in the row's own
         * context.
         */
        class StartViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val amountView: TextView = view.findViewById(R.id.tv_amount)

            init {
                view.setOnClickListener {
                    view.context.startActivity(Intent(view.context, FuelInitialValuesActivity::class.java))
                }
            }
        }

        class RefuelingViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

            val costView: TextView = view.findViewById(R.id.tv_cost)
            val amountView: TextView = view.findViewById(R.id.tv_amount)
            val odometerView: TextView = view.findViewById(R.id.tv_odometer)
            val litrePerKmView: TextView = view.findViewById(R.id.tv_litre_per_km)
            val costPerLitreView: TextView = view.findViewById(R.id.tv_cost_per_litre)
            val swipeLayout: SwipeLayout = view.findViewById(R.id.swipe)
            val arrowView: ImageView = view.findViewById(R.id.iv_arrow)
        }

        class DayViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

            /**
             * The cast needs item_fuel_day to have a TextView as its root view.
             */
            val dayView: TextView = view as TextView

        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(viewGroup.context)

            // An unknown view type, including the -1 from getItemViewType, falls back to an entry
            // row.
            return when(viewType) {
                ITEM_DAY -> DayViewHolder(inflater.inflate(R.layout.item_fuel_day, viewGroup, false))
                ITEM_REFUELING -> RefuelingViewHolder(inflater.inflate(R.layout.item_fuel_entry, viewGroup, false))
                ITEM_START -> StartViewHolder(inflater.inflate(R.layout.item_fuel_start, viewGroup, false))
                else -> RefuelingViewHolder(inflater.inflate(R.layout.item_fuel_entry, viewGroup, false))
            }
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

            when(viewHolder) {
                is DayViewHolder -> viewHolder.dayView.text = items[position] as String
                is RefuelingViewHolder -> {
                    val item = items[position] as FuelEntry
                    // LayDown is the swipe library's mode in which the bottom view stays put while
                    // the surface slides over it.
                    viewHolder.swipeLayout.showMode = SwipeLayout.ShowMode.LayDown
                    viewHolder.costView.text = "${item.cost} €"
                    viewHolder.amountView.text = "${item.amount} L"
                    viewHolder.odometerView.text = "${item.odometer} km"
                    // The consumption and price-per-litre texts are fixed strings and are not
                    // worked out from the entry.
                    viewHolder.litrePerKmView.text = "7.5 L/100km"
                    viewHolder.costPerLitreView.text = "1.65 €/L"
                }
                is StartViewHolder -> viewHolder.amountView.text = "45L"
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = items.size + 1

        override fun getItemViewType(position: Int): Int {
            // This check must come before indexing items, because position items.size has no value
            // in the list.
            if (position == items.size) return ITEM_START

            // The row type comes from the stored value's runtime class: a String gives a day label
            // and a FuelEntry gives an entry row.
            return when(items[position]) {
                is String -> ITEM_DAY
                is FuelEntry -> ITEM_REFUELING
                else -> -1
            }
        }

        /**
         * The swipe adapter uses this id to find the SwipeLayout in a row, and it returns the same
         * id for every position.
         */
        override fun getSwipeLayoutResourceId(position: Int) = R.id.swipe

    }

}
