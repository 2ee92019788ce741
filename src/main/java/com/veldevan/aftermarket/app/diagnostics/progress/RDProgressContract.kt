package com.veldevan.aftermarket.app.diagnostics.progress

import com.veldevan.diagnostics.models.RDRequestStatus
import com.veldevan.portalapiclient.ServiceError

interface RDProgressContract {

    /**
     * API to interact with the presenter layer.
     */
    interface Presenter {
        /**
         * Gives the presenter the view that receives its updates.
         */
        fun subscribe(view: RDProgressContract.View)

        fun unSubscribe()

        fun cancelRequest()
    }

    /**
     * Interface implemented by the View to receive data from the presenter layer.
     */
    interface View {
        fun onStatusUpdate(requestStatus: RDRequestStatus)

        /**
         * errorMessage may be null, so the view has to cope with a missing text.
         */
        fun onNetworkError(error: ServiceError, errorMessage: String?)

        fun dataLoadingStatusChanged(loading: Boolean)

        val isClosing: Boolean
    }
}
