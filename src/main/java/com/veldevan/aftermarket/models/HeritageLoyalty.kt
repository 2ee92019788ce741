/*
 * Mutable holder of two Float values and a date string, each defaulting to zero or empty.
 */
package com.veldevan.aftermarket.models

data class HeritageLoyalty (
    var pointsBalance: Float = 0f,
    var score: Float = 0f,
    var dateValue: String = ""
)
