// Stands in for the kotlin-android-extensions synthetic accessors of res/layout/fragment_rd_progress.xml
@file:Suppress("PackageDirectoryMismatch")
package kotlinx.android.synthetic.main.fragment_rd_progress.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.aftermarket.R
import kotlinx.android.synthetic.SyntheticViews

val View.progress_list get() = SyntheticViews.find<RecyclerView>(this, R.id.progress_list)
