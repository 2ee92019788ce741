package com.veldevan.aftermarket.app.poi.accordion.models

/**
 * Base class for all child items used in accordions.
 */
open class ChildItem(var name : String, val type : Int, val tag : Int = -1)
