/*
 * Backs a two-section RecyclerView: a header, then the paired ScpBeacon entries, then a second
 * header, then the BluetoothDevice entries, each drawn with a single title text view. getItemCount
 * and getItemViewType build this layout from the two list sizes, and onBindViewHolder maps a
 * position back to a list index with the same offsets, so all three must change together. Taps go
 * to OnItemClickListener: paired rows ask to unpair and the others ask to pair. The lists are
 * public vars that the owner replaces before calling notifyDataSetChanged.
 */
package com.veldevan.aftermarket.app

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veldevan.aftermarket.R
import com.veldevan.ibeacons.model.ScpBeacon

class BluetoothListAdapter(
        var pairedBeacons: List<ScpBeacon>,
        var unpairedBeacons: List<BluetoothDevice>,
        val context: Context,
        val listener: OnItemClickListener
) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClickListener {
        fun pairDevice(device: BluetoothDevice)
        fun unpairDevice(device: ScpBeacon)
    }

    /**
     * These values are the view-type ints that getItemViewType returns and onCreateViewHolder
     * matches on.
     */
    enum class ContentTypes(val value: Int) {
        ITEM_TYPE(1),
        HEADER_TYPE(2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        var viewHolder: RecyclerView.ViewHolder? = null
        when (viewType) {
            ContentTypes.HEADER_TYPE.value -> {
                val view = inflater.inflate(R.layout.item_bluetooth_header, parent, false)
                viewHolder = HeaderViewHolder(view)
            }
            ContentTypes.ITEM_TYPE.value -> {
                val view = inflater.inflate(R.layout.item_bluetooth_item, parent, false)
                viewHolder = ItemViewHolder(view)
            }
        }
        return viewHolder ?: super.createViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                // Position 0 is the first header. The only other header position is
                // pairedBeacons.size + 1.
                holder.titleTextView.text = if (position == 0) {
                    context.getText(R.string.header_connected_devices)
                } else {
                    context.getText(R.string.header_visible_devices)
                }
            }

            is ItemViewHolder -> {
                // With P paired entries, the first header pushes paired rows to positions 1..P and
                // puts the second header at P+1, so anything past P+1 is unpaired. For P = 2,
                // position 5 maps to unpairedBeacons[5 - 2 - 2], which is index 1, and position 2
                // maps to pairedBeacons[1].
                if (position > pairedBeacons.size + 1) {
                    val beacon = unpairedBeacons[position - pairedBeacons.size - 2]
                    // The click listener is set again on every bind so that a recycled row acts on
                    // its current device.
                    holder.itemView.setOnClickListener {
                        listener.pairDevice(beacon)
                    }
                    holder.titleTextView.text = beacon.name
                } else {
                    val beacon = pairedBeacons[position - 1]
                    holder.itemView.setOnClickListener {
                        listener.unpairDevice(beacon)
                    }
                    holder.titleTextView.text = beacon.name
                }
            }
        }
    }

    /**
     * The count is two header rows plus every entry, so with both lists empty the two headers
     * still show.
     */
    override fun getItemCount() = 2 + pairedBeacons.size + unpairedBeacons.size

    override fun getItemViewType(position: Int): Int {
        // With P = 0 the headers fall at positions 0 and 1, one right after the other.
        return if (position == 0 || position == pairedBeacons.size + 1) {
            ContentTypes.HEADER_TYPE.value
        } else {
            ContentTypes.ITEM_TYPE.value
        }
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(com.veldevan.surabraJac.R.id.title_textView)
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(com.veldevan.surabraJac.R.id.title_textView)
    }
}
