/*
 * Pairs the trophy cabinet screen with its presenter. The presenter is handed the View through
 * subscribe and releases it in unSubscribe. The View callbacks carry loading state, network
 * errors, badge groups keyed by a string, challenges, experience and currency data. Join and leave
 * requests have matching callbacks, onChallengeApproved and onChallengeCancelled, each with a
 * success flag.
 */
package com.veldevan.aftermarket.app.gamification

import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.models.Badge
import com.veldevan.portalapiclient.models.Challenge
import com.veldevan.portalapiclient.models.ExperienceLevel

interface TrophiesCabinetContract {
    interface View {

        val isClosing: Boolean

        fun dataLoadingStatusChanged(loading: Boolean)

        fun onNetworkError(error: ServiceError, errorMessage: String?)

        fun onBadgesLoaded(badgesGroupsList: Map<String, List<Badge>>)

        fun onChallengesLoaded(challenges: List<Challenge>)

        fun onChallengeApproved(challenge: Challenge, success: Boolean)

        fun onChallengeCancelled(challenge: Challenge, success: Boolean)

        fun onExperienceDataLoaded(experienceBalance: String?, experienceLevel: ExperienceLevel?)

        fun onGCurrencyAmountFetched(currencyAmount: String)
    }

    interface Presenter {
        fun subscribe(view: View)

        fun unSubscribe()

        fun loadGameInfo()

        fun requestParticipationInChallenge(challenge: Challenge)

        fun cancelParticipationInChallenge(challenge: Challenge)
    }
}
