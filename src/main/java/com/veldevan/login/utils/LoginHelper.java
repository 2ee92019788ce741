/*
 * Adds Amazon sign-in entry points on top of LoginHelperCore, sending the Amazon credentials
 * through the inherited standardAuth and reporting the outcome to an AmazonAuthListener.
 */
package com.veldevan.login.utils;

import android.content.Context;

import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.models.AmazonAuthListener;
import com.veldevan.aftermarket.utils.LoginHelperCore;

public class LoginHelper extends LoginHelperCore {
    private static final String TAG = LoginHelper.class.getSimpleName();

    /**
     * Passes blockUI as false.
     */
    public static ServiceResponse amazonAuth(String amazonExternalId, String amazonRefreshToken, Context context, AmazonAuthListener listener) {
        return amazonAuth(amazonExternalId, amazonRefreshToken, context, listener, false);
    }

    /**
     * Delegates to standardAuth, whose response goes to listener. Callers always get null back.
     */
    public static ServiceResponse amazonAuth(String amazonExternalId, String amazonRefreshToken, Context ctx, AmazonAuthListener listener, boolean blockUI) {
        // The method reference turns the listener's amazonAuthFinishedWithResponse into the
        // callback given to standardAuth.
        standardAuth(amazonExternalId, amazonRefreshToken, ctx, blockUI, listener::amazonAuthFinishedWithResponse);
        return null;
    }

}
