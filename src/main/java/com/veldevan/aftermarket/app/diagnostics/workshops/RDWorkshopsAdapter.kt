/*
 * Feeds a RecyclerView with two fixed leading rows, an info banner and the selected vehicle,
 * followed by one row per workshop. The row type is chosen by position alone, and workshop rows
 * map to the list index position minus STATIC_ROW_COUNT. Workshops arrive through setWorkshops,
 * which either announces an insertion or redraws everything. Taps on a workshop row go to the
 * listener passed into the constructor.
 */
package com.veldevan.aftermarket.app.diagnostics.workshops

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.diagnostics.RDInfoViewHolder
import com.veldevan.diagnostics.models.RDWorkshop
import com.veldevan.portalapiclient.PortalApiClient

/**
 * listListener receives taps on workshop rows with the index into the workshop list, not the
 * adapter position.
 */
class RDWorkshopsAdapter(private val listListener: RDWorkshopsListListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Stays null until the first non-null list arrives, and while it is null only the two fixed
     * rows are shown.
     */
    private var mWorkshops: List<RDWorkshop>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        var holder: RecyclerView.ViewHolder? = null

        // Each of the three types inflates its own layout, and the type comes from
        // getItemViewType.
        when (viewType) {
            ITEM_TYPE_INFO -> {
                val infoView = inflater.inflate(R.layout.item_rd_info, parent, false)
                holder = RDInfoViewHolder(infoView)
            }

            ITEM_TYPE_VEHICLE -> {
                val vehicleView = inflater.inflate(R.layout.item_rd_vehicle, parent, false)
                holder = RDVehicleViewHolder(vehicleView)
            }

            ITEM_TYPE_WORKSHOP -> {
                val view = inflater.inflate(R.layout.item_rd_workshop, parent, false)
                holder = RDWorkshopViewHolder(view)
            }
        }

        return holder ?: super.createViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RDInfoViewHolder) {

            holder.titleTextView.text = MyApplication.getInstance().applicationContext.getString(
                R.string.rd_workshops_info
            )

        } else if (holder is RDVehicleViewHolder) {

            // Vehicle data is read from the shared PortalApiClient instance at bind time, so
            // rebinding row 1 through updateVehicleData picks up a newly selected vehicle.
            val vehicle = PortalApiClient.getInstance().selectedVehicle
            holder.friendlyNameTextView.text = vehicle.getFullFriendlyName()

            // The make, model and plate line is filled only when the nested vehicle is present.
            if (vehicle.vehicle != null) {
                holder.vehicleDetailsTextView.text = String.format("%s %s (%s)", vehicle.vehicle.make, vehicle.vehicle.model, vehicle.vehicle.licensePlate)
            }

        } else if (holder is RDWorkshopViewHolder) {

            // Adapter positions are shifted by the fixed rows, so position 5 binds workshop index
            // 3.
            val workshop = if (mWorkshops != null) mWorkshops!![position - STATIC_ROW_COUNT] else null

            if (workshop != null) {

                holder.titleTextView.text = workshop.description
                holder.addressTextView.text = workshop.address ?: " " // " " is placed here to keep the blank space between this view and it's sibling
                // The listener gets the same shifted index that was used to look up the workshop.
                holder.backgroundLayout.setOnClickListener { listListener.onWorkshopItemClicked(workshop, position - STATIC_ROW_COUNT) }

            }

        }
    }

    /**
     * A null list gives 2 rows, and three workshops give 5.
     */
    override fun getItemCount(): Int = if (mWorkshops != null) STATIC_ROW_COUNT + mWorkshops!!.size else STATIC_ROW_COUNT

    /**
     * Positions 0 and 1 are the fixed rows, and every later position is a workshop.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> ITEM_TYPE_INFO
            1 -> ITEM_TYPE_VEHICLE
            else -> ITEM_TYPE_WORKSHOP
        }
    }

    /**
     * While no workshops are shown (null or empty), a null argument is ignored and a list is
     * announced as an insertion after the fixed rows: four workshops insert positions 2 to 5. Once
     * a non-empty list is held, any new value, including null or empty, replaces it with a full
     * redraw.
     */
    fun setWorkshops(workshops: List<RDWorkshop>?) {
        if (mWorkshops == null || (mWorkshops != null && mWorkshops.isNullOrEmpty())) {
            val insertedCount: Int
            if (workshops != null) {
                insertedCount = workshops.size
            } else {
                return
            }
            mWorkshops = workshops
            notifyItemRangeInserted(STATIC_ROW_COUNT, insertedCount)
        } else {
            // replace the whole damn thing
            mWorkshops = workshops

            // this will cause the whole list to be redrawn, if you want to keep this animations, use a diff library
            notifyDataSetChanged()
        }
    }

    fun updateVehicleData() {
        // reload the second cell containing the vehicle data
        notifyItemChanged(1)
    }

    /**
     * Holds the friendly-name and details views of the vehicle row at position 1.
     */
    class RDVehicleViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
        val friendlyNameTextView: TextView = parent.findViewById(R.id.friendlyName_textView)
        val vehicleDetailsTextView: TextView = parent.findViewById(R.id.vehicleDetails_textView)
    }

    /**
     * Views of a workshop row, with backgroundLayout taking the click listener.
     */
    class RDWorkshopViewHolder (parent: View) : RecyclerView.ViewHolder(parent) {
        val titleTextView: TextView = parent.findViewById(com.veldevan.surabraJac.R.id.title_textView)
        val addressTextView: TextView = parent.findViewById(R.id.address_textView)
        val backgroundLayout: LinearLayout = parent.findViewById(R.id.background_layout)
    }

    /**
     * The type constants are the values returned by getItemViewType, and STATIC_ROW_COUNT must
     * match the number of fixed positions handled there.
     */
    companion object {
        private const val ITEM_TYPE_INFO = 0
        private const val ITEM_TYPE_VEHICLE = 1
        private const val ITEM_TYPE_WORKSHOP = 2

        private const val STATIC_ROW_COUNT = 2
    }

}
