/*
 * Rule-definition accordion section with a type code and mutable children. It starts collapsed and
 * adds click and gray-out flags to a bounds-checked child lookup.
 */
package com.veldevan.aftermarket.app.poi.accordion.models

import com.bignerdranch.expandablerecyclerview.model.Parent

data class RulesDefParentItem(val name : String, val type : Int, var childItems : List<ChildItem>): Parent<ChildItem> {
  var clicksEnabled = true
  var grayedOut = false

  override fun getChildList() : List<ChildItem> {
    return childItems
  }

  override fun isInitiallyExpanded() : Boolean {
    return false
  }

  fun getChildAtPosition(pos : Int) : ChildItem? {
    childItems.size.let {
      return if(pos < 0 || it <= pos) null else childItems[pos]
    }
  }

  /**
   * Omits clicksEnabled and grayedOut, as they are body properties.
   */
  override fun toString(): String {
    return "RulesDefParentItem(name=$name, type=$type, childItems=$childItems)"
  }
}
