/*
 * Flattens the presenter's person map into one RecyclerView list: a header row per person,
 * followed by one row for each of my vehicles they use and one for each vehicle they share with
 * me. The row type picks the layout and, for vehicle rows, the arrow icon and tint. Each remove
 * button reports its subscription id and current position to SharesListClickListener. updateData
 * rebuilds the whole list. removeItem deletes one row, plus the header above it when that person
 * has no rows left.
 */
package com.veldevan.aftermarket.app.shares_screen

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veldevan.aftermarket.R

class VehicleUsersListAdapter(
        private val listClickListener: SharesListClickListener

) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val sharePersonsList: ArrayList<ListItem> = arrayListOf()

    companion object {
        private val ITEM_TYPE_HEADER = 0
        private val ITEM_TYPE_MY_VEHICLE = 1
        private val ITEM_TYPE_PERSON_VEHICLE = 2
    }

    /**
     * Header rows carry the person name with an empty vehicle name and subscriptionId 0. Vehicle
     * rows carry the person name, the vehicle's friendly name and its subscription id.
     */
    private inner class ListItem(val type: Int, val userName: String, val vehicleName: String, val subscriptionId: Int)

    override fun getItemViewType(position: Int): Int {
        return sharePersonsList[position].type
    }

    override fun getItemCount(): Int {
        return sharePersonsList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        when (viewType) {
            ITEM_TYPE_HEADER -> {
                val headerView = inflater.inflate(R.layout.item_shares_header, parent, false)
                return SharesHeaderViewHolder(headerView)
            }
            // Both vehicle types share one layout and differ only in the icon and tint set in
            // onBindViewHolder.
            ITEM_TYPE_MY_VEHICLE, ITEM_TYPE_PERSON_VEHICLE -> {
                val vehicleView = inflater.inflate(R.layout.item_shares_vehicle, parent, false)
                return VehicleUserViewHolder(vehicleView)
            }
            else //If not one of our expected items, just let superclass create
            -> return super.createViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemData = sharePersonsList[position]

        if (holder is SharesHeaderViewHolder) {
            holder.header.text = itemData.userName
        } else {
            // Any holder that is not a header is cast here, which holds for the three types
            // created by onCreateViewHolder.
            val viewHolder = holder as VehicleUserViewHolder
            viewHolder.mVehicleNameView.text = itemData.vehicleName

            val resources = viewHolder.itemView.resources
            val arrowDrawableId: Drawable
            val colorId: Int
            // My vehicles get the outgoing arrow in the primary color, and shared vehicles get the
            // incoming arrow in dark gray. SRC_ATOP tints only the drawable's drawn pixels.
            if (itemData.type == ITEM_TYPE_MY_VEHICLE) {
                arrowDrawableId = resources.getDrawable(R.drawable.ic_call_made_black_24dp)
                colorId = R.color.primary_theme_color
            } else {
                arrowDrawableId = resources.getDrawable(R.drawable.ic_call_received_black_24dp)
                colorId = R.color.dark_gray
            }
            arrowDrawableId.setColorFilter(resources.getColor(colorId), PorterDuff.Mode.SRC_ATOP)
            viewHolder.mVehicleImageView.setImageDrawable(arrowDrawableId)

            // adapterPosition is read at click time, so the index stays right after earlier rows
            // are removed. The user name is passed only for my-vehicle rows, where sharing is
            // revoked from that user.
            viewHolder.mRemoveButton.setOnClickListener { v ->
                if (itemData.type == ITEM_TYPE_MY_VEHICLE) {
                    listClickListener.onMyVehicleRemoveClicked(
                            itemData.subscriptionId,
                            itemData.userName,
                            viewHolder.adapterPosition)
                } else {
                    listClickListener.onPersonVehicleRemoveClicked(
                            itemData.subscriptionId,
                            viewHolder.adapterPosition)
                }
            }
        }
    }

    /**
     * A null map leaves the list unchanged. Rows follow the iteration order of the map and of each
     * person's vehicle maps, and map is used only for its side effect. Example: a person "A" with
     * one vehicle each way gives header A, then the my-vehicle row, then the shared-vehicle row.
     */
    fun updateData(vehicleUsersList: Map<String, SharePerson>?) {
        if (vehicleUsersList != null) {
            sharePersonsList.clear()

            for ((personName, personData) in vehicleUsersList) {
                sharePersonsList.add(ListItem(ITEM_TYPE_HEADER, personName, "", 0))

                personData.myVehicles.map {
                    sharePersonsList.add(
                            ListItem(ITEM_TYPE_MY_VEHICLE, personName, it.value, it.key))
                }

                personData.personVehicles.map {
                    sharePersonsList.add(
                            ListItem(ITEM_TYPE_PERSON_VEHICLE, personName, it.value, it.key))
                }
            }

            notifyDataSetChanged()
        }
    }

    /**
     * Out-of-range indexes are ignored.
     */
    fun removeItem(itemIndex: Int) {
        if (sharePersonsList.size > itemIndex) {
            sharePersonsList.removeAt(itemIndex)
            notifyItemRemoved(itemIndex)

            // If the list ended or a header now sits at itemIndex, the removed row was the last of
            // its group, and a header just before it is left empty and removed. Example: [H1, V,
            // H2, W] minus index 1 gives [H1, H2, W], then H1 is dropped, giving [H2, W].
            if (sharePersonsList.size <= itemIndex || sharePersonsList[itemIndex].type == ITEM_TYPE_HEADER) {
                //remove prev header if after removing item it is empty
                if (sharePersonsList[itemIndex - 1].type == ITEM_TYPE_HEADER) {
                    sharePersonsList.removeAt(itemIndex - 1)
                    notifyItemRemoved(itemIndex - 1)
                }
            }
        }
    }

    /**
     * The child views are looked up once, when the holder is created, and reused on every bind.
     */
    class VehicleUserViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
        var mVehicleImageView: ImageView = parent.findViewById(R.id.vehicle_icon)
        var mVehicleNameView: TextView = parent.findViewById(R.id.vehicle_name)
        var mRemoveButton: View = parent.findViewById(R.id.remove_button)
    }

    class SharesHeaderViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
        val header: TextView = parent.findViewById(R.id.shares_header)
    }
}
