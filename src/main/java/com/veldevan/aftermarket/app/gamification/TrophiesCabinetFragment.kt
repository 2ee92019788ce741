/*
 * Shows the user's gamification cabinet, with badges in a grid on one tab and challenges in a list
 * on the other, both sharing a single RecyclerView. A presenter created in onCreate loads the data
 * and calls back through the view contract, and the results go to the two adapters and header
 * texts. Badge clicks open a popup, and challenge clicks ask the presenter to join or leave. While
 * the fragment is resumed, a local broadcast from the vehicle picker triggers a full reload. The
 * presenter is subscribed in onCreate and unsubscribed in onDestroy.
 */
package com.veldevan.aftermarket.app.gamification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.bumptech.glide.Glide
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.models.Badge
import com.veldevan.portalapiclient.models.Challenge
import com.veldevan.portalapiclient.models.ExperienceLevel

import kotlinx.android.synthetic.main.fragment_trophies_cabinet.*

class TrophiesCabinetFragment : Fragment(), BadgeClickListener, TrophiesCabinetContract.View {


    private companion object {
        /**
         * The same count goes to both GridLayoutManager and BadgesGridAdapter, so the grid and the
         * adapter agree on how many cells make up a row.
         */
        private var GRID_COLUMNS_COUNT: Int = 3
    }

    private lateinit var presenter: TrophiesCabinetContract.Presenter

    private var cardsMargin: Int = 0

    private lateinit var gridLayoutManager: RecyclerView.LayoutManager
    private lateinit var linearLayoutManager: RecyclerView.LayoutManager
    private lateinit var badgesGridAdapter: BadgesGridAdapter
    private lateinit var challengesAdapter: ChallengesAdapter
    private lateinit var selectedVehicleChangeReceiver: SelectedVehicleChangeReceiver

    // Spaces the challenge cards apart without a gap above the list: with a margin of 8 px, row 0
    // gets top 0 and rows 1, 2 and so on get 8 px.
    private val mChallengesDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (parent.getChildAdapterPosition(view) != 0) {
                outRect.top = cardsMargin
            } else {
                outRect.top = 0
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both layout managers are built for each view and swapped on the same RecyclerView when
        // tabs change, so each tab keeps its own scroll state.
        gridLayoutManager = GridLayoutManager(context, GRID_COLUMNS_COUNT)
        linearLayoutManager = LinearLayoutManager(context)
        badgesGridAdapter = BadgesGridAdapter(this, GRID_COLUMNS_COUNT)
        challengesAdapter = ChallengesAdapter(this)

        presenter = TrophiesCabinetPresenter()
        presenter.subscribe(this)
        selectedVehicleChangeReceiver = SelectedVehicleChangeReceiver()
        cardsMargin = resources.getDimensionPixelSize(R.dimen.trophies_card_margin)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_trophies_cabinet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fresh layout managers are built for each new view because a LayoutManager attached to
        // one RecyclerView cannot be attached to another. The ones from onCreate would otherwise
        // still belong to the previous view's list.
        gridLayoutManager = GridLayoutManager(context, GRID_COLUMNS_COUNT)
        linearLayoutManager = LinearLayoutManager(context)
        badges_grid.layoutManager = gridLayoutManager
        (badges_grid.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        badges_grid.adapter = badgesGridAdapter


        // The decoration is removed for the grid and added for the list, so challenge spacing
        // never applies to badge cells. RadioGroup reports only real changes, so add and remove
        // calls alternate.
        tabs_layout.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                when (checkedId) {
                    R.id.tab_1 -> {
                        badges_grid.layoutManager = gridLayoutManager
                        badges_grid.removeItemDecoration(mChallengesDecoration)
                        badges_grid.adapter = badgesGridAdapter
                    }
                    R.id.tab_2 -> {
                        badges_grid.layoutManager = linearLayoutManager
                        badges_grid.addItemDecoration(mChallengesDecoration)
                        badges_grid.adapter = challengesAdapter
                    }
                }
            }
        })
        presenter.loadGameInfo()
    }

    override fun onResume() {
        super.onResume()
        // Registered in onResume and unregistered in onPause, so reloads happen only while the
        // screen is visible and the receiver is never registered twice.
        LocalBroadcastManager.getInstance(MyApplication.getInstance().applicationContext)
                .registerReceiver(selectedVehicleChangeReceiver, IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"))
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(MyApplication.getInstance().applicationContext)
                .unregisterReceiver(selectedVehicleChangeReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with subscribe in onCreate, so the presenter stops calling back into a destroyed
        // fragment.
        presenter.unSubscribe()
    }

    override fun onBadgeClicked(badge: Badge) {
        // The fragment manager is null once the fragment is detached, and then the click is
        // ignored.
        val fragmentManager = fragmentManager ?: return
        val popup = BadgePopup.newInstance(badge)
        popup.show(fragmentManager, null)
    }

    override fun onChallengeClicked(challenge: Challenge, participating: Boolean) {
        if (participating) {
            presenter.requestParticipationInChallenge(challenge)
        } else {
            presenter.cancelParticipationInChallenge(challenge)
        }
    }

    // True when the fragment has no activity or its activity is finishing, so callers can skip UI
    // work.
    override val isClosing get() = activity == null || activity!!.isFinishing

    override fun onNetworkError(error: ServiceError, errorMessage: String?) {
        // The error details are not shown; any network failure gives the same generic message.
        Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
    }

    override fun dataLoadingStatusChanged(loading: Boolean) {
        // The safe call skips the update when the view is already gone.
        progress_bar?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun onBadgesLoaded(badgesGroupsList: Map<String, List<Badge>>) {
        badgesGridAdapter.updateData(badgesGroupsList)
    }

    override fun onGCurrencyAmountFetched(currencyAmount: String) {
        currency_text?.text = currencyAmount
    }

    override fun onChallengesLoaded(challenges: List<Challenge>) {
        challengesAdapter.updateData(challenges)
    }

    override fun onExperienceDataLoaded(experienceBalance: String?, experienceLevel: ExperienceLevel?) {
        // Returns early when the view is destroyed, because the synthetic view lookups below need
        // it. A missing balance or level shows "-".
        view ?: return
        reputation_text.text = experienceBalance ?: "-"
        level_text_view.text = experienceLevel?.experienceLevelName ?: "-"

        // The picture loads only while the view has none yet, so repeated reloads, such as after a
        // vehicle change, don't fetch it again.
        if (profile_picture.drawable == null) {
            context?.let {
                Glide.with(it).load("https://lh3.googleusercontent.com/B4Rmc8NPG7fHIGmN65214ppzNGHNa_wuLSSJ6Dz85KJoZ0zlBFnpH16pOJBHpwA0fCs=w300").into(profile_picture)
            }
        }
    }

    override fun onChallengeApproved(challenge: Challenge, success: Boolean) {
        if (success) {
            // The status is set on the challenge object passed in, then the whole list is redrawn
            // so that its rows show the new state.
            challenge.status = Challenge.STATUS_PARTICIPATING
            challengesAdapter.notifyDataSetChanged()
            Toast.makeText(context, "Registered for Challenge \"${challenge.ruleName}\"",
                    Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onChallengeCancelled(challenge: Challenge, success: Boolean) {
        if (success) {
            // This mirrors onChallengeApproved, setting the status back to available.
            challenge.status = Challenge.STATUS_AVAILABLE
            challengesAdapter.notifyDataSetChanged()
            Toast.makeText(context, "Canceled Challenge \"${challenge.ruleName}\"",
                    Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show()
        }
    }

    private inner class SelectedVehicleChangeReceiver : BroadcastReceiver() {
        /**
         * The intent's contents are ignored, and any matching broadcast reloads everything.
         */
        override fun onReceive(context: Context, receiverIntent: Intent) {
            presenter.loadGameInfo()
        }
    }
}
