/*
 * Receives taps on badges and challenges; for challenges, true requests joining and false leaving.
 */
package com.veldevan.aftermarket.app.gamification

import com.veldevan.portalapiclient.models.Badge
import com.veldevan.portalapiclient.models.Challenge

interface BadgeClickListener {
    fun onBadgeClicked(badge: Badge)
    fun onChallengeClicked(challenge: Challenge, participating: Boolean)
}
