/*
 * A RecyclerView whose height never exceeds the search_list_height dimension: onMeasure replaces
 * the parent's height spec with an AT_MOST limit of that size, so short lists shrink to fit their
 * content.
 */
package com.veldevan.aftermarket.app.location

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.aftermarket.R

class MaxHeightRecyclerView : RecyclerView {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(context.resources.getDimensionPixelSize(R.dimen.search_list_height), View.MeasureSpec.AT_MOST))
    }
}
