/*
 * Builds the sharing screen's list of people, keyed by user name, from several server calls, and
 * passes single share actions (request a code, link with a code, revoke, remove) to the portal
 * client. loadPersonsList first reloads the user. It then sends one accepted-shares request plus
 * one vehicle-users request for each of the user's own vehicles. Each callback merges its result
 * into sharePersons and decrements unfinishedRequestsCount, and the view receives the map only
 * when the count reaches zero. The view is set by subscribe and cleared by unSubscribe, and
 * callbacks check it and isClosing before touching it.
 */
package com.veldevan.aftermarket.app.shares_screen

import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.utils.LoginHelperCore
import com.veldevan.aftermarket.utils.Utils
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.AcceptedShare
import com.veldevan.portalapiclient.models.SharingCode
import com.veldevan.portalapiclient.models.VehicleUser

class SharesPresenter : SharesContract.Presenter {

    /**
     * People keyed by donor name (vehicles shared with me) or by user name (users of my vehicles);
     * when both names are the same string, both vehicle lists end up on one entry.
     */
    private val sharePersons = mutableMapOf<String, SharePerson>()
    /**
     * Responses still outstanding in the current load: one for accepted shares plus one per own
     * vehicle, so two own vehicles give 3 and the list is delivered on the third callback.
     */
    private var unfinishedRequestsCount: Int = 0

    private var view: SharesContract.View? = null

    override fun subscribe(view: SharesContract.View) {
        this.view = view
    }

    override fun unSubscribe() {
        this.view = null
    }

    override fun loadPersonsList() {
        view?.onLoadingStatusChange(true)

        // The data load starts from the reloadSelf callback rather than right away, and loading
        // stays on until checkIfAllVehicleUsersLoaded delivers the list.
        LoginHelperCore.reloadSelf { loadPersonsListData() }
    }


    private fun loadPersonsListData() {
        // Null ids are dropped before counting, so the count matches the number of per-vehicle
        // requests sent below.
        val myVehiclesIdsList = Utils.getUserVehiclesIdsList().filterNotNull()
        // The counter and the map are reset before any request of this round is sent.
        unfinishedRequestsCount = myVehiclesIdsList.size + 1
        sharePersons.clear()

        PortalApiClient.getInstance().getActiveAcceptedShares(object : ServiceCallback<ServiceResponse<List<AcceptedShare>>> {
            override fun onResult(result: ServiceResponse<List<AcceptedShare>>) {
                if (result.isSuccessful) {
                    for (vehicle in result.result!!) {
                        val subscriptionId = vehicle.subscriptionId
                        // Shares on one of my own subscriptions are skipped here, because the
                        // per-vehicle requests cover them.
                        if (!myVehiclesIdsList.contains(subscriptionId)) {
                            var personItem: SharePerson? = sharePersons[vehicle.donorName]
                            if (personItem == null) {
                                personItem = SharePerson()
                            }

                            // Shares whose vehicle Utils.getVehicle does not know are dropped, and
                            // a new person is stored only after it gets a vehicle, so no person
                            // without vehicles is added.
                            if (Utils.getVehicle(subscriptionId) != null) {
                                personItem.addPersonVehicle(subscriptionId,
                                        Utils.getVehicle(subscriptionId).fullFriendlyName)
                                sharePersons[vehicle.donorName] = personItem
                            }
                        }
                    }
                }

                // Runs whether or not the request succeeded, so a failed request still counts as
                // finished and no error reaches the view.
                checkIfAllVehicleUsersLoaded()
            }
        })

        for (vehicleId in myVehiclesIdsList) {
            PortalApiClient.getInstance().getVehicleUsers(vehicleId,
                    object : ServiceCallback<ServiceResponse<List<VehicleUser>>> {
                        override fun onResult(vehicleUserList: ServiceResponse<List<VehicleUser>>?) {
                            // A failed per-vehicle request adds nothing but still counts down
                            // below.
                            if (vehicleUserList!!.isSuccessful) {
                                processVehicleUsersResponse(vehicleUserList.result, vehicleId)
                            }
                            checkIfAllVehicleUsersLoaded()
                        }
                    })
        }
    }

    /**
     * Called once per response, and the list is delivered only on the call that brings the count
     * to zero. The comparison with false also fails when view is null. Example: 3 → 2 → 1 → 0
     * delivers on the third call.
     */
    fun checkIfAllVehicleUsersLoaded() {
        unfinishedRequestsCount--
        if (unfinishedRequestsCount == 0 && view?.isClosing == false) {
            view?.onLoadingStatusChange(false)
            view?.onPersonsListLoaded(sharePersons)
        }
    }

    /**
     * Records vehicleId as one of my vehicles under every other user of it. The signed-in user,
     * matched by the client's username, is skipped.
     */
    fun processVehicleUsersResponse(vehicleUserList: List<VehicleUser>?, vehicleId: Int) {
        if (vehicleUserList != null) {
            val currentUser = PortalApiClient.getInstance().username

            for (user in vehicleUserList) {
                if (currentUser != user.userName) {
                    var personItem: SharePerson? = sharePersons[user.userName]
                    if (personItem == null) {
                        personItem = SharePerson()
                    }

                    if (Utils.getVehicle(vehicleId) != null) {
                        personItem.addMyVehicle(vehicleId, Utils.getVehicle(vehicleId).fullFriendlyName)
                        sharePersons[user.userName] = personItem
                    }
                }
            }
        }
    }

    /**
     * On success shows the sharing code returned for userId, otherwise passes the server's
     * errorMessage to the view.
     */
    override fun requestShareCode(userId: String) {
        view?.onLoadingStatusChange(true)

        PortalApiClient.getInstance().requestSharingCode(userId, object : ServiceCallback<ServiceResponse<SharingCode>> {
            override fun onResult(result: ServiceResponse<SharingCode>) {
                if (view != null && view?.isClosing == false) {
                    view?.onLoadingStatusChange(false)
                    if (result.isSuccessful) {
                        view?.onSharingCodeLoaded(result.result!!.sharingCode)
                    } else {
                        view?.onNetworkError(result.errorMessage)
                    }
                }
            }
        })
    }

    /**
     * Links the app user id from MyApplication with the share identified by enteredCode.
     */
    override fun sendLinkRequest(userId: String, enteredCode: String) {
        view?.onLoadingStatusChange(true)

        PortalApiClient.getInstance().linkWithShare(MyApplication.getInstance().getAppUserId(),
                enteredCode, object : ServiceCallback<ServiceResponse<Void>> {
            override fun onResult(result: ServiceResponse<Void>) {
                if (view != null && view?.isClosing == false) {
                    view?.onLoadingStatusChange(false)
                    if (result.isSuccessful) {
                        view?.onLinkedSuccessfully()
                    } else {
                        view?.onNetworkError(result.errorMessage)
                    }
                }
            }
        })
    }

    /**
     * On success the view removes the row at itemIndex. On failure only loading is turned off and
     * no error is shown.
     */
    override fun revokeSharingWithUser(subscription: Int, userName: String, itemIndex: Int) {
        view?.onLoadingStatusChange(true)

        PortalApiClient.getInstance().revokeUserAccessToVehicle(
                subscription, userName, object : ServiceCallback<ServiceResponse<Void>> {
            override fun onResult(result: ServiceResponse<Void>) {
                if (view != null && view?.isClosing == false) {
                    view?.onLoadingStatusChange(false)
                    if (result.isSuccessful) {
                        view?.onItemRemovedSuccessfully(itemIndex)
                    }
                }
            }
        })
    }

    /**
     * Same success and failure handling as revokeSharingWithUser, but drops the whole subscription
     * through removeSubscriptionForUser.
     */
    override fun removeSubscription(subscription: Int, itemIndex: Int) {
        view?.onLoadingStatusChange(true)

        PortalApiClient.getInstance().removeSubscriptionForUser(
                subscription, object : ServiceCallback<ServiceResponse<Void>> {
            override fun onResult(result: ServiceResponse<Void>) {
                if (view != null && view?.isClosing == false) {
                    view?.onLoadingStatusChange(false)
                    if (result.isSuccessful) {
                        view?.onItemRemovedSuccessfully(itemIndex)
                    }
                }
            }
        })
    }
}
