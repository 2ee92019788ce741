// Stands in for the kotlin-android-extensions synthetic accessors of res/layout/fragment_after_market.xml
@file:Suppress("PackageDirectoryMismatch")
package kotlinx.android.synthetic.main.fragment_after_market.view

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.veldevan.aftermarket.R
import kotlinx.android.synthetic.SyntheticViews

/**
 * Each property searches the receiver and its descendants by id on every read, giving null when
 * nothing matches.
 */
val View.recyclerView get() = SyntheticViews.find<RecyclerView>(this, R.id.recyclerView)
val View.expandImage get() = SyntheticViews.find<ImageView>(this, R.id.expandImage)
val View.slidingLayout get() = SyntheticViews.find<SlidingUpPanelLayout>(this, R.id.slidingLayout)
val View.adHocButton get() = SyntheticViews.find<Button>(this, R.id.adHocButton)
val View.userDefinedButton get() = SyntheticViews.find<Button>(this, R.id.userDefinedButton)
val View.progress get() = SyntheticViews.find<FrameLayout>(this, R.id.progress)
