/*
 * Immutable value for one fuel record, with the day as a string; every field defaults to empty or
 * zero.
 */
package com.veldevan.aftermarket.models

data class FuelEntry(
    val day: String = "",
    val cost: Int = 0,
    val amount: Int = 0,
    val odometer: Int = 0
)
