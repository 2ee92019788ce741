/*
 * Shows each location as a checkable row, followed by one row for the duration, and forwards taps
 * to the listener. setData replaces the list and the selection, and it returns false when there
 * are no locations, which the activity uses to show its empty view. Rows only report clicks. The
 * checked state is recomputed from selectedLocationId on the next setData, so the listener decides
 * which row stays checked.
 */
package com.veldevan.aftermarket.app.poi.ruleDetails

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.poi.db.entities.PNLocation
import com.veldevan.aftermarket.utils.NewUtils

class RuleReachAnotherLocationAdapter(private val listener: RuleReachAnotherLocationListener) : RecyclerView.Adapter<RuleReachAnotherLocationAdapter.RuleReachAnotherLocationViewHolder>() {

    private var inflater: LayoutInflater? = null
    private var locations: List<PNLocation> = ArrayList()
    private var selectedLocationId = 0L
    private var duration = 0L

    fun setData(newData: List<PNLocation>, selectedLocation: Long, selectedDuration: Long): Boolean {
        locations = newData
        selectedLocationId = selectedLocation
        duration = selectedDuration
        notifyDataSetChanged()
        return newData.isNotEmpty()
    }

    override fun getItemCount(): Int {
        return locations.size + 1  /// plus duration item
    }

    override fun getItemViewType(position: Int): Int {
        // The extra position equals locations.size, so it is always last: with 3 locations,
        // positions 0 to 2 are type 1 and position 3 is type 2.
        return if (position == locations.size) {
            2
        } else {
            1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RuleReachAnotherLocationViewHolder {
        // The inflater comes from the first parent's context and is reused for later rows.
        if (inflater == null) {
            inflater = parent.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater;
        }
        return if (viewType == 2) {
            RuleReachAnotherLocationViewHolder(inflater!!.inflate(R.layout.rule_define_time_row, parent, false))
        } else {
            RuleReachAnotherLocationViewHolder(inflater!!.inflate(R.layout.rule_another_location_row, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RuleReachAnotherLocationViewHolder, position: Int) {
        val type = getItemViewType(position)
        if (type == 1) {
            val location = locations[position]
            holder.titleTextView?.text = location.name
            // Only the row whose id matches selectedLocationId is checked.
            holder.checkbox?.isChecked = location.id == selectedLocationId

            holder.checkbox?.setOnClickListener { listener.onLocationClicked(location.id) }

            // Toggling gives immediate feedback. The listener then reloads the data, which sets
            // the checked state from the selection again.
            holder.itemView.setOnClickListener {
                holder.checkbox?.toggle()
                listener.onLocationClicked(location.id)
            }

        } else {
            // last item - duration
            holder.titleTextView?.text = NewUtils.formatDurationText(duration)
            holder.itemView.setOnClickListener { listener.onDefineTimeClicked() }
        }
    }

    class RuleReachAnotherLocationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Both lookups run on either layout, and a view missing from that layout gives null, hence
         * the safe calls in onBindViewHolder.
         */
        val titleTextView = itemView.findViewById<TextView>(com.veldevan.surabraJac.R.id.title_textView)
        val checkbox = itemView.findViewById<CheckBox>(R.id.checkbox_button)
    }
}
