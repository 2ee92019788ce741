/*
 * Splash screen that decides where the app starts. With auto-login configured, it reads the
 * password from config and uses the device id as username. If the device is already logged in, it
 * waits one second and proceeds to the app; otherwise it runs AutoRegisterTask to register the
 * device and then authenticate. Without auto-login it waits one second and opens MainActivity. A
 * non-null mRegisterTask marks a task in flight; it is cleared on completion and on cancellation,
 * and onDestroy cancels the task and any pending delayed navigation.
 */
package com.veldevan.aftermarket.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.app.intro.IntroActivity;
import com.veldevan.aftermarket.models.RegistrationUser;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.login.utils.LoginHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

@SuppressWarnings("rawtypes")
public class SplashActivity extends Activity
{

    /**
     * Kept as the login password when reading the autologin password from the configuration throws
     * a JSONException.
     */
    private String password = "password";
    private String username;
    private AutoRegisterTask mRegisterTask;
    /**
     * Carries the delayed navigation posts so loadScreen and onDestroy can drop any that are still
     * pending.
     */
    private final Handler mHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        loadScreen();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(mRegisterTask != null)
        {
            mRegisterTask.cancel(true);
        }
        // Drops pending delayed navigation so a destroyed splash cannot start the next activity.
        mHandler.removeCallbacksAndMessages(null);
    }
    private void register()
    {
        // Prevents a second concurrent registration, for example when onStart runs again or retry
        // is tapped while a task is still running.
        if(mRegisterTask == null)
        {
            mRegisterTask = new AutoRegisterTask();
            mRegisterTask.execute();
        }
    }

    private void loadScreen()
    {
        // onStart calls this on every start, so earlier posts are cleared first to avoid
        // navigating twice.
        mHandler.removeCallbacksAndMessages(null);
        if(ConfigurationHelper.getInstance(MyApplication.getInstance().getApplicationContext()).hasAutoLogin())
        {
            readAutoLoginSettings();
            // Set before register may run, because the background task reads username when logging
            // in.
            username = MyApplication.getInstance().getDeviceId_2();
            if( !MyApplication.getInstance().isLoggedIn() )
            {
                register();
            }
            else
            {
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        goToApp();
                    }
                }, 1000);
            }
        }
        else
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    goToMainActivity();
                }
            }, 1000);
        }
    }

    public class AutoRegisterTask extends AsyncTask<Void, Void, Void> implements ResponseListener
    {

        @Override
        protected Void doInBackground(Void... params)
        {
            RegistrationUser registrationUser = buildRequestBody();

            PortalApi api = new PortalApi();

            // Register the user on the server
            ServiceResponse response = api.autoRegister(registrationUser);

            // A failed registration skips login and goes straight to responseReceived with the
            // failure response, which leads to the retry dialog.
            if (response.isSuccess())
            {
                // Registration succeeded: log in with the device id and the configured password,
                // passing this task as the ResponseListener.
                LoginHelper.standardAuth(username, password, SplashActivity.this, this);

            }
            else
            {
                //Register on server failed
                responseReceived(response);
            }

            return null;
        }


        @Override
        public void responseReceived(final ServiceResponse response)
        {
            // May be called from the background thread, so the navigation, the dialog and the
            // mRegisterTask reset all run on the UI thread.
            SplashActivity.this.runOnUiThread(new Runnable()
            {
                public void run()
                {


                    if(response.isSuccess())
                    {
                        // Cleared before navigating or retrying so that register() will accept a
                        // new task.
                        mRegisterTask = null;
                        goToApp();
                    }
                    else
                    {
                        //If register fails offer a retry
                        mRegisterTask = null;
                        showRetryPopup();
                    }
                }
            });
        }

        @Override
        protected void onCancelled()
        {
            // Allow a new registration attempt
            mRegisterTask = null;
        }

        private RegistrationUser buildRequestBody()
        {
            // Register the user on the server
            RegistrationUser registrationUser = new RegistrationUser();
            registrationUser.DeviceId = MyApplication.getInstance().getDeviceId_2();

            // The literal 'Z' is accurate only because the formatter's zone is set to GMT on the
            // next line; Locale.US keeps the digits ASCII.
            SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            registrationUser.TermsAndConditionsAcceptedOn = dateFormatGmt.format(new Date());
            // Both acceptance fields are stamped with the time the request is built.
            registrationUser.SpamAcceptedOn = dateFormatGmt.format(new Date());

            return registrationUser;
        }
    }


    private void showRetryPopup()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
        builder.setMessage(R.string.reload_config_popup_message)
                .setTitle(R.string.error)
                .setNeutralButton(R.string.button_reload_config, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        // Starts a fresh task; mRegisterTask was already cleared in
                        // responseReceived.
                        register();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }




    private void goToApp()
    {
        // The default 0 means the intro has never been completed, so the intro screen is shown
        // when it is enabled.
        int introVersion = MyApplication.getInstance().getIntPreference("PREF_INTRO_SCREEN_COMPLETED_ON_VERSION", 0);
        if(ConfigurationHelper.getInstance(this).isIntroScreenEnabled() && introVersion <= 0)
        {
            Intent intent = new Intent(SplashActivity.this,IntroActivity.class);
            // CLEAR_TOP plus finish() keeps the splash off the back stack, and NO_ANIMATION with
            // overridePendingTransition(0, 0) makes the switch instant.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
        else
        {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    private void goToMainActivity()
    {
        // Same navigation as the MainActivity branch of goToApp, but without the intro check.
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
    private void readAutoLoginSettings()
    {
        try
        {
            JSONObject autoLogin = ConfigurationHelper.getInstance(this).getConfigItem("autologin");
            // Throws JSONException if the key is absent; the catch only logs it, leaving the
            // previous password in place.
            password = autoLogin.getString("password");

        } catch (JSONException e)
        {
            Timber.e("Error parsing config file: " + e.toString());
        }

    }
    private void impersonateUser(String deviceId)
    {
        // Reruns the start-up decision in loadScreen, cancelling any pending delayed navigation
        // first.
        loadScreen();
    }
}
