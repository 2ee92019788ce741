/*
 * Shows a fixed, in-code list of three task names as a vertical list with divider lines between
 * rows. onCreate sets up the RecyclerView and then calls loadData, which hands the list to a
 * private adapter that binds each string to one row. Back and the up arrow close the screen with
 * the base class animation.
 */
package com.veldevan.aftermarket.app.after_market

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity

class PickTaskActivity : CustomTransitionActionBarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_task)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        with(findViewById<RecyclerView>(R.id.recyclerView)) {
            // Tells the RecyclerView that its own size does not change with the adapter contents,
            // so it can skip a relayout when items change.
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            // The divider orientation is taken from the layout manager just set, which is vertical
            // by default, so the lines run between rows.
            addItemDecoration(DividerItemDecoration(context, (layoutManager as LinearLayoutManager).orientation))
        }

        loadData()
    }

    override fun onBackPressed() {
        closeActivityWithAnimation()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            closeActivityWithAnimation()
            return true
        }
        return false
    }

    private fun loadData() {
        val tasks = listOf(
            "Change engine",
            "Change oil filter",
            "Change rear brake pads"
        )
        findViewById<RecyclerView>(R.id.recyclerView).adapter = TasksAdapter(tasks)
    }

    /**
     * The root view of item_task must be a TextView; otherwise the cast in onCreateViewHolder
     * throws when a row is created.
     */
    private class TasksAdapter(val data: List<String>) : RecyclerView.Adapter<TasksAdapter.ViewHolder>() {
        class ViewHolder(val view: TextView) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_task, parent, false) as TextView
        )

        override fun getItemCount() = data.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.view.text = data[position]
        }
    }
}
