/*
 * Runs a login screen whose lower panel (registration or password reset) slides up over the login
 * panel and back down. onCreate puts the login fragment in one container and a registration
 * fragment in the secondary container, then shows one panel or the other based on a stored
 * first-launch flag and a configuration value. The buttons swap the secondary fragment and slide
 * it in; backAnimation slides it out. The subviewPushed field records which panel is on screen and
 * decides whether Back slides the panel away or leaves the activity.
 */
package com.veldevan.aftermarket.app.login2

import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.RelativeLayout.LayoutParams
import android.widget.ScrollView
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.AbsBaseActivity
import com.veldevan.aftermarket.app.heritage.HeritageRegisterFragment
import com.veldevan.aftermarket.app.heritage.HeritageResetPasswordFragment
import com.veldevan.aftermarket.utils.ConfigurationHelper

class Login2Activity : AbsBaseActivity(), Login2Interface {

    /**
     * True while the secondary panel is on screen; both branches in onCreate overwrite the
     * starting value before it is read.
     */
    private var subviewPushed = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login2)

        window.setBackgroundDrawableResource(R.drawable.background_selector)

        // hide the action bar
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.hide()
        }

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val fragment = Login2Fragment()
        fragmentTransaction.replace(com.veldevan.surabraJac.R.id.main_layout, fragment)
        fragmentTransaction.replace(R.id.secondary_layout, HeritageRegisterFragment())
        fragmentTransaction.commit()

        findViewById<Button>(R.id.register_button).setOnClickListener {
            openRegistrationView()
        }

        findViewById<Button>(R.id.resetPassword_button).setOnClickListener {
            openResetPasswordView()
        }

        findViewById<Button>(R.id.back_button).setOnClickListener {
            backAnimation()
        }

        val context: Context = this
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)

        // A missing key reads as true, so the flag is only cleared inside this branch. If the
        // configuration names another screen, the check repeats on every launch.
        if (preferences.getBoolean(FIRST_LOGIN_LAUNCH, true) &&
            ConfigurationHelper.getInstance(context).login2InitialScreen() == "ScreenRegister"
        ) {
            preferences.edit().putBoolean(FIRST_LOGIN_LAUNCH, false).apply()
            subviewPushed = true

            val primarySub = findViewById<RelativeLayout>(R.id.primary_view)
            // The login panel is hidden here with no animation. backAnimation makes it visible
            // again before sliding it back down.
            primarySub.visibility = View.GONE
            val secondarySub = findViewById<RelativeLayout>(R.id.secondary_view)
            secondarySub.visibility = View.VISIBLE
        } else {
            subviewPushed = false

            val primarySub = findViewById<RelativeLayout>(R.id.primary_view)
            primarySub.visibility = View.VISIBLE
            val secondarySub = findViewById<RelativeLayout>(R.id.secondary_view)
            secondarySub.visibility = View.GONE
        }

        setRegisterButtonVisibility()
    }

    /**
     * Back first returns from the registration or reset panel. Only when the login panel is
     * showing does it fall through to the default behaviour.
     */
    override fun onBackPressed() {
        if (subviewPushed) {
            backAnimation()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Called by the fragments that were given this activity through setCallbackListener, when they
     * are done.
     */
    override fun fragmentFinished() {
        backAnimation()
    }

    private fun openRegistrationView() {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val fragment = HeritageRegisterFragment()
        fragment.setCallbackListener(this)
        fragmentTransaction.replace(R.id.secondary_layout, fragment)
        fragmentTransaction.commit()
        // commit() only schedules the replacement. Running it now puts the new fragment in the
        // container before the slide starts.
        fragmentManager.executePendingTransactions()

        animateTransition()
    }

    private fun openResetPasswordView() {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val fragment = HeritageResetPasswordFragment()
        fragment.setCallbackListener(this)
        fragmentTransaction.replace(R.id.secondary_layout, fragment)
        fragmentTransaction.commit()
        fragmentManager.executePendingTransactions()

        animateTransition()
    }

    /**
     * Starts the secondary panel one parent height below the top (top margin H, bottom margin -H).
     * It then animates a border value from 0 to H. The login panel's margins become (-border,
     * +border) and the secondary panel's top margin becomes H-border. For example, with H=1000 at
     * the halfway point, the login panel sits 500 above its place and the secondary panel 500
     * below, so the two move together.
     */
    private fun animateTransition() {
        subviewPushed = true

        val parent = findViewById<RelativeLayout>(R.id.parent_view)
        // The margins use the parent's measured height, so the slide distance matches the current
        // screen size.
        val lastParentHeight = parent.measuredHeight

        var layoutParams =
            findViewById<RelativeLayout>(R.id.secondary_view).layoutParams as LayoutParams
        layoutParams.setMargins(0, lastParentHeight, 0, -lastParentHeight)
        findViewById<RelativeLayout>(R.id.secondary_view).layoutParams = layoutParams
        findViewById<RelativeLayout>(R.id.secondary_view).visibility = View.VISIBLE

        val animation = ValueAnimator.ofFloat(0f, lastParentHeight.toFloat())
        animation.interpolator = AccelerateDecelerateInterpolator()
        animation.duration = 500
        animation.addUpdateListener { valueAnimator ->
            val border = valueAnimator.animatedValue as Float

            layoutParams =
                findViewById<RelativeLayout>(R.id.primary_view).layoutParams as LayoutParams
            layoutParams.setMargins(0, (border * -1).toInt(), 0, border.toInt())
            findViewById<RelativeLayout>(R.id.primary_view).layoutParams = layoutParams

            layoutParams =
                findViewById<RelativeLayout>(R.id.secondary_view).layoutParams as LayoutParams
            layoutParams.setMargins(0, (lastParentHeight - border).toInt(), 0, (border - lastParentHeight).toInt())
            findViewById<RelativeLayout>(R.id.secondary_view).layoutParams = layoutParams
        }
        animation.start()
    }

    /**
     * Reverses animateTransition by running the border from H back to 0 with the same margin
     * formulas. The login panel returns to margins (0, 0) and the secondary panel ends one parent
     * height below.
     */
    private fun backAnimation() {
        // Scrolls to the top first, so the login panel comes back into view from its start.
        findViewById<ScrollView>(R.id.scrollView).smoothScrollTo(0, 0)

        val primarySub = findViewById<RelativeLayout>(R.id.primary_view)
        // Needed after the first-launch path in onCreate, which set this panel to GONE.
        primarySub.visibility = View.VISIBLE

        subviewPushed = false

        val parent = findViewById<RelativeLayout>(R.id.parent_view)
        val lastParentHeight = parent.measuredHeight
        val animation = ValueAnimator.ofFloat(lastParentHeight.toFloat(), 0f)
        animation.interpolator = AccelerateDecelerateInterpolator()
        animation.duration = 500
        animation.addUpdateListener { valueAnimator ->
            val border = valueAnimator.animatedValue as Float
            var layoutParams =
                findViewById<RelativeLayout>(R.id.primary_view).layoutParams as LayoutParams
            layoutParams.setMargins(0, (border * -1).toInt(), 0, border.toInt())
            findViewById<RelativeLayout>(R.id.primary_view).layoutParams = layoutParams

            layoutParams =
                findViewById<RelativeLayout>(R.id.secondary_view).layoutParams as LayoutParams
            layoutParams.setMargins(0, (lastParentHeight - border).toInt(), 0, (border - lastParentHeight).toInt())
            findViewById<RelativeLayout>(R.id.secondary_view).layoutParams = layoutParams
        }
        animation.start()
    }

    /**
     * The configuration setting decides whether the register button is shown; GONE also removes
     * its space from the layout.
     */
    private fun setRegisterButtonVisibility() {
        val context: Context = this
        val configurationHelper = ConfigurationHelper.getInstance(context)
        val isVisible = configurationHelper.isRegistrationButtonVisible

        val registerButton = findViewById<Button>(R.id.register_button)

        val visible = if (isVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }
        registerButton.visibility = visible
    }

    companion object {
        /**
         * Key in the default shared preferences under which the first-launch flag is stored.
         */
        private const val FIRST_LOGIN_LAUNCH = "com.veldevan.heritage.FIRST_LOGIN_LAUNCH"
    }
}
