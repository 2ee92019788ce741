/*
 * Shows one switch row per SelectableChildItem and writes each toggle straight into that item, so
 * the list itself holds the selection state. getSelectedItemsIds then reads the items, not the
 * views, and returns the tags of the selected ones in list order.
 */
package com.veldevan.aftermarket.app.poi.ruleDetails

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.poi.accordion.models.SelectableChildItem

class AssignToVehicleListAdapter(private val data: List<SelectableChildItem>) : RecyclerView.Adapter<AssignToVehicleListAdapter.RuleReachAnotherLocationViewHolder>() {

    override fun getItemCount(): Int = data.size

    override fun getItemViewType(position: Int): Int = 0

    class RuleReachAnotherLocationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val titleTextView: TextView?
        val switch: SwitchCompat?

        init {
            titleTextView = itemView.findViewById(R.id.child_title_text_view)
            switch = itemView.findViewById(R.id.item_switch)
        }

        fun bind(vehicleItem: SelectableChildItem) {

            titleTextView?.let {
                it.text = vehicleItem.name
            }

            switch?.let {
                // The old listener is removed before isChecked is set; otherwise a recycled view's
                // listener would write this item's state into the item it was previously bound to.
                it.setOnCheckedChangeListener(null)
                it.isChecked = vehicleItem.selected
            }

            // The new listener captures this item, so later toggles update the model, which
            // outlives view recycling.
            switch?.setOnCheckedChangeListener { _, isChecked ->
                vehicleItem.selected = isChecked
            }
        }


    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RuleReachAnotherLocationViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.accordion_selection_view, parent, false)
        return RuleReachAnotherLocationViewHolder(view)
    }

    override fun onBindViewHolder(holder: RuleReachAnotherLocationViewHolder, position: Int) {
        holder.bind(data[position])
    }

    /**
     * Returns an empty array when nothing is selected; tags are not de-duplicated.
     */
    fun getSelectedItemsIds(): IntArray {
        val selectedItemsList: ArrayList<SelectableChildItem> = ArrayList()
        data.forEach {
            if (it.selected) {
                selectedItemsList.add(it)
            }
        }

        return selectedItemsList.map {
            it.tag
        }.toIntArray()
    }
}
