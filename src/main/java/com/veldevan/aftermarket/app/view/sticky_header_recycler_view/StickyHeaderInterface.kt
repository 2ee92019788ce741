package com.veldevan.aftermarket.app.view.sticky_header_recycler_view

import android.view.View

/**
 * An adapter whose rows fall under header rows; tells which rows are headers, which header a row
 * belongs to, and how to draw that header.
 */
interface StickyHeaderInterface {
    fun getHeaderPositionForItem(itemPosition: Int): Int

    fun getHeaderLayout(headerPosition: Int): Int

    fun bindHeaderData(header: View, headerPosition: Int)

    fun isHeader(itemPosition: Int): Boolean
}
