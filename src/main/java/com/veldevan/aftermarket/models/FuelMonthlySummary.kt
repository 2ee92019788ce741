/*
 * Immutable fuel figures for one month given as an Int; all four fields default to zero.
 */
package com.veldevan.aftermarket.models

data class FuelMonthlySummary(
    val month: Int = 0,
    val cost: Int = 0,
    val amount: Int = 0,
    val odometer: Int = 0
)
