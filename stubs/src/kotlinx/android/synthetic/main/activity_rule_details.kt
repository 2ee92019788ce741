// Stands in for the kotlin-android-extensions synthetic accessors of res/layout/activity_rule_details.xml
@file:Suppress("PackageDirectoryMismatch")
package kotlinx.android.synthetic.main.activity_rule_details

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.aftermarket.R
import kotlinx.android.synthetic.SyntheticViews

/**
 * Found anew on each read; the plugin caches it per Activity.
 */
val Activity.recyclerView get() = SyntheticViews.find<RecyclerView>(this, R.id.recyclerView)
val Activity.empty_view get() = SyntheticViews.find<TextView>(this, R.id.empty_view)
val Activity.add_button get() = SyntheticViews.find<Button>(this, R.id.add_button)
