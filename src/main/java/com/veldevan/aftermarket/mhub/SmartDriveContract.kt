/*
 * View/presenter pair for counting unsent trips and transferring them; the presenter keeps the
 * view from subscribe until unSubscribe.
 */
package com.veldevan.aftermarket.mhub

interface SmartDriveContract {
    interface View {
        fun onUnsentTripsLoaded(tripCount: Int)
        fun tripTransferFinished(successfully: Boolean)
        fun isClosing(): Boolean
    }

    interface Presenter {
        fun subscribe(view: View)
        fun unSubscribe()
        fun loadUnsentTrips()
        fun sendAllTrips()
    }
}
