// Stands in for the kotlin-android-extensions synthetic accessors of res/layout/fragment_rules_definition.xml
@file:Suppress("PackageDirectoryMismatch")
package kotlinx.android.synthetic.main.fragment_rules_definition

import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.aftermarket.R
import kotlinx.android.synthetic.SyntheticViews

/**
 * Found anew on each read; the plugin caches it per Fragment.
 */
val Fragment.rules_recycler_view get() = SyntheticViews.find<RecyclerView>(this, R.id.rules_recycler_view)
val Fragment.save_button get() = SyntheticViews.find<Button>(this, R.id.save_button)
