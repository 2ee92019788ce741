/*
 * Adds a mutable selection flag, initially false, to child items.
 */
package com.veldevan.aftermarket.app.poi.accordion.models

open class SelectableChildItem(name : String, type : Int, tag : Int = -1) : ChildItem(name, type, tag) {
  var selected = false
}
