/*
 * Contract between the location screen and its presenter: the view subscribes and asks for
 * locations, and the presenter reports loading state and the list, skipping delivery while
 * isClosing is true.
 */
package com.veldevan.aftermarket.app.location

import com.veldevan.portalapiclient.ServiceError

interface LocationScreenContract {
    interface Presenter {
        fun subscribe(view: View)
        fun loadItemLocations()
        fun unSubscribe()
    }

    interface View {
        fun onLocationItemsLoaded(locationsList: ArrayList<LocationItem>)
        fun onLoadingStatusChange(inProgress: Boolean)
        fun onNetworkError(error: ServiceError?)
        fun isClosing(): Boolean
    }
}
