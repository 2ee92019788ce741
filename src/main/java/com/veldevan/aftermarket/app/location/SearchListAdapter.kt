/*
 * Shows location suggestions and filters them by name. setData stores the full list but empties
 * the visible one, so rows appear only after the filter runs. hideItems empties the visible list
 * again. The filter matches names as case-insensitive substrings. Once data has been set, a search
 * with no matches shows a single placeholder row instead. Tapping a row passes its item to the
 * click listener.
 */
package com.veldevan.aftermarket.app.location

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MyApplication

class SearchListAdapter(private val clickListener: SearchListClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * The full list from setData; filtering always reads from this list.
     */
    private var data: ArrayList<LocationItem> = arrayListOf()
    /**
     * The rows actually displayed; each filter result replaces this list as a whole.
     */
    private var dataToShow: ArrayList<LocationItem> = arrayListOf()
    private lateinit var inflater: LayoutInflater
    /**
     * Keeps the no-items placeholder from appearing before any data has arrived.
     */
    private var dataSetOnce = false
    private val valueFilter: ValueFilter by lazy {ValueFilter() }


    fun setData(data: ArrayList<LocationItem>) {
        this.dataSetOnce = true
        this.data = data
        this.dataToShow.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return dataToShow.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (!this::inflater.isInitialized) {
            inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }
        val view = inflater.inflate(R.layout.location_search_row, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView.findViewById<View>(R.id.title) as TextView?)?.text = getItem(position).itemName

        holder.itemView.setOnClickListener {
            // Reports the item at the position bound here, which is the placeholder row when that
            // row is shown.
            clickListener.onSuggestionClicked(getItem(position))
        }
    }

    fun getItem(position: Int) : LocationItem {
        return dataToShow[position]
    }

    override fun getFilter(): Filter {
        return valueFilter
    }

    fun hideItems() {
        this.dataToShow.clear()
        notifyDataSetChanged()
    }

    private inner class ValueFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val filterResults = FilterResults()
            // A null or empty query returns a copy of every item, so clearing the search text
            // shows the full list.
            if (!TextUtils.isEmpty(constraint)) {
                val filteredData = data.filterTo(arrayListOf(), {
                    // Both sides are uppercased, so the query "van" matches "Blue Van".
                    it.itemName.toUpperCase().contains(constraint.toString().toUpperCase())
                })
                filterResults.count = filteredData.size
                filterResults.values = filteredData
            } else {
                filterResults.count = data.size
                filterResults.values = ArrayList(data)
            }
            return filterResults
        }

        override fun publishResults(constraint: CharSequence, filterResults: FilterResults) {
            dataToShow = filterResults.values as ArrayList<LocationItem>
            if (dataSetOnce && dataToShow.isEmpty()) {
                // Placeholder item with id "0", the no-items text, empty address and time, and
                // zero coordinates.
                dataToShow.add(LocationItem("0", MyApplication.getInstance().getString(R.string.search_no_items), LocationItem.Type.ASSET, "", "", doubleArrayOf(0.0, 0.0)))
            }
            notifyDataSetChanged()
        }
    }
}
