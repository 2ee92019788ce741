// Stands in for the kotlin-android-extensions synthetic accessors of res/layout/fragment_trophies_cabinet.xml
@file:Suppress("PackageDirectoryMismatch")
package kotlinx.android.synthetic.main.fragment_trophies_cabinet

import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.aftermarket.R
import kotlinx.android.synthetic.SyntheticViews

/**
 * Found anew on each read, whereas the plugin caches views per Fragment until its view is
 * destroyed.
 */
val Fragment.badges_grid get() = SyntheticViews.find<RecyclerView>(this, R.id.badges_grid)
val Fragment.tabs_layout get() = SyntheticViews.find<RadioGroup>(this, R.id.tabs_layout)
val Fragment.progress_bar get() = SyntheticViews.find<ProgressBar>(this, R.id.progress_bar)
val Fragment.currency_text get() = SyntheticViews.find<TextView>(this, R.id.currency_text)
val Fragment.reputation_text get() = SyntheticViews.find<TextView>(this, R.id.reputation_text)
val Fragment.level_text_view get() = SyntheticViews.find<TextView>(this, R.id.level_text_view)
val Fragment.profile_picture get() = SyntheticViews.find<ImageView>(this, R.id.profile_picture)
