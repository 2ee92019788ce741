/*
 * Feeds LocationItem names to a list in the AR popup. setData fills an internal copy of the items,
 * getView shows each item's name, and a tap on a row goes to the click listener with that row's
 * item.
 */
package com.veldevan.aftermarket.app.ar

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.location.LocationItem

class PopupItemsListAdapter(private val clickListener: ARActivity.PopupItemClickListener) : BaseAdapter() {

    private val itemsList = ArrayList<LocationItem>()

    /**
     * Copies the entries, so later changes to the caller's list do not reach the adapter. No
     * change notification is sent from here.
     */
    fun setData(list: List<LocationItem>) {
        itemsList.clear()
        itemsList.addAll(list)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var mView = convertView

        // A recycled row is reused as it is. Its click listener is set again on every call, so the
        // row reports its current item.
        if (mView == null) {
            val li = LayoutInflater.from(parent.context)
            mView = li.inflate(R.layout.ar_list_item, null)
        }

        val item = getItem(position)

        val tv = mView!!.findViewById<TextView>(R.id.text1)
        tv?.text = item.itemName

        mView.setOnClickListener { clickListener.onItemClicked(item) }

        return mView
    }

    override fun getItem(position: Int): LocationItem = itemsList[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = itemsList.size

}
