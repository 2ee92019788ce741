/*
 * Lets a user request a password reset by username: the reset button checks that the username
 * field is not empty, then starts one ResetPasswordTask that calls PortalApi off the UI thread.
 * The API answers through the task's responseReceived callback. That callback moves to the UI
 * thread, hides the progress bar, clears mResetTask and shows either a success toast or an error
 * dialog. mResetTask acts as the in-flight guard, so every completion path must set it back to
 * null or later taps are ignored. When analytics are enabled, a Flurry timed event is opened in
 * onStart and closed in onStop.
 */
package com.veldevan.aftermarket.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.app.aca.ACAEditText;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

public class ForgotPasswordActivity extends CustomTransitionActionBarActivity {

    /**
     * Compared exactly, case included, against response.errorString so that this one server
     * message is replaced by a localized string.
     */
    private final static String USER_NOT_FOUND_ERROR = "User not found!";
    private String mUsername;
    private ProgressBar mProgressBar;
    // UI references.
    private View mUsernameView;
    /**
     * Non-null while a request is outstanding; responseReceived or onCancelled sets it back to
     * null.
     */
    private ResetPasswordTask mResetTask = null;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Configuration picks between an up arrow, handled in onOptionsItemSelected, and
            // hiding the action bar entirely.
            if (ConfigurationHelper.getInstance(this).resetPasswordScreenHasActionBar()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                actionBar.hide();
            }
        }

        setContentView(R.layout.activity_forgot_password);
        // These ids are resolved through com.veldevan.surabraJac.R rather than this package's R. The
        // progress bar is used later without a null check, so it must exist in this layout.
        mProgressBar = (ProgressBar) findViewById(com.veldevan.surabraJac.R.id.ProgressBar);
        mContext = this;

        // Setup UI
        final Button resetButton = (Button) findViewById(com.veldevan.surabraJac.R.id.reset_button);
        if (resetButton != null) {
            resetButton.setOnClickListener(resetListener);
        }

        // Typed as View because the layout may supply either an ACAEditText wrapper or a plain
        // EditText; getUsername and setUsername branch on which one it is.
        mUsernameView = findViewById(R.id.username);
        if (mUsernameView != null) {
            mUsernameView.requestFocus();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            FlurryAgent
                    .onPageView();// Add this call to the onStart method of every activity. This will allow Flurry Analytics to track each session.
            // Passing true starts a timed event that onStop ends by the same name, so the two
            // strings must stay identical.
            FlurryAgent.logEvent("Reset Password Screen", true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Reset Password Screen");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
        slideOutTransition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                this.finish();
                slideOutTransition();
                return true;
        }
        // Returning false for any other item leaves it to other handlers.
        return false;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A running request is cancelled when state is saved; onCancelled then clears the guard.
        if (mResetTask != null) {
            mResetTask.cancel(true);
        }
        super.onSaveInstanceState(outState);
    }

    View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty name shows a dialog and starts nothing; a tap while a request is pending
            // returns without effect.
            if (usernameIsValid()) {
                if (mResetTask != null) {
                    return;
                } else {
                    mResetTask = new ResetPasswordTask();
                    mResetTask.execute();
                }
            }
        }
    };

    private boolean usernameIsValid() {
        mUsername = getUsername();
        // Only the length is checked, so a name made only of spaces passes.
        if (mUsername.length() > 0) {
            return true;
        } else {
            showAlertDialog(R.string.error, R.string.username_empty_error);
            return false;
        }
    }

    /**
     * Both ints are string resource ids; the progress bar is hidden here as well, so an error
     * never leaves the spinner running.
     */
    private void showAlertDialog(int title, int message) {
        if (!isFinishing()) {

            // no point showing alert if activity is not running
            mProgressBar.setVisibility(View.GONE);

            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setTitle(title)
                    .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .create()
                    .show();
        }
    }

    private void setUsername(String username) {
        if (mUsernameView instanceof ACAEditText) {
            ((ACAEditText) mUsernameView).editText.setText(username);
        } else {
            ((EditText) mUsernameView).setText(username);
        }
    }

    /**
     * Any view that is neither an ACAEditText nor an EditText makes the cast throw
     * ClassCastException.
     */
    private String getUsername() {
        if (mUsernameView instanceof ACAEditText) {
            return ((ACAEditText) mUsernameView).editText.getText().toString();
        } else {
            return ((EditText) mUsernameView).getText().toString();
        }
    }

    public class ResetPasswordTask extends AsyncTask<Void, Void, Void> implements ResponseListener {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
            // The name is read again on the UI thread, so doInBackground uses the field and never
            // touches views.
            mUsername = getUsername();
        }

        @Override
        protected Void doInBackground(Void... params) {

            PortalApi client = new PortalApi();
            // The outcome comes back through responseReceived, with this task as the listener, not
            // through the AsyncTask return value.
            client.resetPassword(mUsername, this);
            return null;
        }

        @Override
        public void responseReceived(final ServiceResponse response) {
            // Posted to the UI thread because the handler changes views and mResetTask.
            ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                public void run() {

                    mResetTask = null;
                    mProgressBar.setVisibility(View.GONE);

                    if (response.isSuccess()) {
                        if (ConfigurationHelper.getInstance(mContext).isFlurryEnabled()) {
                            FlurryAgent.logEvent("Password Reset Event");
                        }
                        // The field is cleared after success so the same name is not submitted
                        // again by accident.
                        setUsername("");
                        Toast.makeText(ForgotPasswordActivity.this, getResources().getString(R.string.password_reset_successful), Toast.LENGTH_SHORT).show();
                    } else {
                        if (response.errorString.equals(ForgotPasswordActivity.USER_NOT_FOUND_ERROR)) {
                            showAlertDialog(R.string.error, R.string.user_not_found_error);
                        } else {
                            showAlertDialog(R.string.error, response.getErrorMessage());
                        }
                    }
                }
            });
        }

        @Override
        protected void onCancelled() {
            // Clearing the guard after cancellation lets a new tap start a fresh request.
            mResetTask = null;
        }
    }
}
