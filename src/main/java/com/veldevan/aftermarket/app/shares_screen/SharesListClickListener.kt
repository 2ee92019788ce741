package com.veldevan.aftermarket.app.shares_screen

/**
 * Interface definition for callbacks to be invoked when a recycler view item is clicked.
 */
interface SharesListClickListener {
    /**
     * Only removing my own vehicle carries a user name. Removing a person's vehicle passes only
     * the subscription and the position.
     */
    fun onMyVehicleRemoveClicked(subscription: Int, userName: String, itemIndex: Int)
    fun onPersonVehicleRemoveClicked(subscription: Int, itemIndex: Int)
}
