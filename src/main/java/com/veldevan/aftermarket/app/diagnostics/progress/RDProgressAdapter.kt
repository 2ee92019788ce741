/*
 * Builds the rows of a diagnostics request progress screen: an info row at position 0, a request
 * status row at 1, then an optional result row, an optional new-request row and the user warnings.
 * Apart from the warnings list, no row data is held here; every count, view type and bind is read
 * from RDManager's current status, result, workshop and cancellation flag. For that reason,
 * callers change RDManager first and then call the matching notify helper, so that RecyclerView's
 * view of the counts stays in step with getItemCount. Clicks on the cancel and new-request buttons
 * go back out through listListener.
 */
package com.veldevan.aftermarket.app.diagnostics.progress

import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.diagnostics.RDInfoViewHolder
import com.veldevan.aftermarket.app.diagnostics.RDManager
import com.veldevan.aftermarket.app.diagnostics.RDStatus
import com.veldevan.diagnostics.RDRestClient
import com.veldevan.diagnostics.models.RDUserWarning
import com.veldevan.diagnostics.models.RDWorkshop
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse

/**
 * The listener receives the cancel and new-request clicks; the adapter itself never changes
 * request state.
 */
class RDProgressAdapter(private val listListener: RDProgressListListener) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Holds only the warning rows. showWarnings replaces the whole list, and it starts empty.
     */
    private var warnings = listOf<RDUserWarning>()

    companion object {
        private const val ITEM_TYPE_INFO = 0
        private const val ITEM_TYPE_REQUEST = 1
        private const val ITEM_TYPE_WARNING = 2
        private const val ITEM_TYPE_RESULT = 3
        private const val ITEM_TYPE_NEW_REQUEST = 4
        // The info and request rows are always present, at positions 0 and 1; every other row is
        // counted from here.
        private const val STATIC_ROW_COUNT = 2
    }

    /**
     * Each view type maps to one layout and holder class; the type comes from getItemViewType, so
     * both must agree.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        val inflater = LayoutInflater.from(parent.context)
        val view: View?

        when (viewType) {
            ITEM_TYPE_INFO -> {
                view = inflater.inflate(R.layout.item_rd_info, parent, false)
                viewHolder = RDInfoViewHolder(view)
            }
            ITEM_TYPE_REQUEST -> {
                view = inflater.inflate(R.layout.item_rd_progress, parent, false)
                viewHolder = RDProgressViewHolder(view)
            }
            ITEM_TYPE_WARNING -> {
                view = inflater.inflate(R.layout.item_rd_warning, parent, false)
                viewHolder = RDWarningViewHolder(view)
            }
            ITEM_TYPE_RESULT -> {
                view = inflater.inflate(R.layout.item_rd_result, parent, false)
                viewHolder = RDResultViewHolder(view)
            }
            ITEM_TYPE_NEW_REQUEST -> {
                view = inflater.inflate(R.layout.item_rd_new_request, parent, false)
                viewHolder = RDNewRequestViewHolder(view)
            }
        }
        return viewHolder ?: super.createViewHolder(parent, viewType)
    }

    /**
     * Dispatch is by holder class, not position; only the warning branch reads position to find
     * its list index.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (holder) {
            is RDInfoViewHolder -> {
                // Order matters: a status that passes both the success and end checks gets the
                // success text.
                val rdCurrentStatus = RDManager.rdCurrentStatus
                when {
                    RDStatus.isSuccessState(rdCurrentStatus) -> holder.titleTextView.text = MyApplication.getInstance().applicationContext.getString(R.string.rd_complete_success_info)
                    RDStatus.isEndState(rdCurrentStatus) -> holder.titleTextView.text = MyApplication.getInstance().applicationContext.getString(R.string.rd_complete_without_success_info)
                    else -> holder.titleTextView.text = MyApplication.getInstance().applicationContext.getString(R.string.rd_keep_stationary_info)
                }
            }

            is RDProgressViewHolder -> {

                holder.vehicleTextView.text = RDManager.insuredVehicle?.fullFriendlyName

                // rdWorkshop must already be set before the status row binds, or the non-null
                // assertion throws.
                var workshop = RDManager.rdWorkshop!!
                // A known description is shown at once; otherwise the workshop is fetched by id
                // and stored back into RDManager, so later binds skip the call. With neither set,
                // the text keeps its old value.
                if (workshop.description != null)
                    holder.workshopTextView.text = RDManager.rdWorkshop?.description
                else if (workshop.id != null) {
                    RDRestClient.getInstance().getRDWorkshop(workshop.id!!, object : ServiceCallback<ServiceResponse<RDWorkshop>> {
                        override fun onResult(response: ServiceResponse<RDWorkshop>) {
                            if (response.isSuccessful && response.result != null) {
                                workshop = response.result!!

                                RDManager.rdWorkshop = workshop

                                holder.workshopTextView.text = workshop.description
                            }
                        }
                    })
                }

                // While a cancellation runs, the animation and progress bar are shown whatever the
                // status is, and the cancel button keeps its last state and listener.
                if (RDManager.isCancellationInProgress) {
                    holder.statusImageView.setBackgroundResource(R.drawable.anim_rd_connecting)
                    // Starting an AnimationDrawable before the view is attached may not run, so it
                    // is started again on attach; the listener then removes itself. A row bound while
                    // attached keeps its listener until a later attach (the screen shown again), when
                    // the row may show an end state's plain drawable: only an animation is started.
                    holder.statusImageView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                        override fun onViewAttachedToWindow(v: View) {
                            (v.background as? AnimationDrawable)?.start()
                            holder.statusImageView.removeOnAttachStateChangeListener(this)
                        }

                        override fun onViewDetachedFromWindow(v: View) {}
                    })

                    (holder.statusImageView.background as AnimationDrawable).start()
                    holder.progressBar.visibility = View.VISIBLE

                } else {
                    val rdCurrentStatus = RDManager.rdCurrentStatus
                    when {
                        // With no status yet, only the progress bar is shown; the status text and
                        // image are left as they were.
                        rdCurrentStatus == null -> holder.progressBar.visibility = View.VISIBLE
                        else -> {
                            holder.progressBar.visibility = View.GONE

                            // If the status string maps to no status, or to one without a
                            // description, the previous status text stays.
                            RDStatus.statusFromString(rdCurrentStatus)?.description?.also {
                                holder.statusTextView.text = MyApplication.getInstance().applicationContext.getString(it)
                            }
                            when {
                                // Success and failure get fixed icons; any other status is still
                                // running and gets the connecting animation.
                                RDStatus.isSuccessState(rdCurrentStatus) -> holder.statusImageView.setBackgroundResource(R.drawable.ic_rd_status_success)
                                RDStatus.isFailureState(rdCurrentStatus) -> holder.statusImageView.setBackgroundResource(R.drawable.ic_rd_status_failed)
                                else -> {
                                    holder.statusImageView.setBackgroundResource(R.drawable.anim_rd_connecting)
                                    holder.statusImageView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                                        override fun onViewAttachedToWindow(v: View) {
                                            (v.background as? AnimationDrawable)?.start()
                                            holder.statusImageView.removeOnAttachStateChangeListener(this)
                                        }

                                        override fun onViewDetachedFromWindow(v: View) {}
                                    })
                                    (holder.statusImageView.background as AnimationDrawable).start()
                                }
                            }
                            when {
                                // End states hide the cancel button, since the request is already
                                // over.
                                RDStatus.isEndState(rdCurrentStatus) -> holder.cancelButton.visibility = View.GONE
                                else -> holder.cancelButton.visibility = View.VISIBLE
                            }
                        }
                    }

                    // Enabled again on every bind, so a rebind after a cancel click brings the
                    // button back.
                    holder.cancelButton.isEnabled = true
                    holder.cancelButton.setOnClickListener {
                        listListener.onCancelClicked()
                        // Disabling stops repeat cancels, and the progress bar shows until a later
                        // update rebinds this row.
                        holder.cancelButton.isEnabled = false
                        holder.progressBar.visibility = View.VISIBLE
                    }
                }
            }

            is RDResultViewHolder -> {
                // Each text is set only when its field is non-null; otherwise a recycled row keeps
                // its earlier text.
                val summary = RDManager.rdResult
                summary?.userFriendlyDescription?.let {
                    holder.detailsTextView.text = it
                }
                summary?.technicalDescription?.let {
                    holder.technicalTextView.text = it
                }
            }

            is RDWarningViewHolder -> {

                // Warnings start right after the common rows: with a common count of 3 (the static
                // rows plus new-request), position 4 is warning index 1.
                val warningPosition = position - getCommonItemCount()

                // A position past the end of the list leaves the row's old text instead of
                // throwing.
                if (warnings.size > warningPosition) {
                    val warning = warnings[warningPosition]
                    holder.warningTextView.text = warning.text
                }
            }

            is RDNewRequestViewHolder -> {
                holder.newRequestButton.setOnClickListener {
                    listListener.onNewRequestClicked()
                }
            }

        }
    }

    /**
     * End states count no warnings. A success with a result gives 2 + 1 + 1 = 4 rows, while an
     * in-progress request with 3 warnings gives 2 + 3 = 5.
     */
    override fun getItemCount(): Int {
        val warningSize = if (RDStatus.isEndState(RDManager.rdCurrentStatus)) 0 else warnings.size
        return getCommonItemCount() + warningSize
    }

    private fun getCommonItemCount(): Int {
        // Counts every row before the warnings: 2 while running, 3 after a failure (new-request
        // row), and 4 after a success with a result.
        return STATIC_ROW_COUNT + (if (shouldAddResultItem()) 1 else 0) + (if (shouldAddNewRequestItem()) 1 else 0)
    }

    /**
     * Must match getCommonItemCount. Position 2 is the result row if there is one, else the
     * new-request row, else the first warning; position 3 is the new-request row only when both
     * extra rows exist.
     */
    override fun getItemViewType(position: Int): Int {

        return when (position) {
            0 -> ITEM_TYPE_INFO
            1 -> ITEM_TYPE_REQUEST
            2 -> when {
                shouldAddResultItem() -> ITEM_TYPE_RESULT
                shouldAddNewRequestItem() -> ITEM_TYPE_NEW_REQUEST
                else -> ITEM_TYPE_WARNING
            }
            3 -> when {
                shouldAddResultItem() && shouldAddNewRequestItem() -> ITEM_TYPE_NEW_REQUEST
                else -> ITEM_TYPE_WARNING
            }
            else -> ITEM_TYPE_WARNING
        }
    }

    //region UI updates

    fun updateInfo() = notifyItemChanged(0)

    /**
     * Rebinds the request status row, which picks up status, cancellation and workshop changes.
     */
    fun updateStatus() = notifyItemChanged(1)

    /**
     * Call only after RDManager's state makes shouldAddResultItem true, so that the count has
     * already grown by one.
     */
    fun addResultItem() = notifyItemInserted(2)

    /**
     * Call only once shouldAddResultItem has turned false, so that the count has already dropped
     * by one.
     */
    fun removeResultItem() = notifyItemRemoved(2)

    fun updateResultItem() = notifyItemChanged(2)

    fun updateList() = notifyDataSetChanged()

    /**
     * Announces the warning rows as removed without clearing the list. Call it only once
     * getItemCount no longer counts them, as it does when the status is an end state.
     */
    fun removeWarnings() {
        if (warnings.isNotEmpty()) {
            notifyItemRangeRemoved(getCommonItemCount(), warnings.size)
        }
    }

    /**
     * A null list counts as empty. Shrinking announces the tail removed, growing announces new
     * rows after the old ones, and then every remaining row is marked changed so its text is
     * rebound.
     */
    fun showWarnings(userWarnings: List<RDUserWarning>?) {
        // hide warnings if RD request finish
        if(!RDStatus.isEndState(RDManager.rdCurrentStatus)) {
            val oldSize = warnings.size
            val newSize = userWarnings?.size ?: 0
            warnings = userWarnings ?: emptyList()

            if (newSize < oldSize) {
                // Removes the surplus from the tail: going from old 3 to new 1 with common 2
                // removes 2 rows starting at position 3.
                notifyItemRangeRemoved(getCommonItemCount() + newSize, oldSize - newSize)
            }
            if (newSize > oldSize) {
                // A longer list adds rows after the old ones: old 1, new 3, common 2 inserts 2
                // rows from position 3.
                notifyItemRangeInserted(getCommonItemCount() + oldSize, newSize - oldSize)
            }
            if (newSize > 0) {
                // Rows that existed before may now hold different warnings, so all of them rebind,
                // not just the new ones.
                notifyItemRangeChanged(getCommonItemCount(), newSize)
            }
        }
    }

    private fun shouldAddResultItem(): Boolean {

        // The result row needs both a success status and a loaded result; success without a result
        // adds no row.
        return RDStatus.isSuccessState(RDManager.rdCurrentStatus) && RDManager.rdResult != null
    }

    private fun shouldAddNewRequestItem(): Boolean {

        // Any end state, success or failure, offers a new request.
        return RDStatus.isEndState(RDManager.rdCurrentStatus)
    }
    //endregion

    class RDProgressViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
        /**
         * Each lookup casts directly, so a layout missing one of these ids throws when the holder
         * is created.
         */
        val workshopTextView = parent.findViewById<View>(R.id.workshop_textView) as TextView
        val vehicleTextView = parent.findViewById<View>(R.id.vehicle_textView) as TextView
        val statusTextView = parent.findViewById<View>(R.id.status_textView) as TextView
        val statusImageView: ImageView = parent.findViewById<View>(R.id.status_imageView) as ImageView
        val progressBar: ProgressBar = parent.findViewById<View>(R.id.progressBar) as ProgressBar
        val cancelButton: Button = parent.findViewById<View>(R.id.cancel_button) as Button
    }

    class RDResultViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
        val detailsTextView: TextView = parent.findViewById<View>(R.id.details_textView) as TextView
        val technicalTextView: TextView = parent.findViewById<View>(R.id.technicalInfo_textView) as TextView
    }

    class RDWarningViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
        var warningTextView: TextView = parent.findViewById<View>(R.id.warning_textView) as TextView
    }

    class RDNewRequestViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
        val newRequestButton: Button = parent.findViewById<View>(R.id.newRequest_button) as Button
    }
}
