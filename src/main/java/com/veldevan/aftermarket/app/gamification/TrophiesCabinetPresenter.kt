/*
 * Loads gamification data for the insured vehicle from `PortalApiClient` (badges, currency amount,
 * challenges and experience) and passes each result to the attached view, and also joins or leaves
 * challenges. `loadGameInfo` starts the four fetches at once, and they share the
 * `requestsInProgress` counter. The loading indicator turns on when the fetches start and turns
 * off when the last callback brings the counter to zero. A view must be attached with `subscribe`
 * to receive results. After `unSubscribe`, or while the view is closing, callbacks drop their
 * results but still count down.
 */
package com.veldevan.aftermarket.app.gamification

import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.Badge
import com.veldevan.portalapiclient.models.Challenge
import com.veldevan.portalapiclient.models.Experience
import com.veldevan.portalapiclient.models.ExperienceLevel

class TrophiesCabinetPresenter : TrophiesCabinetContract.Presenter {

    private var view: TrophiesCabinetContract.View? = null
    /**
     * Number of `loadGameInfo` fetches whose callbacks have not yet run; while it is nonzero,
     * further `loadGameInfo` calls do nothing, so no duplicate fetches start.
     */
    private var requestsInProgress = 0

    override fun subscribe(view: TrophiesCabinetContract.View) {
        this.view = view
    }

    override fun unSubscribe() {
        view = null
    }

    override fun loadGameInfo() {
        if (requestsInProgress == 0) {
            // One count per request started below; each callback decrements it
            requestsInProgress = 4
            view?.dataLoadingStatusChanged(true)
            PortalApiClient.getInstance().getBadges(true, object : ServiceCallback<ServiceResponse<List<Badge>>> {
                override fun onResult(response: ServiceResponse<List<Badge>>) {
                    // Results reach only an attached view that is not closing; otherwise they are
                    // dropped, but the counter is still decremented below.
                    if (view != null && view!!.isClosing.not()) {
                        if (response.isSuccessful) {
                            // Badges without a name are dropped, the rest are sorted oldest first
                            // and grouped by name; `groupBy` keeps encounter order, so with A(t3),
                            // B(t1), A(t2) the view gets {B:[B1], A:[A2, A3]}.
                            response.result!!
                                .filter { it.badgeName != null }
                                .sortedBy { it.dateCreatedUtc }
                                .groupBy({ it.badgeName }, { it }).let {
                                    view?.onBadgesLoaded(it)
                                }

                        } else {
                            view?.onNetworkError(response.errorCode, response.errorMessage)
                        }
                    }
                    checkIfAllRequestsFinished()

                }

            })
            PortalApiClient.getInstance().getCurrencyAmount(MyApplication.getInstance().insuredVehicleId, object : ServiceCallback<ServiceResponse<String>> {
                override fun onResult(response: ServiceResponse<String>) {
                    if (view != null && view!!.isClosing.not()) {
                        if (response.isSuccessful) {
                            view?.onGCurrencyAmountFetched(response.result!!)
                        } else {
                            // A failed currency fetch shows "-" instead of reporting a network
                            // error.
                            view?.onGCurrencyAmountFetched("-")
                        }
                    }
                    checkIfAllRequestsFinished()
                }
            })
            PortalApiClient.getInstance().getSubscriptionChallenges(MyApplication.getInstance().insuredVehicleId, object : ServiceCallback<ServiceResponse<List<Challenge>>> {
                override fun onResult(response: ServiceResponse<List<Challenge>>) {
                    if (view != null && view!!.isClosing.not()) {
                        if (response.isSuccessful) {
                            view?.onChallengesLoaded(response.result!!)
                        } else {
                            view?.onNetworkError(response.errorCode, response.errorMessage)
                        }
                    }
                    checkIfAllRequestsFinished()
                }
            })

            PortalApiClient.getInstance().getExperienceData(MyApplication.getInstance().insuredVehicleId, object : ServiceCallback<ServiceResponse<Experience>> {
                override fun onResult(response: ServiceResponse<Experience>) {
                    val balance: Int
                    val currentLevel: ExperienceLevel?
                    if (view != null && view!!.isClosing.not()) {
                        if (response.isSuccessful) {
                            // A missing result counts as balance 0; with level starts 0, 100 and
                            // 250 and balance 120, the descending order 250, 100, 0 makes 100 the
                            // first reachable level, and a balance below every start gives null.
                            balance = response.result?.balance ?: 0
                            // Highest level whose starting point the balance has reached
                            currentLevel = response.result?.experienceLevels?.sortedByDescending { it.experiencePointStart }?.firstOrNull { (balance >= it.experiencePointStart) }
                        } else {
                            balance = 0
                            currentLevel = null
                        }

                        // On failure both values go to the view as null rather than as the 0 and
                        // null placeholders.
                        view?.onExperienceDataLoaded(
                                if (response.isSuccessful) balance.toString() else null,
                                if (response.isSuccessful) currentLevel else null
                        )
                    }
                    checkIfAllRequestsFinished()
                }
            })
        }
    }

    private fun checkIfAllRequestsFinished() {
        // The count goes down even without a view, so it can return to zero and a later
        // `loadGameInfo` can run again; the loading-off signal is sent only if a live view is
        // attached when the last callback arrives.
        requestsInProgress--
        if (view != null && view!!.isClosing.not()) {
            if (requestsInProgress == 0) {
                view?.dataLoadingStatusChanged(false)
            }
        }
    }

    override fun requestParticipationInChallenge(challenge: Challenge) {
        // Not counted in `requestsInProgress`, so it neither blocks `loadGameInfo` nor changes the
        // loading indicator; the view gets back the same challenge with a success flag.
        PortalApiClient.getInstance().approveParticipation(challenge.id, MyApplication.getInstance().insuredVehicleId, object : ServiceCallback<ServiceResponse<Void>> {
            override fun onResult(response: ServiceResponse<Void>) {
                if (view != null && view!!.isClosing.not()) {
                    view?.onChallengeApproved(challenge, response.isSuccessful)
                }
            }
        })
    }

    override fun cancelParticipationInChallenge(challenge: Challenge) {
        // Works like `requestParticipationInChallenge` but leaves the challenge, and reports
        // through `onChallengeCancelled`.
        PortalApiClient.getInstance().cancelParticipation(challenge.id, MyApplication.getInstance().insuredVehicleId, object : ServiceCallback<ServiceResponse<Void>> {
            override fun onResult(response: ServiceResponse<Void>) {
                if (view != null && view!!.isClosing.not()) {
                    view?.onChallengeCancelled(challenge, response.isSuccessful)
                }
            }
        })
    }
}
