/*
 * Registration screen that collects a policy number, an email and an optional phone, validates
 * them, registers the user with the portal and then logs in. The confirm listener copies the
 * fields into activity state, and LoginTask reads that state on a background thread to build the
 * request. A failed registration is reported straight away. Otherwise the login helper is called
 * with the same credentials and the task as its listener. responseReceived switches back to the UI
 * thread, hides the progress bar, and either opens the app or shows an error and logs out.
 */
package com.veldevan.aftermarket.app;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ServiceError;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.app.intro.IntroActivity;
import com.veldevan.aftermarket.models.Contact;
import com.veldevan.aftermarket.models.User;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.PermissionUtil;
import com.veldevan.aftermarket.utils.ValidationUtil;
import com.veldevan.login.utils.LoginHelper;
import com.veldevan.portalapiclient.models.InsuredPerson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class RegistrationActivity extends AbsBaseActivity {

    private static final String TAG = "RegistrationActivity";
    private ProgressBar progressBar;
    private Context mContext;
    /**
     * Holds the running task. It is cleared when a response arrives or the task is cancelled.
     */
    private LoginTask mLoginTask = null;
    private Button confirmButton;
    private EditText policyEditText;
    private EditText emailEditText;
    private EditText phoneEditText;
    /**
     * Filled from the form on each confirm tap and read by LoginTask on its background thread.
     * username is always set to the policy number.
     */
    private String username, password, policy, email, phone;

    /**
     * Request code that onRequestPermissionsResult matches to pick out the account permission
     * request.
     */
    private static final int PERMISSION_REQUEST_EMAIL_PHONE = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // Keeps the soft keyboard closed when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        connectControls();
        if ( getSupportActionBar() != null) {
            // Hiding the action bar is posted to the main thread's queue, so it runs after
            // onCreate has returned rather than during it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    getSupportActionBar().hide();
                }
            });
        }

        confirmButton.setOnClickListener(submitButtonListener);

        // Stored so the Runnable inside LoginTask can reach the activity, because there this
        // refers to the Runnable.
        mContext = this;
        // Sets the password used both in the registration request and in the login call that
        // follows it.
        password = "password";
    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void onStart() {
        super.onStart();
        // Analytics calls run only when Flurry is enabled in configuration. The screen is logged
        // as a timed event, which onStop ends.
        if(ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Login Screen", true);
        }
    }

    public void onStop() {
        super.onStop();
        if(ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Login Screen");
        }

    }

    private void connectControls() {
        policyEditText      = (EditText) findViewById(R.id.policy);
        emailEditText       = (EditText) findViewById(R.id.email);
        phoneEditText       = (EditText) findViewById(com.veldevan.surabraJac.R.id.phone);
        confirmButton       = (Button) findViewById(R.id.confirm_button);
        progressBar         = (ProgressBar) findViewById(com.veldevan.surabraJac.R.id.ProgressBar);
    }

    private void preFillEmailAddress() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        // Reading accounts needs GET_ACCOUNTS, and this method is called only after the permission
        // result is accepted. The first account whose name matches the email pattern fills the
        // email field, and later accounts are not checked.
        Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                String possibleEmail = account.name;
                emailEditText.setText(possibleEmail);
                Log.d(TAG, possibleEmail);
                break;
            }
        }
    }

    private void showAlertDialog(int title, int msg)
    {
        // Show error only if the Activity is still visible
        if (!isFinishing()) {
            // The OK button has an empty handler, so it only dismisses the dialog.
            new AlertDialog.Builder(RegistrationActivity.this)
                    .setMessage(msg)
                    .setTitle(title)
                    .setNeutralButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .create().show();
        }
    }

    private void goToApp() {
        // The preference defaults to 0 when never stored, so a fresh install with the intro
        // enabled goes to IntroActivity first.
        int introScreenCompletedOnVersion = MyApplication.getInstance().getIntPreference("PREF_INTRO_SCREEN_COMPLETED_ON_VERSION", 0);
        if (ConfigurationHelper.getInstance(this).isIntroScreenEnabled() && introScreenCompletedOnVersion <= 0) {
            Intent intent = new Intent(this, IntroActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            // Both branches finish this activity, so pressing back from the next screen does not
            // return to registration.
            finish();
        } else {
            Intent main = new Intent(this, MainActivity.class);
            main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(main);
            finish();
        }
    }

    private void requestContactPermissions() {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.GET_ACCOUNTS }, PERMISSION_REQUEST_EMAIL_PHONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_EMAIL_PHONE:
                // The email is prefilled only when PermissionUtil accepts the grant results.
                // Otherwise the field is left as the user sees it.
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    preFillEmailAddress();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private View.OnClickListener submitButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // All fields are read into activity state before validating, so LoginTask sees the
            // values from this tap.
            email = emailEditText.getText().toString();
            phone = phoneEditText.getText().toString();
            policy = policyEditText.getText().toString();
            username = policy;

            // Checks run in order: email and policy are required, then the email format is
            // checked, then the phone format is checked only when a phone was typed. The first
            // failure shows its dialog and stops the submit.
            if (emailEditText.length() < 1 || policyEditText.length() < 1) {
                showAlertDialog(R.string.registration_error_title, R.string.registration_error_credentials_missing);
                return;
            }
            if (!ValidationUtil.isValidEmail(email)) {
                showAlertDialog(R.string.registration_error_title, R.string.invalid_email);
                return;
            }
            if (phoneEditText.length() > 0)
                if (!ValidationUtil.isValidPhone(phone)) {
                    showAlertDialog(R.string.registration_error_title, R.string.invalid_phone);
                    return;
                }

            //------------------------- If all fields' input text is entered correctly
            progressBar.setVisibility(View.VISIBLE);

            // A new task is created on each valid tap. The progress bar stays visible until
            // responseReceived hides it.
            mLoginTask = new LoginTask();
            mLoginTask.execute((Void) null);
        }
    };

    /**
     * Runs the registration call off the main thread. The task is also passed as the login
     * listener, so both an early failure and the login result end in responseReceived.
     */
    public class LoginTask extends AsyncTask<Void, Void, Void> implements ResponseListener {
        @Override
        protected Void doInBackground(Void... params) {
            User user = buildRequestBody();
            PortalApi api = new PortalApi();

            ServiceResponse serviceResponse = api.register(user);

            // A PARSE_ERROR is treated like success and login goes ahead. Any other failure skips
            // login and is reported directly.
            if ((!serviceResponse.isSuccess()) && (serviceResponse.error != ServiceError.PARSE_ERROR)) {
                responseReceived(serviceResponse);
                return null;
            }
            // Logs in with the policy number as username and this task as the callback.
            LoginHelper.standardAuth(username, password, RegistrationActivity.this, this);

            return null;
        }

        private ServiceResponse saveDataAndGetUsers(ServiceResponse serviceResponse)
        {
            return serviceResponse;
        }

        /**
         * This can be called from the background thread, so all UI work is posted with
         * runOnUiThread.
         */
        public void responseReceived(final ServiceResponse response) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLoginTask = null;
                    progressBar.setVisibility(View.GONE);
                    if (response.isSuccess()) {

                        // On success, the result is expected to be an InsuredPerson.
                        InsuredPerson loggedInUser = (InsuredPerson) response.result;

                        // A login whose insured vehicle list is null or empty is rejected: an
                        // error dialog is shown and the session is logged out.
                        if ((loggedInUser.getInsuredVehicles() != null) && (loggedInUser.getInsuredVehicles().size() > 0)) {
                            if(ConfigurationHelper.getInstance(mContext).isFlurryEnabled()) {
                                FlurryAgent.logEvent("Login Event");
                            }
                            // Go to app
                            goToApp();
                        } else {
                            showAlertDialog(R.string.error, R.string.no_vehicles_error);
                            MyApplication.getInstance().logOut();
                        }
                    } else {
                        // Shows the response's error message and logs out.
                        showAlertDialog(R.string.error, response.getErrorMessage());
                        MyApplication.getInstance().logOut();
                    }
                }
            });
        }

        @Override
        protected void onCancelled() {
            mLoginTask = null;
        }

        /**
         * Builds the registration body from the values captured at the last tap, plus the device
         * id and an acceptance timestamp.
         */
        private User buildRequestBody() {
            User user = new User(username, password);
            user.DeviceId = MyApplication.getInstance().getDeviceId_2();

            // The timestamp is formatted in GMT with a literal Z suffix, giving year-month-day, a
            // literal T, then hour:minute:second and Z.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            user.TermsAndConditionsAcceptance = dateFormat.format(new Date());
            // Phone is an empty string when the user left the field blank.
            Contact contact = new Contact();
            contact.Email = email;
            contact.Phone = phone;
            user.ContactPerson = contact;
            return user;
        }
    }
}
