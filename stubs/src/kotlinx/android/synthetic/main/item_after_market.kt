// Stands in for the kotlin-android-extensions synthetic accessors of res/layout/item_after_market.xml
@file:Suppress("PackageDirectoryMismatch")
package kotlinx.android.synthetic.main.item_after_market.view

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.veldevan.aftermarket.R
import kotlinx.android.synthetic.SyntheticViews

/**
 * Each property searches the receiver and its descendants by id on every read, giving null when
 * nothing matches.
 */
val View.collapsedView get() = SyntheticViews.find<TextView>(this, R.id.collapsedView)
val View.expandedView get() = SyntheticViews.find<LinearLayout>(this, R.id.expandedView)
val View.date get() = SyntheticViews.find<TextView>(this, R.id.date)
val View.type get() = SyntheticViews.find<TextView>(this, R.id.type)
val View.vehicle get() = SyntheticViews.find<TextView>(this, R.id.vehicle)
val View.tasks get() = SyntheticViews.find<TextView>(this, R.id.tasks)
val View.deleteButton get() = SyntheticViews.find<Button>(this, R.id.deleteButton)
val View.bookButton get() = SyntheticViews.find<Button>(this, R.id.bookButton)
