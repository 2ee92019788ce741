/*
 * Reacts to portal API errors on behalf of an activity. When the session can no longer be used, it
 * signs the user out and routes to the entry screen named by the configuration. handleServiceError
 * picks the reaction from the error kind. logout clears the session through MyApplication, then
 * uses ConfigurationHelper to choose between the login, registration and splash screens.
 */
package com.veldevan.aftermarket.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.LoginActivity;
import com.veldevan.aftermarket.app.MyApplication;
import com.veldevan.aftermarket.app.RegistrationActivity;
import com.veldevan.aftermarket.app.SplashActivity;
import com.veldevan.aftermarket.app.login2.Login2Activity;
import com.veldevan.aftermarket.app.sura.SuraLoginActivity;
import com.veldevan.portalapiclient.ServiceError;

public class ConnectivityUtils {
    public static void handleServiceError(final Activity context, ServiceError error) {
        // Nothing is shown or started for an activity that is already finishing, so no dialog or
        // screen change is attached to a screen that is going away.
        if (!context.isFinishing()) {
            // Missing or rejected credentials lead straight to logout, since there is nothing to
            // retry with.
            if (error == ServiceError.MISSING_CREDENTIALS_ERROR || error == ServiceError.AUTHENTICATION_ERROR) {
                logout(context);
            } else if (error == ServiceError.NO_VEHICLES) {
                // With no vehicles, the user is first told why and is logged out only after
                // tapping OK.
                new AlertDialog.Builder(context)
                        .setMessage(ServiceError.getErrorMessage(error))
                        .setTitle(R.string.error)
                        .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout(context);
                            }
                        }).show();
            } else {
                // Any other error is only reported, and the user stays on the current screen.
                Toast.makeText(context, ServiceError.getErrorMessage(error), Toast.LENGTH_LONG).show();
            }
        }
    }

    private static void logout(Activity activity) {
        MyApplication.getInstance().logOut();

        Intent intent;

        // The first configured entry wins: login screen, then registration, then auto-login
        // splash. If none is configured, the session is still cleared but the activity stays open.
        if (ConfigurationHelper.getInstance(activity).hasLoginScreen()) {
            // The type selects the activity; for example, "Sura" opens SuraLoginActivity, and any
            // value other than "Login2" or "Sura" falls back to LoginActivity.
            switch (ConfigurationHelper.getInstance(activity).getLoginScreenType()) {
                case "Login2":
                    intent = new Intent(activity, Login2Activity.class);
                    break;

                case "Sura":
                    intent = new Intent(activity, SuraLoginActivity.class);
                    break;

                default:
                    intent = new Intent(activity, LoginActivity.class);
                    break;
            }
            // CLEAR_TOP drops activities above an existing instance of the target, and finish
            // closes the current one, so Back does not lead into the signed-out screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        } else if (ConfigurationHelper.getInstance(activity).hasRegisterScreen()) {
            intent = new Intent(activity, RegistrationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        } else if (ConfigurationHelper.getInstance(activity).hasAutoLogin()) {
            intent = new Intent(activity, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
