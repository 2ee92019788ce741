/*
 * Signs a user in to the portal and loads their profile into app-wide state. The password path
 * runs ensureUser, then standardAuth, then handleAuthenticateResponse, which stores the token,
 * username and password in the PortalApiClient singleton. It then fetches the user and copies
 * units, score, timezone and vehicles into MyApplication and the local vehicle table before
 * calling back. tokenOnlyLogin does the same user fetch from an existing access token, and
 * reloadSelf refreshes only the stored vehicle list. When a fetched user has no vehicles, the
 * response handed back is marked NO_VEHICLES.
 */
package com.veldevan.aftermarket.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.veldevan.aftermarket.apiclient.AuthToken;
import com.veldevan.aftermarket.apiclient.AuthenticationApi;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ServiceError;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.app.MyApplication;
import com.veldevan.aftermarket.dal.InsuredVehicleTable;
import com.veldevan.aftermarket.models.Contact;
import com.veldevan.aftermarket.models.User;
import com.veldevan.login.utils.LoginHelper;
import com.veldevan.portalapiclient.PortalApiClient;
import com.veldevan.portalapiclient.ServiceCallback;
import com.veldevan.portalapiclient.models.InsuredPerson;
import com.veldevan.portalapiclient.models.InsuredVehicle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import timber.log.Timber;

public class LoginHelperCore {
    private static final String TAG = LoginHelperCore.class.getSimpleName();

    /**
     * Creates the account if needed and then signs in. A NO_DATA error counts as success here, so
     * authentication still goes ahead. Any other failure goes straight to origListener.
     */
    public static void ensureUser(final String username, final String password, final Context context, final ResponseListener origListener) {
        new PortalApi().EnsureUser(new User(username, password), new ResponseListener() {
            @Override
            public void responseReceived(ServiceResponse response) {
                if (response.isSuccess() || response.error == ServiceError.NO_DATA) {
                    standardAuth(username, password, context, origListener);
                } else {
                    if (origListener != null) {
                        origListener.responseReceived(response);
                    }
                }
            }
        });
    }

    /**
     * Same as the five-argument form with skipHandling false.
     */
    public static void standardAuth(final String username, final String password, final Context context, final ResponseListener listener) {
        standardAuth(username, password, context, false, listener);
    }

    public static void standardAuth(final String username, final String password, final Context context, final boolean skipHandling,
                                    final ResponseListener listener) {

        AuthenticationApi authenticationApi = new AuthenticationApi();
        // authenticate returns its response directly, so this method waits for it on the caller's
        // thread.
        ServiceResponse response = authenticationApi.authenticate(username, password, "portal.example/v1/");
        // With skipHandling true, the raw response is passed through and no client or app state is
        // changed. listener is then called without a null check.
        if (!skipHandling) {
            handleAuthenticateResponse(response, password, context, listener);
        } else {
            listener.responseReceived(response);
        }
    }

    public static void smartDriveRegistration(String user, String pass, String email, String phone, final Context context, final ResponseListener listener) {
        User newUser = new User(user, pass);
        newUser.DeviceId = MyApplication.getInstance().getDeviceId_2();

        // The acceptance time is written in UTC with a literal Z suffix.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        newUser.TermsAndConditionsAcceptance = formatter.format(new Date());

        Contact contactPerson = new Contact();
        // A null email or phone is sent as a single space.
        contactPerson.Email = email == null ? " " : email;
        contactPerson.Phone = phone == null ? " " : phone;
        newUser.ContactPerson = contactPerson;

        // register also returns its response directly, so registration completes before sign-in
        // starts.
        ServiceResponse response = new PortalApi().register(newUser);
        // a parse error still counts as a completed registration
        if (response.isSuccess() || response.error == ServiceError.PARSE_ERROR) {
            // Sign-in after registration goes through LoginHelper.standardAuth, not this class's
            // standardAuth.
            LoginHelper.standardAuth(user, pass, context, listener);
        } else {
            listener.responseReceived(response);
        }
    }

    /**
     * Logs in from an existing access token. The client username is set to a fixed placeholder,
     * because the real user name is only known after the user is fetched.
     */
    public static void tokenOnlyLogin(final Context context, String access_token, final String urlPassword, final ResponseListener callback) {
        final MyApplication app = MyApplication.getInstance();
        PortalApiClient.getInstance().setAuthToken(access_token);
        PortalApiClient.getInstance().setUsername("acaUser");
        final PortalApi portalApi = new PortalApi();
        portalApi.getUser(new ResponseListener() {
            @Override
            public void responseReceived(ServiceResponse response) {
                if (response.isSuccess()) {
                    InsuredPerson insuredPerson = (InsuredPerson) response.result;

                    app.setAppUserId(insuredPerson.getUserId());
                    app.setDistanceMeasure(insuredPerson.getDistanceMeasure());
                    app.setFluidMeasure(insuredPerson.getFluidMeasure());
                    app.setDefaultScore(insuredPerson.getDefaultScore());
                    app.setTimezone(insuredPerson);

                    if (insuredPerson.getInsuredVehicles() != null && insuredPerson.getInsuredVehicles().size() > 0) {

                        //save vehicle list to DB
                        InsuredVehicleTable insuredVehicleTable = new InsuredVehicleTable(context);
                        // The full vehicle list is saved to the local table and to the client
                        // before one vehicle is chosen as current.
                        insuredVehicleTable.saveInsuredVehicles(insuredPerson.getInsuredVehicles());
                        insuredVehicleTable.dispose();
                        PortalApiClient.getInstance().setInsuredVehicles(insuredPerson.getInsuredVehicles());

                        // The first vehicle with all permissions granted becomes the app's current
                        // vehicle. If none qualifies, the first in the list is used.
                        boolean setByPermission = false;
                        for (InsuredVehicle vehicle : insuredPerson.getInsuredVehicles()) {
                            if (vehicle.userHasAllPermissionsGranted()) {
                                MyApplication.getInstance().setInsuredVehicle(vehicle);
                                setByPermission = true;
                                break;
                            }
                        }

                        if (!setByPermission) {
                            MyApplication.getInstance().setInsuredVehicle(insuredPerson.getInsuredVehicles().get(0));
                        }

                        Timber.d(insuredPerson.getInsuredVehicles().get(0).getPolicyVehicleUnitId() + "| " + insuredPerson.getInsuredVehicles().get(0).getFullFriendlyName());

                    } else {
                        // Marks a valid user who has no vehicles so the caller can detect it. The
                        // unit, score and timezone settings made above stay in place.
                        response.error = ServiceError.NO_VEHICLES;
                    }

                    // When a password is also supplied, it is checked with a full sign-in under
                    // the fetched user name. On success the caller gets the user response; on
                    // failure the app logs out and the caller gets the wrapped auth response.
                    if (!TextUtils.isEmpty(urlPassword)) {
                        PortalApiClient.getInstance().standardAuth(insuredPerson.getUserName(), urlPassword, new ServiceCallback<com.veldevan.portalapiclient.ServiceResponse<InsuredPerson>>() {
                            @Override
                            public void onResult(com.veldevan.portalapiclient.ServiceResponse<InsuredPerson> authResponse) {
                                if (authResponse.isSuccessful()) {
                                    if (callback != null) {
                                        callback.responseReceived(response);
                                    }
                                } else {
                                    app.logOut();
                                    if (callback != null) {
                                        callback.responseReceived(new com.veldevan.aftermarket.apiclient.ServiceResponse(authResponse));
                                    }
                                }
                            }
                        });
                    } else {
                        if (callback != null) {
                            callback.responseReceived(response);
                        }
                    }
                } else {
                    // A failed user fetch logs out before reporting; logging out builds managers
                    // that need the main thread, and this runs in the caller's background task.
                    new Handler(Looper.getMainLooper()).post(app::logOut);
                    if (callback != null) {
                        callback.responseReceived(response);
                    }
                }
            }
        });

    }

    /**
     * Finishes a password sign-in. On success it stores the credentials, then fetches the user and
     * fills app state; on failure it reports the authentication response without fetching
     * anything.
     */
    protected static void handleAuthenticateResponse(ServiceResponse response, final String password, final Context context, final ResponseListener callback) {
        final MyApplication app = MyApplication.getInstance();
        if (response.isSuccess()) {
            AuthToken authToken = (AuthToken) response.result;

            // All three credentials are set before getUser is called, so the user fetch below is
            // made with the new sign-in in place.
            PortalApiClient.getInstance().setAuthToken(authToken.access_token);
            PortalApiClient.getInstance().setUsername(authToken.userName);
            PortalApiClient.getInstance().setPassword(password);

            final PortalApi portalApi = new PortalApi();
            portalApi.getUser(new ResponseListener() {
                @Override
                public void responseReceived(ServiceResponse response) {
                    if (response.isSuccess()) {
                        InsuredPerson insuredPerson = (InsuredPerson) response.result;

                        app.setAppUserId(insuredPerson.getUserId());
                        app.setDistanceMeasure(insuredPerson.getDistanceMeasure());
                        app.setFluidMeasure(insuredPerson.getFluidMeasure());
                        app.setDefaultScore(insuredPerson.getDefaultScore());
                        app.setTimezone(insuredPerson);

                        if (insuredPerson.getInsuredVehicles() != null && insuredPerson.getInsuredVehicles().size() > 0) {

                            //save vehicle list to DB
                            InsuredVehicleTable insuredVehicleTable = new InsuredVehicleTable(context);
                            insuredVehicleTable.saveInsuredVehicles(insuredPerson.getInsuredVehicles());
                            insuredVehicleTable.dispose();
                            PortalApiClient.getInstance().setInsuredVehicles(insuredPerson.getInsuredVehicles());

                            boolean setByPermission = false;
                            for (InsuredVehicle vehicle : insuredPerson.getInsuredVehicles()) {
                                if (vehicle.userHasAllPermissionsGranted()) {
                                    MyApplication.getInstance().setInsuredVehicle(vehicle);
                                    setByPermission = true;
                                    break;
                                }
                            }

                            if (!setByPermission) {
                                MyApplication.getInstance().setInsuredVehicle(insuredPerson.getInsuredVehicles().get(0));
                            }

                            Timber.d(insuredPerson.getInsuredVehicles().get(0).getPolicyVehicleUnitId() + "| " + insuredPerson.getInsuredVehicles().get(0).getFullFriendlyName());

                        } else {
                            // Same NO_VEHICLES marking as in tokenOnlyLogin; the settings applied
                            // above are kept.
                            response.error = ServiceError.NO_VEHICLES;
                        }
                    } else {
                        // Logout is posted to the main looper, and the failed response still
                        // reaches the callback below.
                        new Handler(Looper.getMainLooper()).post(app::logOut);
                    }
                    // Reached for every user-fetch outcome, success or failure.
                    if (callback != null) {
                        callback.responseReceived(response);
                    }
                }
            });
        } else {
            // A failed authentication never triggers the user fetch.
            if (callback != null) {
                callback.responseReceived(response);
            }
        }

    }

    /**
     * Refreshes the stored vehicle list on a background task. The listener is called even when the
     * fetch fails.
     */
    public static void reloadSelf(final SelfReloadListener listener) {
        new VehicleListTask(listener).execute();
    }

    public interface SelfReloadListener {
        void onSelfReloaded();
    }

    private static class VehicleListTask extends AsyncTask<Void, Void, Void> {
        private SelfReloadListener mSelfReloadListener;

        VehicleListTask(final SelfReloadListener selfReloadListener) {
            mSelfReloadListener = selfReloadListener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            final PortalApi portalApi = new PortalApi();
            portalApi.getUser(new ResponseListener() {
                @Override
                public void responseReceived(ServiceResponse response) {
                    if (response.isSuccess()) {
                        InsuredPerson insuredPerson = (InsuredPerson) response.result;
                        // A missing or empty list leaves the stored vehicles untouched. Unlike
                        // login, no current vehicle is chosen here.
                        if (insuredPerson.getInsuredVehicles() != null && insuredPerson.getInsuredVehicles().size() > 0) {
                            PortalApiClient.getInstance().setInsuredVehicles(insuredPerson.getInsuredVehicles());
                            InsuredVehicleTable insuredVehicleTable = new InsuredVehicleTable(MyApplication.getInstance());
                            insuredVehicleTable.saveInsuredVehicles(insuredPerson.getInsuredVehicles());
                            insuredVehicleTable.dispose();
                        }
                    }

                    if (mSelfReloadListener != null) {
                        mSelfReloadListener.onSelfReloaded();
                    }
                }
            });
            // Returns before getUser's callback runs, so the listener, not the task finishing,
            // signals completion.
            return null;
        }
    }
}
