/*
 * Drives the login screen: it reads credentials or an email address from the layout, checks them,
 * and runs a background AsyncTask that picks one of several authentication back ends from
 * ConfigurationHelper flags. Results come back through listener callbacks, are posted to the UI
 * thread, and go to a handler that clears the task fields, hides the progress view and then either
 * opens the app or shows an error. A second task logs in with a token and password taken from the
 * launching Intent when onStart finds them. The singleSignInMode flag, flipped by a button,
 * switches the ACA layout between an email-only form and a username/password form and also steers
 * validation, the request sent and the handler used. The mAuthTask and mLoginWithTokenTask fields
 * act as in-flight guards that the response handlers reset to null.
 */
package com.veldevan.aftermarket.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ServiceError;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.app.aca.ACAEditText;
import com.veldevan.aftermarket.app.aca.ACAWebViewActivity;
import com.veldevan.aftermarket.app.intro.IntroActivity;
import com.veldevan.aftermarket.models.AmazonAuthListener;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.SmartDriveHelper;
import com.veldevan.login.utils.LoginHelper;
import com.veldevan.portalapiclient.PortalApiClient;
import com.veldevan.portalapiclient.models.InsuredPerson;
import com.veldevan.surabraJac.R;

/**
 * The layout comes from getLayoutId, which subclasses can override. Whether it is the ACA variant
 * is decided at runtime by whether the password view is an ACAEditText.
 */
public class LoginActivity extends CustomTransitionFragmentActivity
{
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Starts true, so an ACA layout first shows the email-only form. It changes validation and
     * request choice only when emailOnlyLogin is configured.
     */
    private boolean singleSignInMode = true;

    /**
     * Intent extra keys read in onStart; a non-null access token together with emailOnlyLogin
     * starts LoginWithTokenTask without user input.
     */
    public static final String ACCESS_TOKEN_KEY = "com.veldevan.aca.access_token";
    public static final String URL_PASSWORD_KEY = "com.veldevan.aca.url_password";

    /**
     * Opened in an in-app web view only when resetPasswordUrl() is enabled; otherwise the native
     * ForgotPasswordActivity is used.
     */
    private static final String FORGOT_PASSWORD_WEB = "https://www.insurer.example/espace-personnel?mdp=portal";

    /**
     * Non-null while a password or email request is running; loginUser returns early while it is
     * set, and every UserLoginTask outcome path sets it back to null.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Non-null while a token login runs, which stops onStart from launching a second one; only
     * processAuthResponse and onCancelled clear it.
     */
    private LoginWithTokenTask mLoginWithTokenTask = null;

    /**
     * Re-read from the Intent on every onStart and consumed by LoginWithTokenTask on its
     * background thread.
     */
    private String mToken;
    private String mUrlPassword;

    // Values for username and password at the time of the login attempt.
    private String mUsername;
    /**
     * Can legitimately be empty in email-only single sign-in mode, where only mUsername is sent.
     */
    private String mPassword;

    // UI references.
    private View mProgressView;
    /**
     * Always this activity; the response handlers use it for ConfigurationHelper lookups.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        getWindow().setBackgroundDrawableResource( com.veldevan.aftermarket.R.drawable.background_selector );
        if( getSupportActionBar() != null )
        {
            // Hide the action bar from a posted runnable rather than directly here.
            final Handler handler = new Handler();
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    if( getSupportActionBar() != null )
                    {
                        getSupportActionBar().hide();
                    }
                }
            } );
        }
        // Must run before any findViewById call, including those in initViews, which rely on the
        // ids of the chosen layout.
        setContentView( getLayoutId() );
        mProgressView = findViewById( R.id.progress );
        mContext = this;

        // Runs after mProgressView is set, so showProgress works from the first listener call on.
        initViews();
    }

    protected void initViews()
    {
        Button mSignInButton = (Button) findViewById( R.id.login_button );
        mSignInButton.setOnClickListener( loginListener );

        Button mForgotPasswordButton = (Button) findViewById( com.veldevan.aftermarket.R.id.forgotPassword_button );
        mForgotPasswordButton.setOnClickListener( forgotPasswordListener );

        Button changeLoginTypeButton = (Button) findViewById( com.veldevan.aftermarket.R.id.change_login_type_button );
        changeLoginTypeButton.setOnClickListener( changeLoginTypeListener );

        View loginPasswordEditText = findViewById( com.veldevan.aftermarket.R.id.password );
        View loginUsernameEditText = findViewById( com.veldevan.aftermarket.R.id.username );

        // The ACA layout wraps each field in an ACAEditText with an inner editText, so its
        // listeners and visibility are set up in configureAcaLoginScreen; a plain EditText layout
        // gets the enter listener directly and focuses the username field.
        if( loginPasswordEditText instanceof ACAEditText )
        {
            configureAcaLoginScreen();
        }
        else // Non ACA Workspace App
        {
            ((EditText)loginPasswordEditText).setOnEditorActionListener( enterListener );

            ((EditText) loginUsernameEditText).requestFocus();
        }
    }

    View.OnClickListener loginListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            // Only the login button id triggers a login; false means the values are read from the
            // on-screen fields.
            if( v.getId() == R.id.login_button )
            {
                loginUser( false );
            }
        }
    };

    View.OnClickListener forgotPasswordListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (ConfigurationHelper.getInstance(LoginActivity.this).resetPasswordUrl())
            {
                ACAWebViewActivity.open(LoginActivity.this,
                        getString(com.veldevan.aftermarket.R.string.forgot_password),
                        FORGOT_PASSWORD_WEB);
            }
            else
            {
                Intent i = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivityWithAnimation(i);
            }
        }

    };

    View.OnClickListener changeLoginTypeListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            // Flips the mode on every tap. Only the ACA layout is rebuilt, but on any layout the
            // new value still affects validation and which request loginUser sends when
            // emailOnlyLogin is set.
            singleSignInMode = !singleSignInMode;
            if( findViewById( com.veldevan.aftermarket.R.id.username ) instanceof ACAEditText )
            {
                configureAcaLoginScreen();
            }
        }
    };

    TextView.OnEditorActionListener enterListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // IME_NULL, as sent for a hardware enter key, only moves focus to the login button,
            // while IME_ACTION_DONE hides the keyboard and submits.
            if (actionId == EditorInfo.IME_NULL)
            {
                findViewById( R.id.login_button ).requestFocus();
            }
            if( actionId == EditorInfo.IME_ACTION_DONE )
            {
                // hide keyboard
                InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
                inputManager.hideSoftInputFromWindow( v.getWindowToken(), 0 );
                loginUser( false );
            }
            // Returns true for every action id, so the editor never runs its own default handling.
            return true; // to eat the event
        }
    };

    @Override
    public void onStart()
    {
        super.onStart();
        if (ConfigurationHelper.getInstance(this).isFlurryEnabled())
        {
            FlurryAgent.onPageView();
            // Starts a timed event that onStop ends under the same name.
            FlurryAgent.logEvent( "Login Screen", true );
        }

        /* Manage token login using aca scheme */
        Intent intent = getIntent();
        mToken = intent.getStringExtra( ACCESS_TOKEN_KEY );

        mUrlPassword = intent.getStringExtra( URL_PASSWORD_KEY );

        // The token login starts only with emailOnlyLogin, a token in the Intent, and no task of
        // either kind in flight. The null checks stop a repeat onStart, for example after
        // returning from another screen, from sending the token twice while the first request is
        // still running.
        if(ConfigurationHelper.getInstance(this).emailOnlyLogin()
                && mToken != null
                && mLoginWithTokenTask == null
                && mAuthTask == null)
        {
            // A fixed username is set on the shared client before the token request, since no name
            // is typed in this path.
            PortalApiClient.getInstance().setUsername("acaUser");
            showProgress(true);
            mLoginWithTokenTask = new LoginWithTokenTask();
            mLoginWithTokenTask.execute( (Void) null );
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (ConfigurationHelper.getInstance(this).isFlurryEnabled())
        {
            FlurryAgent.endTimedEvent( "Login Screen" );
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        if( mAuthTask != null )
        {
            // cancel(true) may interrupt the background thread; the task's onCancelled then resets
            // mAuthTask so a later attempt can start.
            mAuthTask.cancel( true );
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Resets both guards and the progress view first, so even a null response leaves the screen
     * ready for a new attempt; a null response then ends silently with no message.
     */
    private void processAuthResponse(ServiceResponse response)
    {
        mAuthTask = null;
        mLoginWithTokenTask = null;
        showProgress( false );

        if( response == null )
            return;

        if( response.isSuccess() )
        {
            if (ConfigurationHelper.getInstance(mContext).isFlurryEnabled())
            {
                FlurryAgent.logEvent("Login Event");
            }

            goToApp();
        }
        else
        {
            // Reads the current singleSignInMode, not the value captured by the task. Example:
            // NOT_FOUND while the email form is showing gives the email-not-found message, but the
            // same error in credentials mode falls through to the response's own message.
            if(ConfigurationHelper.getInstance(this).emailOnlyLogin() && singleSignInMode) {
                if (response.error == ServiceError.AUTHENTICATION_ERROR) {
                    showAlertDialog(com.veldevan.aftermarket.R.string.error, com.veldevan.aftermarket.R.string.authentication_email_error);
                    return;
                } else if (response.error == ServiceError.NOT_FOUND) {
                    showAlertDialog(com.veldevan.aftermarket.R.string.error, com.veldevan.aftermarket.R.string.authentication_email_not_found_error);
                    return;
                }
            }
            showAlertDialog( com.veldevan.aftermarket.R.string.error, response.getErrorMessage() );
        }
    }

    /**
     * Used for SmartDrive registration. Any failure shows the error and logs the app session out,
     * so a half-finished registration does not remain signed in.
     */
    private void processRegistrationResponse(ServiceResponse response)
    {
        mAuthTask = null;
        showProgress( false );

        if(!response.isSuccess())
        {
            showAlertDialog( com.veldevan.aftermarket.R.string.error, response.getErrorMessage() );
            MyApplication.getInstance().logOut();
            return;
        }

        InsuredPerson result = (InsuredPerson)response.result;

        // A successful registration still counts as a failure unless the insured person has at
        // least one vehicle. Example: a null list or a size of 0 gives no_vehicles_error followed
        // by logOut.
        if( result.getInsuredVehicles() != null && result.getInsuredVehicles().size() > 0 )
        {
            if (ConfigurationHelper.getInstance(mContext).isFlurryEnabled())
            {
                FlurryAgent.logEvent("Login Event");
            }

            goToApp();
        }
        else
        {
            showAlertDialog( com.veldevan.aftermarket.R.string.error, com.veldevan.aftermarket.R.string.no_vehicles_error );
            MyApplication.getInstance().logOut();
        }
    }

    /**
     * A successful email request does not navigate anywhere. It shows a confirmation in
     * infoTextView and leaves the activity open.
     */
    private void processReceiveTokenByEmailResponse(ServiceResponse response)
    {
        mAuthTask = null;
        mLoginWithTokenTask = null;
        showProgress(false);

        TextView infoTextView = (TextView)findViewById(com.veldevan.aftermarket.R.id.infoTextView);
        if(response.isSuccess())
        {
            infoTextView.setText(com.veldevan.aftermarket.R.string.login_success_message);
            infoTextView.setTextColor(ContextCompat.getColor(this, com.veldevan.aftermarket.R.color.button_stroke_colour));
            infoTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            // Maps the same two error codes as processAuthResponse, but does so whatever the
            // current mode is.
            if(response.error == ServiceError.AUTHENTICATION_ERROR)
            {
                showAlertDialog(com.veldevan.aftermarket.R.string.error, com.veldevan.aftermarket.R.string.authentication_email_error);
            }
            else if(response.error == ServiceError.NOT_FOUND)
            {
                showAlertDialog(com.veldevan.aftermarket.R.string.error, com.veldevan.aftermarket.R.string.authentication_email_not_found_error);
            }
            else
            {
                showAlertDialog(com.veldevan.aftermarket.R.string.error, response.getErrorMessage());
            }
        }
    }

    /**
     * All three field views must be ACAEditText, because the casts below throw otherwise. The
     * method is called from initViews and from each mode toggle, so it rebuilds the whole form for
     * the current singleSignInMode every time.
     */
    private void configureAcaLoginScreen() {
        View loginPasswordEditText = findViewById(com.veldevan.aftermarket.R.id.password);
        View loginUsernameEditText = findViewById(com.veldevan.aftermarket.R.id.username);
        View loginEmailEditText = findViewById(com.veldevan.aftermarket.R.id.emailEditText);

        ACAEditText acaPasswordEditText = (ACAEditText) loginPasswordEditText;
        ACAEditText acaUsernameEditText = (ACAEditText) loginUsernameEditText;
        ACAEditText acaEmailEditText = (ACAEditText) loginEmailEditText;

        TextView loginDescriptionTextView = (TextView)findViewById(com.veldevan.aftermarket.R.id.login_description_textView);
        TextView infoTextView = (TextView)findViewById(com.veldevan.aftermarket.R.id.infoTextView);
        Button forgotPasswordButton = (Button) findViewById(com.veldevan.aftermarket.R.id.forgotPassword_button);
        Button mSignInButton = (Button) findViewById(R.id.login_button);
        Button changeLoginTypeButton = (Button) findViewById(com.veldevan.aftermarket.R.id.change_login_type_button);

        infoTextView.setVisibility(View.GONE);

        // Hide keyboard
        View view = this.getCurrentFocus();
        // getCurrentFocus returns null when nothing has focus, so the keyboard is hidden only when
        // there is a focused view.
        if(view != null) {
            InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        acaPasswordEditText.editText.clearFocus();
        acaUsernameEditText.editText.clearFocus();

        // In single sign-in mode only the email field and the description show, the submit button
        // reads as send-email, and the toggle offers credentials. The else branch is the exact
        // reverse, with focus and the enter listener on the password field.
        if(singleSignInMode) {
            changeLoginTypeButton.setText(com.veldevan.aftermarket.R.string.login_with_credentials);
            acaPasswordEditText.setVisibility(View.GONE);
            acaUsernameEditText.setVisibility(View.GONE);
            acaEmailEditText.editText.setOnEditorActionListener(enterListener);
            acaEmailEditText.editText.requestFocus();
            acaEmailEditText.setVisibility(View.VISIBLE);
            forgotPasswordButton.setVisibility(View.GONE);
            mSignInButton.setText(com.veldevan.aftermarket.R.string.button_send_email);
            loginDescriptionTextView.setVisibility(View.VISIBLE);
        } else {
            changeLoginTypeButton.setText(com.veldevan.aftermarket.R.string.login_with_email);
            acaEmailEditText.setVisibility(View.GONE);
            acaPasswordEditText.editText.setOnEditorActionListener(enterListener);
            acaPasswordEditText.setVisibility(View.VISIBLE);
            acaUsernameEditText.setVisibility(View.VISIBLE);
            acaUsernameEditText.editText.requestFocus();
            forgotPasswordButton.setVisibility(View.VISIBLE);
            mSignInButton.setText(com.veldevan.aftermarket.R.string.button_login);
            loginDescriptionTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The argument chooses fixed test credentials over the typed fields; both branches fill
     * mUsername and mPassword before the shared validation.
     */
    private void loginUser( boolean loginWithTestAccount )
    {
        // If already running
        if( mAuthTask != null )
        {
            return;
        }

        // Store values at the time of the login attempt.
        if( loginWithTestAccount )
        {
            mPassword = "PLACEHOLDER_PASSWORD";
            mUsername = "test-user";
        }
        else
        {
            View loginPasswordEditText = findViewById(com.veldevan.aftermarket.R.id.password);
            View loginUsernameEditText = findViewById(com.veldevan.aftermarket.R.id.username);
            View loginEmailEditText = findViewById(com.veldevan.aftermarket.R.id.emailEditText);

            // In the ACA layout the password is read even when its field is hidden. The username
            // comes from the email field in single sign-in mode and from the username field
            // otherwise.
            if( loginPasswordEditText instanceof ACAEditText ) // ACA App !
            {

                ACAEditText acaPasswordEditText = (ACAEditText) loginPasswordEditText;
                ACAEditText acaUsernameEditText = (ACAEditText) loginUsernameEditText;
                ACAEditText acaEmailEditText = (ACAEditText) loginEmailEditText;

                mPassword = acaPasswordEditText.editText.getText().toString();
                if(singleSignInMode) {
                    mUsername = acaEmailEditText.editText.getText().toString();
                } else {
                    mUsername = acaUsernameEditText.editText.getText().toString();
                }
            }
            else // Non Workspace ACA
            {
                EditText PasswordEditText = (EditText) loginPasswordEditText;
                EditText UsernameEditText = (EditText) loginUsernameEditText;

                mPassword = PasswordEditText.getText().toString();
                mUsername = UsernameEditText.getText().toString();
            }
        }

        // The username must never be empty, and the password may be empty only when emailOnlyLogin
        // and singleSignInMode both hold. Example: an email address with an empty password passes
        // in email mode, but the same input in credentials mode shows the missing-credentials
        // error.
        if ((mPassword.length() == 0 && !(ConfigurationHelper.getInstance(this).emailOnlyLogin() && singleSignInMode)) || mUsername.length() == 0)
        {
            showAlertDialog(com.veldevan.aftermarket.R.string.login_error_title, com.veldevan.aftermarket.R.string.login_error_credentials_missing);
            return;
        }

        if( mAuthTask == null )
        {
            showProgress( true );

            // Clears any earlier success or error text before the new request, since the
            // emailOnlyLogin mode reports through this view.
            final TextView infoTextView = (TextView)findViewById(com.veldevan.aftermarket.R.id.infoTextView);
            infoTextView.setVisibility(View.GONE);
            this.doLogin();
        }
    }

    private void showAlertDialog( final int titleResource, final int messageResource )
    {
        // Skipped while the activity is finishing, to avoid building a dialog on a window that is
        // going away.
        if( isFinishing() )
            return;

        showProgress( false );

        // With emailOnlyLogin, errors appear inline in red in infoTextView and the title resource
        // is not used; otherwise a modal dialog whose OK button only dismisses it is shown.
        if( ConfigurationHelper.getInstance( this ).emailOnlyLogin() )
        {
            final TextView infoTextView = (TextView)findViewById(com.veldevan.aftermarket.R.id.infoTextView);
            infoTextView.setText(messageResource);
            infoTextView.setTextColor(Color.RED);
            infoTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            new AlertDialog.Builder( this )
              .setMessage( messageResource )
              .setTitle( titleResource )
              .setNeutralButton( com.veldevan.aftermarket.R.string.button_ok, new DialogInterface.OnClickListener()
              {
                  @Override
                  public void onClick( DialogInterface dialog, int which )
                  {
                      return;
                  }
              } )
              .create()
              .show();
        }
    }

    /**
     * Brings the user to the app flow.
     */
    protected void goToApp()
    {
        // The preference holds the version on which the intro was finished and defaults to 0, so a
        // value of 0 or less means it was never finished. When the intro is enabled that leads to
        // IntroActivity; otherwise trip auto-start is switched on and MainActivity opens.
        int screensVersion = MyApplication.getInstance().getIntPreference( "PREF_INTRO_SCREEN_COMPLETED_ON_VERSION", 0 );
        if (ConfigurationHelper.getInstance( this ).isIntroScreenEnabled() && screensVersion <= 0 )
        {
            Intent intent = new Intent( this, IntroActivity.class );
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );

            startActivity( intent );
            // Both branches finish this activity so Back does not return to the login form after a
            // successful sign-in.
            finish();
        }
        else
        {
            SmartDriveHelper.INSTANCE.enableTripAutoStart(this);

            Intent intent = new Intent( this, MainActivity.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity( intent );
            finish();
        }
    }

    /**
     * Shows or hides the progress UI.
     */
    protected void showProgress( final boolean show )
    {
        // A null check lets layouts without a progress view use the same login flow.
        if( mProgressView != null )
        {
            mProgressView.setVisibility( show ? View.VISIBLE : View.GONE );
        }
    }

    protected void doLogin()
    {
        // A fresh task is built for every attempt because an AsyncTask instance can execute only
        // once. The task reads mUsername and mPassword from the activity fields when it runs.
        mAuthTask = new UserLoginTask();
        mAuthTask.execute( (Void) null );
    }

    /**
     * Lets subclasses log in with supplied credentials, skipping loginUser's validation and its
     * running-task check.
     */
    protected void doLogin( String username, String password )
    {
        this.mUsername = username;
        this.mPassword = password;
        this.doLogin();
    }

    /**
     * Represents an asynchronous registration task used to authenticate
     * the user.
     */
    private class UserLoginTask extends AsyncTask<Void, Void, Void> implements ResponseListener, AmazonAuthListener
    {
        /**
         * Captured once when the task is built in doLogin and used both to choose the request and
         * to route its response.
         */
        private final boolean mSingleSignInAtStart = singleSignInMode;

        @Override
        protected Void doInBackground( Void... params )
        {
            if( ConfigurationHelper.getInstance( LoginActivity.this ).ensureUser() )
            {
                LoginHelper.ensureUser( mUsername, mPassword, LoginActivity.this, this );
            }
            else if( ConfigurationHelper.getInstance( LoginActivity.this ).useAmazonCognitoAuth() )
            {
                LoginHelper.amazonAuth( mUsername, mPassword, LoginActivity.this, this );
            }
            else if( ConfigurationHelper.getInstance( LoginActivity.this ).useSmartDriveRegistration() )
            {
                LoginHelper.smartDriveRegistration( mUsername, mPassword, null, null, LoginActivity.this, this );
            }
            else if(ConfigurationHelper.getInstance(LoginActivity.this).emailOnlyLogin() && mSingleSignInAtStart)
            {
                PortalApi portalApi = new PortalApi();
                // Only the address in mUsername is sent; the password is not part of this request.
                portalApi.receiveTokenByEmail(mUsername, this);
            }
            else
            {
                LoginHelper.standardAuth( mUsername, mPassword, LoginActivity.this, this );
            }

            return null;
        }

        @Override
        public void responseReceived( final ServiceResponse response )
        {
            // Callbacks may arrive off the UI thread, so handling is posted to it. The handler is
            // chosen from the mode captured when the task was created, so toggling
            // singleSignInMode during a request does not change which handler runs.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The SmartDrive flag is tested first, so registration responses always reach
                    // processRegistrationResponse even when emailOnlyLogin is also set.
                    if (ConfigurationHelper.getInstance(LoginActivity.this).useSmartDriveRegistration()) {
                        processRegistrationResponse(response);
                    } else if (ConfigurationHelper.getInstance(LoginActivity.this)
                            .emailOnlyLogin()
                            && mSingleSignInAtStart) {
                        processReceiveTokenByEmailResponse(response);
                    } else {
                        processAuthResponse(response);
                    }
                }
            });
        }

        /**
         * Cognito results arrive through these two callbacks instead of responseReceived, so a
         * success always goes to processAuthResponse.
         */
        @Override
        public void amazonAuthFinishedWithResponse( final ServiceResponse response )
        {
            runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    processAuthResponse( response );
                }
            } );
        }

        @Override
        public void amazonAuthFinishedWithError( final ServiceError err )
        {
            runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    // processAuthResponse is not used on this path, so the guard is reset here to
                    // allow a retry.
                    mAuthTask = null;
                    showProgress( false );
                    showAlertDialog( com.veldevan.aftermarket.R.string.error, ServiceError.getErrorMessage( err ) );
                }
            } );
        }

        @Override
        protected void onCancelled()
        {
            // Resets the guard once the task has been cancelled, for example from
            // onSaveInstanceState.
            mAuthTask = null;
        }
    }

    /**
     * Sends the token and password stored by onStart. Its response always goes to
     * processAuthResponse, which also resets mLoginWithTokenTask.
     */
    private class LoginWithTokenTask extends AsyncTask<Void, Void, Void> implements ResponseListener
    {
        @Override
        protected Void doInBackground( Void... params )
        {
            LoginHelper.tokenOnlyLogin( LoginActivity.this, mToken, mUrlPassword, this );

            return null;
        }

        @Override
        public void responseReceived( final ServiceResponse response )
        {
            runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    processAuthResponse( response );
                }
            } );
        }

        @Override
        protected void onCancelled()
        {
            mLoginWithTokenTask = null;
        }
    }

    /**
     * Override point for subclasses; the layout must contain every id that initViews and the login
     * methods look up.
     */
    protected int getLayoutId()
    {
        return com.veldevan.aftermarket.R.layout.activity_login;
    }
}
