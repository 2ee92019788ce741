/*
 * Lets a user request a password reset by entering a username, and checks that the field is not
 * empty before calling the portal's resetPassword. The reset button and the keyboard's editor
 * action both go through validateEditText and then attemptReset, which shows the spinner, disables
 * the button and sends the request. The response handler restores the button and spinner, then
 * either shows a toast and tells the host through the Login2Interface callback that the fragment
 * has finished, or shows an error dialog. The host must call setCallbackListener first, or that
 * finish notice is skipped.
 */
package com.veldevan.aftermarket.app.heritage

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.flurry.android.FlurryAgent
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.login2.Login2Interface
import com.veldevan.aftermarket.utils.ColorHelper
import com.veldevan.aftermarket.utils.ConfigurationHelper
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.ServiceResponse

class HeritageResetPasswordFragment : Fragment() {

    companion object {
        /**
         * Compared by exact string equality with the server's error message to choose the
         * dedicated user-not-found text.
         */
        private val USER_NOT_FOUND_ERROR = "User not found!"
    }

    /**
     * Set by the host through setCallbackListener and cleared in onDestroy; while it is null, a
     * successful reset sends no finish notice.
     */
    private var callback: Login2Interface? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_heritage_reset_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Puts the user icon, tinted with the hint colour, in the left drawable slot of the
        // username field.
        requireView().findViewById<EditText>(R.id.username_editText).setCompoundDrawablesWithIntrinsicBounds(ColorHelper.tintedDrawable(activity!!, R.drawable.ic_user, R.color.hint_color), null, null, null)

        requireView().findViewById<Button>(R.id.reset_button).setOnClickListener {
            if (validateEditText()) {
                attemptReset()
            }
        }

        // Every editor action, whatever its id, hides the keyboard and tries the reset; returning
        // true marks the action as handled.
        requireView().findViewById<EditText>(R.id.username_editText).setOnEditorActionListener { _, _, _ ->
            hideKeyboard()

            if (validateEditText()) {
                attemptReset()
            }

            true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        callback = null
    }

    override fun onResume() {
        super.onResume()

        val configurationHelper = ConfigurationHelper.getInstance(activity)
        if (configurationHelper.isFlurryEnabled) {
            FlurryAgent.onPageView()
            FlurryAgent.logEvent("Reset Password Screen", true)
        }
    }

    override fun onPause() {
        super.onPause()

        val configurationHelper = ConfigurationHelper.getInstance(activity)
        if (configurationHelper.isFlurryEnabled) {
            FlurryAgent.endTimedEvent("Reset Password Screen")
        }
    }
    fun setCallbackListener(callbackListener: Login2Interface) {
        callback = callbackListener
    }

    private fun validateEditText(): Boolean {
        // Only an empty field fails, so text made of spaces counts as filled; the error background
        // stays until a later check finds text and restores the default one.
        return if (requireView().findViewById<EditText>(R.id.username_editText).text.isEmpty()) {
            requireView().findViewById<EditText>(R.id.username_editText).setBackgroundResource(R.drawable.edittext_error_bg)
            false
        } else {
            requireView().findViewById<EditText>(R.id.username_editText).setBackgroundResource(R.drawable.edittext_default_bg)
            true
        }
    }

    private fun attemptReset() {
        showProgress(true)
        // Disabling the button blocks repeat taps while the request is pending, and the callback
        // enables it again whatever the outcome.
        requireView().findViewById<Button>(R.id.reset_button).isEnabled = false

        PortalApiClient.getInstance().resetPassword(requireView().findViewById<EditText>(R.id.username_editText).text.toString(), object : ServiceCallback<ServiceResponse<Void>> {
            override fun onResult(serviceResponse: ServiceResponse<Void>) {
                // If the fragment's view is gone by the time the response arrives, nothing is
                // updated.
                val root = view ?: return
                // The listener is cleared before cancel so that onAnimationEnd does not run and
                // call requireView; the visibility is then set directly.
                root.findViewById<ProgressBar>(R.id.progressBar).animate().setListener(null).cancel()
                root.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                root.findViewById<Button>(R.id.reset_button).isEnabled = true

                // A NO_DATA error code is handled the same way as a success.
                if (serviceResponse.isSuccessful || serviceResponse.errorCode == ServiceError.NO_DATA) {

                    val configurationHelper = ConfigurationHelper.getInstance(activity)
                    if (configurationHelper.isFlurryEnabled) {
                        FlurryAgent.logEvent("Password Reset Event")
                    }

                    Toast.makeText(activity!!, resources.getString(R.string.password_reset_successful),
                        Toast.LENGTH_SHORT).show()

                    // Copied to a local so that the null check and the call use the same
                    // reference.
                    val rootListener = callback
                    if( rootListener != null )
                        rootListener.fragmentFinished()
                } else {
                    if (serviceResponse.errorMessage.equals(USER_NOT_FOUND_ERROR)) {
                        showAlertDialog(R.string.error, R.string.user_not_found_error)
                    } else {
                        // getErrorMessage maps the error code to a string resource id, which
                        // showAlertDialog resolves with getString.
                        showAlertDialog(R.string.error, ServiceError.getErrorMessage(serviceResponse.errorCode))
                    }
                }
            }
        })
    }

    /**
     * Both arguments are string resource ids, and the dialog's single button only closes it.
     */
    private fun showAlertDialog(title: Int, description: Int) {

        val alertDialog: AlertDialog = AlertDialog.Builder(
            activity!!
        )
            .setMessage(getString(description))
            .setTitle(getString(title))
            .setNeutralButton(R.string.button_ok) { _, _ ->
                // Do nothing.
            }.create()

        alertDialog.show()
    }

    private fun showProgress(show: Boolean) {
        // Fade the progress spinner in or out.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar).animate().setDuration(shortAnimTime.toLong()).alpha(
            (if (show) 1 else 0).toFloat()
        ).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = if (show) View.VISIBLE else View.GONE
            }
        })
        // Only showing the spinner also dismisses the keyboard; hiding it leaves the keyboard as
        // it is.
        if (show) hideKeyboard()
    }

    private fun hideKeyboard() {
        // The window token comes from the view that has focus in the activity; when nothing has
        // focus, the keyboard is left as it is.
        val view = requireActivity().currentFocus
        if (view != null) {
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
