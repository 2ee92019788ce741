/*
 * Lists a rule's time ranges. Each row shows a start-to-end title and the range's weekdays as
 * short localized names, and row taps and delete taps go to a RuleTimeRangeListListener by
 * position. Data arrives only through setData, which swaps the whole list and redraws everything.
 */
package com.veldevan.aftermarket.app.poi.ruleDetails

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.poi.db.entities.PNTimeRange
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class RuleDetailsListAdapter(private val clickListener: RuleTimeRangeListListener) : RecyclerView.Adapter<RuleDetailsListAdapter.RuleDetailsViewHolder>() {

    private var timeRanges: ArrayList<PNTimeRange> = ArrayList()
    private var inflater: LayoutInflater? = null

    class RuleDetailsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView?
        val detailsTextView: TextView?
        val deleteButton: Button?


        init {
            titleTextView = itemView.findViewById(com.veldevan.surabraJac.R.id.title_textView)
            detailsTextView = itemView.findViewById(com.veldevan.surabraJac.R.id.details_textView)
            deleteButton = itemView.findViewById(R.id.delete_button)
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy. Returns true only when the list holds at
     * least one range, so an empty list gives false.
     */
    fun setData(newData: ArrayList<PNTimeRange>): Boolean {
        this.timeRanges = newData
        notifyDataSetChanged()
        return timeRanges.size > 0
    }

    override fun getItemCount(): Int = timeRanges.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RuleDetailsViewHolder {

        // The inflater is fetched once from the first parent's context and reused for later rows.
        if (inflater == null) {
            inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        val view: View = inflater!!.inflate(R.layout.rule_time_row, parent, false)
        return RuleDetailsViewHolder(view)
    }

    override fun onBindViewHolder(holder: RuleDetailsViewHolder, position: Int) {

        val titleText = "${timeRanges[position].formatStartTime()} - ${timeRanges[position].formatEndTime()}"
        holder.titleTextView?.let {
            it.text = titleText
        }


        val bob = StringBuilder()
        // Example: days [2, 4] in Calendar day-of-week numbering format as "Mon, Wed" in an
        // English locale.
        val dayFormat = SimpleDateFormat("EEE", Locale.getDefault())

        val calendar = Calendar.getInstance()
        for (i in 0 until timeRanges[position].days.size) {

            val day = timeRanges[position].days[i]
            // Only the day of week changes on a calendar set to now, so the formatted name comes
            // from that field alone.
            calendar.set(Calendar.DAY_OF_WEEK, day)
            bob.append(dayFormat.format(calendar.time))
            // A separator goes between names but not after the last; an empty days list leaves the
            // details text empty.
            if (i < timeRanges[position].days.size - 1) {
                bob.append(", ")
            }
        }

        holder.detailsTextView?.let {
            it.text = bob.toString()
        }

        // Both listeners report the position this row was bound with.
        holder.itemView.setOnClickListener {
            clickListener.onTimeRangeItemClicked(position)
        }

        holder.deleteButton?.let {
            it.setOnClickListener {
                clickListener.onTimeRangeDeleteButtonClicked(position)
            }
        }

    }
}
