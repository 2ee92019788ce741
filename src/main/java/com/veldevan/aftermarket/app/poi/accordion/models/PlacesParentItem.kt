/*
 * Models one accordion section that starts collapsed and holds its name, tag and child items.
 */
package com.veldevan.aftermarket.app.poi.accordion.models

import com.bignerdranch.expandablerecyclerview.model.Parent

data class PlacesParentItem(val name : String, var childItems : List<ChildItem>, val tag : Int = -1) : Parent<ChildItem> {
  override fun getChildList() : List<ChildItem> {
    return childItems
  }

  override fun isInitiallyExpanded() : Boolean {
    return false
  }

  /**
   * Returns null instead of throwing when pos is negative or not below the child count.
   */
  fun getChildAtPosition(pos : Int) : ChildItem? {
    childItems.size.let {
      return if(pos < 0 || it <= pos) null else childItems[pos]
    }
  }
}
