/*
 * Shows notifications newest first in rows that swipe open to reveal a remove control, built on
 * the swipe library's RecyclerSwipeAdapter and its mItemManger. setData sorts the incoming list
 * and replaces the backing list. onBindViewHolder sets the text, wires the remove control to
 * delete the entry from both the list and NotificationsRepo, and tags the row with its position
 * for the shared notificationClickListener. Both handlers use the position captured at bind time,
 * which is why the rows that follow are bound again after a removal.
 */
package com.veldevan.aftermarket.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.daimajia.swipe.SwipeLayout
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.notifications.NotificationsRepo
import com.veldevan.aftermarket.app.notifications.model.Notification

import java.util.Collections
import java.util.Comparator

class CommonNotificationsAdapter(var mDataSet: MutableList<Notification>, val notificationClickListener: View.OnClickListener) : RecyclerSwipeAdapter<CommonNotificationsAdapter.CommonNotificationViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonNotificationViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_common_notification, parent, false)
        return CommonNotificationViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDataSet.size
    }

    override fun onBindViewHolder(holder: CommonNotificationViewHolder, position: Int) {
        holder.bind(mDataSet[position])
        holder.itemView.findViewById<TextView>(R.id.iv_remove)
                .setOnClickListener {
                    // The open swipe layout is dropped from the manager's shown set before its row
                    // is removed. All items are closed after the notify calls.
                    mItemManger.removeShownLayouts(holder.itemView.findViewById<SwipeLayout>(R.id.swiped_item))
                    // removeAt returns the removed notification, which goes straight to the
                    // repository's delete.
                    NotificationsRepo.delete(mDataSet.removeAt(position))
                    notifyItemRemoved(position)
                    // Binding again from the removed position onward refreshes the captured
                    // positions and tags of the rows that moved up.
                    notifyItemRangeChanged(position, mDataSet.size)
                    mItemManger.closeAllItems()
                }

        val layout = holder.itemView.findViewById<FrameLayout>(R.id.layout_item)
        // Every row shares one click listener, which reads this tag to learn which position was
        // tapped.
        layout.tag = position
        holder.itemView.findViewById<FrameLayout>(R.id.layout_item)
                .setOnClickListener(notificationClickListener)

        // This lets the swipe manager track whether this row is open or closed, keyed by position.
        mItemManger.bindView(holder.itemView, position)
    }

    fun setData(notificationsList: List<Notification>?) {
        // A null list is ignored and the current data stays in place.
        if (notificationsList != null) {
            // Newest first
            Collections.sort(notificationsList, Comparator { lhs, rhs ->
                rhs.dateTime.compareTo(lhs.dateTime)
            })
            // The sorted list is copied into a new mutable list, so later removals leave the
            // caller's list alone.
            this.mDataSet = notificationsList.toMutableList()
            notifyDataSetChanged()
        }
    }

    override fun getSwipeLayoutResourceId(position: Int): Int {
        // Every position uses the same swipe layout id.
        return com.veldevan.surabraJac.R.id.swiped_item
    }

    class CommonNotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: Notification) {
            itemView.findViewById<TextView>(R.id.notification_text).text = item.title
            itemView.findViewById<TextView>(R.id.notification_date).text = item.dateTime.toString("MMMM dd, HH:mm")
        }
    }
}
