/*
 * Pairs a presenter with a view for the sharing screen. The presenter receives its View in
 * subscribe and is detached by unSubscribe. Requests for a share code, a link, the persons list
 * and removals are answered through the View callbacks.
 */
package com.veldevan.aftermarket.app.shares_screen

interface SharesContract {
    interface Presenter {
        fun subscribe(view: View)
        fun unSubscribe()

        fun requestShareCode(userId: String)
        fun sendLinkRequest(userId: String, enteredCode: String)
        fun loadPersonsList()
        fun revokeSharingWithUser(subscription: Int, userName: String, itemIndex: Int)
        fun removeSubscription(subscription: Int, itemIndex: Int)
    }

    interface View {
        fun onSharingCodeLoaded(sharingCode: String)
        fun onLinkedSuccessfully()
        fun onPersonsListLoaded(personsList: Map<String, SharePerson>)
        fun onNetworkError(errorMessage: String)
        fun onLoadingStatusChange(inProgress: Boolean)
        fun onItemRemovedSuccessfully(itemIndex: Int)
        val isClosing: Boolean
    }
}
