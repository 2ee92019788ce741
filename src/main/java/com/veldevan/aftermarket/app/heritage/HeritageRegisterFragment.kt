/*
 * Collects sign-up details, checks them, sends them to the portal API and, on success, moves the
 * user into the app. A tap on the register button runs validateEditTexts; only a true result lets
 * attemptRegistration build a RegistrationBody from the form and send it. The result callback
 * hides the progress UI, then either shows an error dialog or, after an optional trial-status
 * lookup, calls goToApp. goToApp starts the intro or main activity and finishes the host activity.
 * Widgets are looked up through requireView on each access, so every method that touches them
 * needs the fragment's view to exist.
 */
package com.veldevan.aftermarket.app.heritage

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.flurry.android.FlurryAgent
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MainActivity
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.intro.IntroActivity
import com.veldevan.aftermarket.app.login2.Login2Interface
import com.veldevan.aftermarket.utils.ConfigurationHelper
import com.veldevan.aftermarket.utils.SmartDriveHelper
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.InsuredPerson
import com.veldevan.portalapiclient.models.TrialStatus
import com.veldevan.portalapiclient.models.post_body.RegistrationBody

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A registration fragment for new users to complete sign up details.
 */

class HeritageRegisterFragment: Fragment() {

    /**
     * Set from outside through setCallbackListener and cleared in onDestroy, so the fragment keeps
     * no reference to the listener after it is destroyed.
     */
    private var callback: Login2Interface? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_heritage_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Validation short-circuits here: with any empty required field or an unchecked terms box,
        // no request is sent and the progress UI never appears.
        requireView().findViewById<Button>(R.id.register_button).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                if (validateEditTexts())
                    attemptRegistration()
            }
        })

        // Every editor action on the password field, whatever its id, only hides the keyboard and
        // returns true, which marks the action as consumed.
        requireView().findViewById<EditText>(R.id.password_editText).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, id: Int, keyEvent: KeyEvent?): Boolean {
                hideKeyboard()
                return true
            }
        })

        //Copying the Id number to the Username
        requireView().findViewById<EditText>(R.id.idNumber_editText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // The username field is overwritten with the whole ID number after each edit, so
                // anything typed into username is replaced on the next ID change;
                // attemptRegistration later sends whatever this field holds.
                requireView().findViewById<EditText>(R.id.username_editText).setText(editable)
            }

            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
        })

        //Changing checkbox color when it's checked
        requireView().findViewById<CheckBox>(R.id.terms_checkbox).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton?, b: Boolean) {
                // Only the checked state resets the drawable to normal; unchecking leaves the
                // current drawable, and the error drawable is set only by validateEditTexts.
                if (requireView().findViewById<CheckBox>(R.id.terms_checkbox).isChecked) {
                    requireView().findViewById<CheckBox>(R.id.terms_checkbox).buttonDrawable = ContextCompat.getDrawable(
                        requireActivity(),
                        R.drawable.checkbox_heritage_normal
                    )
                }
            }

        })

        requireView().findViewById<TextView>(R.id.terms_textView).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // Opens the companion constant's address with an ACTION_VIEW intent, leaving the
                // choice of handling app to the system.
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(TERMS_AND_CONDITIONS_URL))
                startActivity(browserIntent)
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // The page view and timed event are sent only when configuration enables Flurry.
        val configurationHelper: ConfigurationHelper = ConfigurationHelper.getInstance(activity)
        if (configurationHelper.isFlurryEnabled) {
            FlurryAgent.onPageView()
            FlurryAgent.logEvent("Registration Screen", true)
        }
    }

    override fun onPause() {
        super.onPause()
        val configurationHelper: ConfigurationHelper = ConfigurationHelper.getInstance(activity)
        if (configurationHelper.isFlurryEnabled) {
            // Ends the timed event started in onResume; the event name must match for the timing
            // to pair up.
            FlurryAgent.endTimedEvent("Registration Screen")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        this.callback = null
    }

    fun setCallbackListener(callbackListener: Login2Interface) {
        this.callback = callbackListener
    }

    /**
     * Checks every listed field without stopping at the first failure, so one pass marks all empty
     * fields with the error background and resets filled ones to default. Example: with surname
     * and code empty and terms checked, those two turn to error, the other five to default, and
     * false is returned. County, broker and username are not in the list, so they may be sent
     * empty.
     */
    private fun validateEditTexts(): Boolean {
        var ok = true

        //Check for empty fields
        val fields: List<EditText> = listOf(
            requireView().findViewById(R.id.firstName_editText),
            requireView().findViewById(R.id.surname_editText),
            requireView().findViewById(R.id.idNumber_editText),
            requireView().findViewById(R.id.email_editText),
            requireView().findViewById(R.id.password_editText),
            requireView().findViewById(R.id.code_editText),
            requireView().findViewById(R.id.cellNumber_editText)
        )

        for (field in fields) {
            // Only zero-length text counts as empty; a field holding just spaces passes.
            if (field!!.text.isEmpty()) {
                field.setBackgroundResource(R.drawable.edittext_error_bg)
                ok = false
            } else {
                field.setBackgroundResource(R.drawable.edittext_default_bg)
            }
        }
        //The terms checkbox has to be checked
        if (!requireView().findViewById<CheckBox>(R.id.terms_checkbox).isChecked) {
            requireView().findViewById<CheckBox>(R.id.terms_checkbox).buttonDrawable =
                ContextCompat.getDrawable(requireActivity(), R.drawable.checkbox_heritage_error)
            ok = false
        } else {
            requireView().findViewById<CheckBox>(R.id.terms_checkbox).buttonDrawable =
                ContextCompat.getDrawable(requireActivity(), R.drawable.checkbox_heritage_normal)
        }

        return ok
    }

    private fun attemptRegistration() {
        // Showing progress also disables the register button, which blocks a second submission
        // until the callback calls showProgress(false).
        showProgress(true)

        val body: RegistrationBody = RegistrationBody()
        body.firstName = requireView().findViewById<EditText>(R.id.firstName_editText).text.toString()
        body.surname = requireView().findViewById<EditText>(R.id.surname_editText).text.toString()
        body.idNumber = requireView().findViewById<EditText>(R.id.idNumber_editText).text.toString()
        body.email = requireView().findViewById<EditText>(R.id.email_editText).text.toString()

        val code: String = requireView().findViewById<EditText>(R.id.code_editText).text.toString()
        val phone: String = requireView().findViewById<EditText>(R.id.cellNumber_editText).text.toString()
        // The dialling code and number are joined by one space, e.g. code "44" and number
        // "7700900123" give "44 7700900123".
        body.phone = code + " " + phone
        body.county = requireView().findViewById<EditText>(R.id.county_editText).text.toString()
        body.broker = requireView().findViewById<EditText>(R.id.broker_editText).text.toString()
        body.username = requireView().findViewById<EditText>(R.id.username_editText).text.toString()
        body.password = requireView().findViewById<EditText>(R.id.password_editText).text.toString()
        // Sent as true without reading the checkbox; validateEditTexts has already required it to
        // be checked before this method runs.
        body.termsAndConditions = true

        body.deviceId = SmartDriveHelper.getDeviceId(MyApplication.getInstance().applicationContext)

        PortalApiClient.getInstance().heritageRegistration(body, object: ServiceCallback<ServiceResponse<InsuredPerson>> {
            override fun onResult(response: ServiceResponse<InsuredPerson>) {
                // The response may arrive after the view is gone; returning here skips
                // showProgress and the dialog, both of which need the view or activity.
                if (view == null) return
                showProgress(false)

                if (response.isSuccessful) {
                    //Store the selected insured vehicle
                    val selectedVehicle = PortalApiClient.getInstance().selectedVehicle
                    if (selectedVehicle != null)
                        MyApplication.getInstance().setInsuredVehicle(selectedVehicle)
                    //if trial flow is enabled check account status
                    val configurationHelper: ConfigurationHelper = ConfigurationHelper.getInstance(activity)
                    // With the shutdown setting on, navigation waits for the trial-status call;
                    // otherwise goToApp runs at once.
                    if (configurationHelper.afterTrialPeriodShutdownEnabled()) {
                        PortalApiClient.getInstance().getTrialStatus(true,
                             object : ServiceCallback<ServiceResponse<*>> {
                                 override fun onResult(getTrialApiResponse: ServiceResponse<*>) {
                                     if (getTrialApiResponse.isSuccessful()) {
                                         //update SmartDrive trial end date if present on respond
                                         val userTrialStatus: TrialStatus? = getTrialApiResponse.result as TrialStatus?
                                         if (userTrialStatus?.trialFlow?.trialEndDate != null) {
                                             // The pattern expects seven fractional-second digits
                                             // and a zone; an end date in another shape throws
                                             // ParseException, which is printed, and no end date
                                             // is stored.
                                             val format = SimpleDateFormat(
                                                 "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZZZZZ",
                                                 Locale.getDefault()
                                             )
                                             try {
                                                 val trialEndDateArray = format.parse(userTrialStatus.trialFlow.trialEndDate)
                                                 SmartDriveHelper.setSmartDriveTrialEndDate(requireActivity().applicationContext,trialEndDateArray)
                                             } catch (e: ParseException) {
                                                 e.printStackTrace()
                                             }
                                         }
                                     }
                                     // Runs whether the trial-status call succeeded or failed and
                                     // whether the date parsed, so a trial lookup problem never
                                     // keeps the user out of the app.
                                     goToApp()
                                 }
                             })
                    }
                    else goToApp()
                }
                else {
                    // A server message is preferred; without one, ServiceError maps the error code
                    // to text. The OK button only closes the dialog, and the form stays usable
                    // because showProgress(false) has already re-enabled the button.
                    var errorText: String = ""
                    if (response.errorMessage != null)
                        errorText = response.errorMessage
                    else
                        errorText = ServiceError.getErrorText(requireActivity(), response.errorCode)

                    AlertDialog.Builder(requireActivity())
                        .setMessage(errorText)
                        .setTitle(getString(R.string.error))
                        .setNeutralButton(R.string.button_ok, object: DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface?, i: Int) {}
                        })
                        .create()
                        .show()
                }
            }
        })
    }

    /**
     * Shows the progress UI and disables the register button.
     */
    fun showProgress(show: Boolean) {
        // Visibility is set at once and again when the fade ends, while alpha animates to 1 or 0
        // over the platform's short animation time.
        var shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar).animate()
            .setDuration(shortAnimTime.toLong())
            .alpha((if (show) 1 else 0).toFloat())
            .setListener(object : AnimatorListenerAdapter()      {
                override fun onAnimationEnd(animation: Animator) {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = if (show) View.VISIBLE else View.GONE
                }})

        if (show)
            hideKeyboard()

        // The button is enabled exactly when progress is hidden.
        requireView().findViewById<Button>(R.id.register_button).isEnabled = !show
    }

    private fun hideKeyboard() {
        // Only hide when a view has focus
        val view = requireActivity().currentFocus
        if (view != null) {
            // The focused view's window token tells the input manager which window's soft keyboard
            // to hide; flags 0 means no special hide conditions.
            val inputManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Logs a Flurry login event, then picks the next screen from the intro-screen setting and the
     * stored version on which the intro was completed, read with default 0. Example: intro enabled
     * and no stored value gives 0, so IntroActivity starts; intro disabled, or a stored value of
     * 3, leads to MainActivity. In both branches the host activity is finished after the new one
     * is started.
     */
    fun goToApp() {
        val configurationHelper: ConfigurationHelper = ConfigurationHelper.getInstance(activity)
        if (configurationHelper.isFlurryEnabled)
            FlurryAgent.logEvent("Login Event")

        // If Intro screen enabled check if viewed for the first time.
        val introScreenCompletedOnVersion: Int = MyApplication.getInstance().getIntPreference("PREF_INTRO_SCREEN_COMPLETED_ON_VERSION", 0)
        val configHelper: ConfigurationHelper = ConfigurationHelper.getInstance(requireActivity())

        // If Intro screen enabled and have never seen it before- go to introactivity else go to mainactivity.
        if (configHelper.isIntroScreenEnabled && introScreenCompletedOnVersion <= 0) {
            val intent = Intent(requireActivity(), IntroActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            requireActivity().finish()
        } else {
            //Enable trip auto start
            if (ConfigurationHelper.getInstance(activity).isSmartDriveEnabled)
                SmartDriveHelper.enableTripAutoStart(MyApplication.getInstance().applicationContext)

            val intent = Intent(requireActivity(), MainActivity::class.java)
            // Assigning flags replaces any existing ones, so only CLEAR_TOP is set, unlike the
            // intro intent, which also adds NO_ANIMATION.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            requireActivity().finish()
        }
    }

    companion object {
        /**
         * Opened by the terms text view's click listener in onViewCreated.
         */
        private val TERMS_AND_CONDITIONS_URL: String = "http://www.insurer.example/docs/terms.pdf"
    }
}
