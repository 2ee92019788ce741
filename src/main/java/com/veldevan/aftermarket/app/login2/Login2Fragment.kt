/*
 * Shows a username and password form, signs the user in through the portal API client and then
 * moves them on to the next screen. A tap on the login button or the keyboard action on the
 * password field first checks that both fields are filled, then attemptLogin shows the spinner and
 * calls standardAuth. On success it stores the client's selected vehicle, may fetch the trial
 * status to record the trial end date, and then calls goToApp. On failure it shows an error dialog
 * instead. goToApp opens the intro screen if the intro is enabled and not yet completed, otherwise
 * the main screen, and finishes the host activity. A Flurry timed event covers the time the screen
 * is visible, from onResume to onPause.
 */
package com.veldevan.aftermarket.app.login2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import com.flurry.android.FlurryAgent
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MainActivity
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.intro.IntroActivity
import com.veldevan.aftermarket.utils.ColorHelper
import com.veldevan.aftermarket.utils.ConfigurationHelper
import com.veldevan.aftermarket.utils.SmartDriveHelper
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.TrialFlow
import com.veldevan.portalapiclient.models.InsuredPerson
import com.veldevan.portalapiclient.models.TrialStatus
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Many steps below use activity!! and requireView(), so they expect the fragment to be attached
 * and its view to exist when they run.
 */
class Login2Fragment : Fragment() {

    // ============================================================================
    //  Overridden Methods
    // ============================================================================

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_login2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Validation marks empty fields with the error background, and the network call is made
        // only when both fields are filled.
        requireView().findViewById<Button>(R.id.login_button).setOnClickListener {
            if (validateEditTexts()) {
                attemptLogin()
            }
        }

        // The listener ignores the action id, so any editor action on the password field starts
        // the same check as the button. Returning true marks the action as handled.
        requireView().findViewById<AppCompatEditText>(R.id.password_editText).setOnEditorActionListener { _, _, _ ->
            hideKeyboard()
            if (validateEditTexts()) {
                attemptLogin()
            }
            true
        }

        // Only the exact value "Email" switches the username field to plain text input. Any other
        // value keeps the input type set in the layout.
        if (ConfigurationHelper.getInstance(activity!!)
                .login2UsernameInputType() == "Email"
        ) {
            requireView().findViewById<AppCompatEditText>(R.id.username_editText).inputType =
                InputType.TYPE_CLASS_TEXT
        }

        // Both fields get a leading icon tinted with the hint colour, applied in code rather than
        // taken from the layout.
        requireView().findViewById<AppCompatEditText>(R.id.username_editText)
            .setCompoundDrawablesWithIntrinsicBounds(
                ColorHelper.tintedDrawable(
                    activity!!,
                    R.drawable.ic_user,
                    R.color.hint_color
                ), null, null, null
            )
        requireView().findViewById<AppCompatEditText>(R.id.password_editText)
            .setCompoundDrawablesWithIntrinsicBounds(
                ColorHelper.tintedDrawable(
                    activity!!,
                    R.drawable.ic_password,
                    R.color.hint_color
                ), null, null, null
            )

    }

    override fun onResume() {
        super.onResume()
        // This starts a timed Flurry event. onPause ends it by the same name, so the two strings
        // must stay identical.
        val configurationHelper = ConfigurationHelper.getInstance(activity)
        if (configurationHelper.isFlurryEnabled) {
            FlurryAgent.onPageView()
            FlurryAgent.logEvent("Login Screen", true)
        }
    }

    override fun onPause() {
        super.onPause()
        val configurationHelper =
            ConfigurationHelper.getInstance(activity)
        if (configurationHelper.isFlurryEnabled) {
            FlurryAgent.endTimedEvent("Login Screen")
        }
    }

    // ============================================================================
    //  Private Methods
    // ============================================================================

    private fun validateEditTexts(): Boolean {

        // Both fields are always checked, with no early return, so both can show the error
        // background at once. For example, if both are empty, both turn red and the result is
        // false.
        var isValid = true

        // text!! relies on the field always having non-null text.
        if (requireView().findViewById<AppCompatEditText>(R.id.username_editText).text!!.isEmpty()) {
            requireView().findViewById<AppCompatEditText>(R.id.username_editText)
                .setBackgroundResource(R.drawable.edittext_error_bg)
            isValid = false
        } else {
            requireView().findViewById<AppCompatEditText>(R.id.username_editText)
                .setBackgroundResource(R.drawable.edittext_default_bg)
        }

        if (requireView().findViewById<AppCompatEditText>(R.id.password_editText).text!!.isEmpty()) {
            requireView().findViewById<AppCompatEditText>(R.id.password_editText)
                .setBackgroundResource(R.drawable.edittext_error_bg)
            isValid = false
        } else {
            requireView().findViewById<AppCompatEditText>(R.id.password_editText)
                .setBackgroundResource(R.drawable.edittext_default_bg)
        }

        return isValid
    }

    private fun attemptLogin() {
        showProgress(true)

        val portalApiClient = PortalApiClient.getInstance()

        // Username and password are sent exactly as typed, with no trimming.
        portalApiClient.standardAuth(
            requireView().findViewById<AppCompatEditText>(R.id.username_editText).text.toString(),
            requireView().findViewById<AppCompatEditText>(R.id.password_editText).text.toString(),
            object : ServiceCallback<ServiceResponse<InsuredPerson>> {
                override fun onResult(response: ServiceResponse<InsuredPerson>) {
                    // The result can arrive after the fragment is detached. In that case context
                    // is null and all UI work, including navigation, is skipped.
                    if (context != null) {
                        showProgress(false)

                        if (response.isSuccessful) {

                            // The vehicle is read from the client after authentication and is
                            // copied into the application only when it is non-null.
                            val selectedVehicle = PortalApiClient.getInstance().selectedVehicle
                            if (selectedVehicle != null) {
                                MyApplication.getInstance().setInsuredVehicle(selectedVehicle)
                            }

                            val configurationHelper = ConfigurationHelper.getInstance(
                                activity
                            )
                            // When trial shutdown is enabled, navigation waits for the trial
                            // status call. Otherwise the user goes into the app straight away.
                            if (configurationHelper.afterTrialPeriodShutdownEnabled()) {
                                PortalApiClient.getInstance()
                                    .getTrialStatus(true,
                                        object : ServiceCallback<ServiceResponse<*>> {
                                            override fun onResult(response: ServiceResponse<*>) {
                                                // If the activity is gone by the time this result
                                                // arrives, nothing happens, not even navigation.
                                                if (activity != null) {
                                                    if (response.isSuccessful) {
                                                        val trialStatus: TrialStatus? =
                                                            response.result as TrialStatus?
                                                        if (trialStatus != null) {
                                                            val trialFlow: TrialFlow? =
                                                                trialStatus.trialFlow
                                                            if (trialFlow != null) {
                                                                val trialEndDateString =
                                                                    trialFlow.trialEndDate
                                                                if (trialEndDateString != null) {

                                                                    // The pattern expects a date, a 'T', a time with
                                                                    // fractional seconds and a zone offset. A string
                                                                    // that does not match throws ParseException, which
                                                                    // is only logged, so no end date is stored.
                                                                    val format =
                                                                        SimpleDateFormat(
                                                                            "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZZZZZ",
                                                                            Locale.getDefault()
                                                                        )
                                                                    try {
                                                                        val trialEndDate =
                                                                            format.parse(
                                                                                trialEndDateString
                                                                            )
                                                                        SmartDriveHelper.setSmartDriveTrialEndDate(
                                                                            activity!!.applicationContext,
                                                                            trialEndDate
                                                                        )
                                                                    } catch (e: ParseException) {
                                                                        e.printStackTrace()
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // This runs whether or not the trial call succeeded
                                                    // or returned a usable date. A failure only skips
                                                    // recording the end date.
                                                    goToApp()
                                                }
                                            }
                                        })
                            } else {
                                goToApp()
                            }

                        } else {
                            // The message is looked up from the response's error code through
                            // ServiceError. The OK button does nothing beyond closing the dialog.
                            val builder = AlertDialog.Builder(activity!!)
                            builder.setMessage(
                                ServiceError.getErrorText(
                                    activity!!,
                                    response.errorCode
                                )
                            )
                                .setTitle(getString(R.string.error))
                                .setNeutralButton(R.string.button_ok,
                                    DialogInterface.OnClickListener { _, _ ->
                                    })
                                .create().show()
                        }
                    }
                }
            })
    }

    /**
     * This is called with true before authentication and with false when the result arrives.
     */
    internal fun showProgress(show: Boolean) {

        // Fade the progress spinner in or out.
        val shortAnimTime = resources.getInteger(
            android.R.integer.config_shortAnimTime
        )

        // Visibility is set immediately and set again when the alpha animation ends.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
            if (show) View.VISIBLE else View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar).animate()
            .setDuration(shortAnimTime.toLong())
            .alpha((if (show) 1 else 0).toFloat())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The listener uses view? because the fragment's view may already be destroyed
                    // when the animation finishes.
                    val progressBar = view?.findViewById<ProgressBar>(R.id.progressBar)
                    if (progressBar != null) {
                        progressBar.visibility =
                            if (show) View.VISIBLE else View.GONE
                    }
                }
            })
        // The keyboard is hidden while the spinner is shown so it does not cover the progress
        // indicator.
        if (show) {
            hideKeyboard()
        }
    }

    private fun hideKeyboard() {
        // With no focused view there is no keyboard window to close, so nothing is done.
        val view = activity!!.currentFocus
        if (view != null) {
            val imm =
                activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    internal fun goToApp() {

        // The login event is logged once for each navigation out of this screen.
        val configurationHelper = ConfigurationHelper.getInstance(activity)
        if (configurationHelper.isFlurryEnabled) {
            FlurryAgent.logEvent("Login Event")
        }

        // The preference holds a version number, and the default 0 means the intro was never
        // completed. For example, 0 with the intro enabled leads to IntroActivity, while 5 leads
        // to the main screen.
        val introScreenShown = MyApplication.getInstance().getIntPreference(
            "PREF_INTRO_SCREEN_COMPLETED_ON_VERSION", 0
        )
        if (ConfigurationHelper.getInstance(activity!!)
                .isIntroScreenEnabled && introScreenShown <= 0
        ) {
            val intent = Intent(activity, IntroActivity::class.java)
            // Finishing the activity after starting the intro keeps the login screen out of the
            // back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            activity!!.finish()

        } else {

            if (ConfigurationHelper.getInstance(activity)
                    .isSmartDriveEnabled
            ) {
                // Trip auto start is switched on only in this branch. It is not switched on on the
                // path through the intro screen.
                SmartDriveHelper.enableTripAutoStart(MyApplication.getInstance().applicationContext)
            }

            val intent = Intent(activity, MainActivity::class.java)
            // Assigning flags replaces any flags set earlier instead of adding to them, unlike
            // addFlags above.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            activity!!.finish()
        }
    }
}
