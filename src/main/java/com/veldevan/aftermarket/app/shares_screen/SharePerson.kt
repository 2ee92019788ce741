/*
 * Keeps two insertion-ordered maps from subscription number to vehicle name, one for the user's
 * own vehicles and one for the other person's.
 */
package com.veldevan.aftermarket.app.shares_screen

class SharePerson {
    val myVehicles: LinkedHashMap<Int, String> = LinkedHashMap()
    val personVehicles: LinkedHashMap<Int, String> = LinkedHashMap()

    /**
     * Adding a subscription that is already present replaces its name but keeps its original
     * position in the order.
     */
    fun addMyVehicle(subscription: Int, vehicleName: String) {
        myVehicles[subscription] = vehicleName
    }

    fun addPersonVehicle(subscription: Int, vehicleName: String) {
        personVehicles[subscription] = vehicleName
    }
}
