/*
 * Every request method picks a path, query parameters and an optional body, then hands them to
 * send. send adds the common headers and the stored token, queues the call on OkHttp, turns the
 * answer into a ServiceResponse through read, errorOf and messageOf, and passes it to deliver.
 * Session state lives in PreferencesHelper, apart from two in-memory fields that getUser fills.
 * Calls marked as authenticated need a completed sign-in, because send refuses them without a
 * stored token. Many calls also read the selected vehicle id, which keepUser stores when a profile
 * arrives.
 */
package com.veldevan.portalapiclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.veldevan.portalapiclient.models.AcceptedShare;
import com.veldevan.portalapiclient.models.Agreements;
import com.veldevan.portalapiclient.models.AnalyticsExpression;
import com.veldevan.portalapiclient.models.Badge;
import com.veldevan.portalapiclient.models.BankIdOrder;
import com.veldevan.portalapiclient.models.Challenge;
import com.veldevan.portalapiclient.models.Contacts;
import com.veldevan.portalapiclient.models.DashboardStatistics;
import com.veldevan.portalapiclient.models.DateRangeSpan;
import com.veldevan.portalapiclient.models.DrivingFeedback;
import com.veldevan.portalapiclient.models.DrivingSummary;
import com.veldevan.portalapiclient.models.DtcResponse;
import com.veldevan.portalapiclient.models.EntityList;
import com.veldevan.portalapiclient.models.Event;
import com.veldevan.portalapiclient.models.Experience;
import com.veldevan.portalapiclient.models.InsuredPerson;
import com.veldevan.portalapiclient.models.InsuredVehicle;
import com.veldevan.portalapiclient.models.Notification;
import com.veldevan.portalapiclient.models.NotificationDetails;
import com.veldevan.portalapiclient.models.ODataResponse;
import com.veldevan.portalapiclient.models.Odometer;
import com.veldevan.portalapiclient.models.PolicyVehicleUnits;
import com.veldevan.portalapiclient.models.QuoteDetails;
import com.veldevan.portalapiclient.models.RegistrationInvite;
import com.veldevan.portalapiclient.models.RequestUnitResult;
import com.veldevan.portalapiclient.models.ResultList;
import com.veldevan.portalapiclient.models.Rule;
import com.veldevan.portalapiclient.models.ScoreInterval;
import com.veldevan.portalapiclient.models.ScoreList;
import com.veldevan.portalapiclient.models.ScoreListItem;
import com.veldevan.portalapiclient.models.ServiceJob;
import com.veldevan.portalapiclient.models.SharingCode;
import com.veldevan.portalapiclient.models.TenantSetting;
import com.veldevan.portalapiclient.models.TrialStatus;
import com.veldevan.portalapiclient.models.Trip;
import com.veldevan.portalapiclient.models.UnitLocation;
import com.veldevan.portalapiclient.models.UserFeedback;
import com.veldevan.portalapiclient.models.VehicleUser;
import com.veldevan.portalapiclient.models.WorkshopQuote;
import com.veldevan.portalapiclient.models.europ_assistance.AssistanceSession;
import com.veldevan.portalapiclient.models.europ_assistance.CompleteAssistanceResult;
import com.veldevan.portalapiclient.models.fuel.FuelConfig;
import com.veldevan.portalapiclient.models.fuel.FuelEntry;
import com.veldevan.portalapiclient.models.fuel.FuelSummary;
import com.veldevan.portalapiclient.models.image_recognition.Account;
import com.veldevan.portalapiclient.models.image_recognition.SentSessionsResult;
import com.veldevan.portalapiclient.models.image_recognition.Session;
import com.veldevan.portalapiclient.models.poi.PlaceRule;
import com.veldevan.portalapiclient.models.poi.RuleActivation;
import com.veldevan.portalapiclient.models.poi.UserPlace;
import com.veldevan.portalapiclient.models.post_body.PasswordResetWithCode;
import com.veldevan.portalapiclient.models.post_body.RegisterWithInvitationBody;
import com.veldevan.portalapiclient.models.post_body.RegistrationBody;
import com.veldevan.portalapiclient.models.post_body.RegistrationUser;
import com.veldevan.portalapiclient.models.post_body.RequestUnitBody;
import com.veldevan.portalapiclient.models.post_body.User;
import com.veldevan.portalapiclient.models.post_body.UserContactInformation;
import com.veldevan.portalapiclient.models.post_body.VehicleDetails;
import com.veldevan.portalapiclient.models.restrata.RestrataFinance;
import com.veldevan.portalapiclient.models.restrata.RestrataLeasingService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;

import timber.log.Timber;

/**
 * The portal's REST calls: each method sends one request with OkHttp to the configured base URL
 * (the paths below are relative to it), with the stored bearer token, and hands the answer, parsed
 * with Gson, to the callback on the main thread. Connection failures give SERVER_CONNECTION_ERROR,
 * 401/403 AUTHENTICATION_ERROR, 404 NOT_FOUND, a body that does not parse PARSE_ERROR, an empty body
 * where data is expected NO_DATA.
 */
class RestClientCore {

    /**
     * Content type of every JSON body built here, including the empty body that send supplies to a
     * POST or PUT without one.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String GET = "GET", POST = "POST", PUT = "PUT", DELETE = "DELETE";
    /**
     * Used for both the connect and the read timeout. A connection that does not open in time, or
     * a read that gets no data for 45 seconds, fails the call, and send reports that as
     * SERVER_CONNECTION_ERROR.
     */
    private static final int TIMEOUT_SECONDS = 45;

    private final PortalClientConfiguration mConfiguration;
    private final OkHttpClient mHttpClient;
    private final Gson mGson;
    /**
     * Bound to the main looper, so deliver runs every callback on the UI thread, whichever OkHttp
     * thread produced the result.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept in memory only. keepUser fills it after getUser succeeds, and setInsuredVehicleList can
     * replace it. It is null until then and is lost with this object.
     */
    private List<InsuredVehicle> mInsuredVehicleList;
    /**
     * Contact person from the last successful getUser; null before that.
     */
    private Contacts mUserContacts;

    RestClientCore(Context context, PortalClientConfiguration configuration) {
        mConfiguration = configuration;
        // One client serves all calls, so OkHttp can share its connection pool and dispatcher
        // threads between requests.
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        // Request and response bodies carry DateTime and Date as ISO-8601 text. They are parsed
        // with Joda's DateTime.parse and written with DateTime.toString, and a Date is converted
        // through a DateTime in the default zone.
        mGson = new GsonBuilder()
                .registerTypeAdapter(DateTime.class, (JsonDeserializer<DateTime>) (json, type, ctx) -> DateTime.parse(json.getAsString()))
                .registerTypeAdapter(DateTime.class, (JsonSerializer<DateTime>) (src, type, ctx) -> new JsonPrimitive(src.toString()))
                .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, ctx) -> DateTime.parse(json.getAsString()).toDate())
                .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (src, type, ctx) -> new JsonPrimitive(new DateTime(src).toString()))
                .create();
    }

    // ---- session ----

    List<InsuredVehicle> getInsuredVehicleList() {
        return mInsuredVehicleList;
    }

    void setInsuredVehicleList(List<InsuredVehicle> insuredVehicleList) {
        mInsuredVehicleList = insuredVehicleList;
    }

    Contacts getUserContacts() {
        return mUserContacts;
    }

    /**
     * Takes the bare token; null signs out.
     */
    void updateAuthToken(String authToken) {
        // The scheme prefix is stored with the token so that send can put the value straight into
        // the Authorization header. A null or empty argument stores null, which makes isLoggedIn
        // false and makes authenticated calls fail with MISSING_CREDENTIALS_ERROR.
        PreferencesHelper.getInstance().storeToken(TextUtils.isEmpty(authToken) ? null : "Bearer " + authToken);
    }

    /**
     * The token with its "Bearer " prefix, or an empty string without one.
     */
    String getAuthToken() {
        return PreferencesHelper.getInstance().getToken();
    }

    void updateUsername(String username) {
        PreferencesHelper.getInstance().storeUsername(username);
    }

    String getUsername() {
        return PreferencesHelper.getInstance().getUsername();
    }

    void updatePassword(String password) {
        // Stored as given; standardAuth calls this only after the token request succeeds.
        PreferencesHelper.getInstance().storePassword(password);
    }

    String getPassword() {
        return PreferencesHelper.getInstance().getPassword();
    }

    /**
     * With checkTokenExpired, a JWT whose "exp" has passed counts as signed out; a token that is
     * not a JWT has no expiry here.
     */
    boolean isLoggedIn(boolean checkTokenExpired) {
        String token = getAuthToken();
        if (TextUtils.isEmpty(token))
            return false;
        if (!checkTokenExpired)
            return true;
        // Everything up to the first space, the scheme, is dropped before the split into header,
        // payload and signature. With no space, indexOf returns -1 and the whole token is split.
        String[] parts = token.substring(token.indexOf(' ') + 1).split("\\.");
        if (parts.length != 3)
            return true;
        try {
            // The JWT payload is URL-safe Base64 without padding, and it decodes to a JSON object
            // of claims.
            JsonObject claims = JsonParser.parseString(new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8")).getAsJsonObject();
            // exp counts seconds since the epoch, so it is multiplied by 1000 before the
            // comparison with the current time in milliseconds; an exp of 1000 means 1,000,000 ms.
            // A payload without exp counts as valid.
            return !claims.has("exp") || claims.get("exp").getAsLong() * 1000 > System.currentTimeMillis();
        } catch (Exception e) {
            // A payload that fails to decode or parse does not sign the user out; the token is
            // treated as still valid.
            return true;
        }
    }

    // ---- auth and registration ----

    void standardAuth(final String username, final String password, final ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        // Checked before any network use. The error still arrives asynchronously through deliver
        // on the main thread, the same as a server answer.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            deliver(callback, new ServiceResponse<InsuredPerson>(null, false, ServiceError.MISSING_CREDENTIALS_ERROR, null));
            return;
        }
        // OAuth password grant, sent as form fields rather than JSON.
        RequestBody form = new FormBody.Builder()
                .add("grant_type", "password")
                .add("username", username)
                .add("password", password)
                .build();
        // The token endpoint is called without auth because no token exists yet. Its answer is
        // read as a raw JsonObject so the fields can be picked out by name.
        send(POST, "v1/token", null, form, false, JsonObject.class, new ServiceCallback<ServiceResponse<JsonObject>>() {
            @Override
            public void onResult(ServiceResponse<JsonObject> tokenResponse) {
                // A failed token call, such as a 400 whose body contains invalid_grant (mapped by
                // errorOf), is passed on with its error code and message, retyped as an
                // InsuredPerson response.
                if (!tokenResponse.isSuccessful()) {
                    callback.onResult(new ServiceResponse<InsuredPerson>(null, false, tokenResponse.getErrorCode(), tokenResponse.getErrorMessage()));
                    return;
                }
                JsonObject token = tokenResponse.getResult();
                // A successful answer without access_token counts as a parse error, and nothing is
                // stored.
                if (!token.has("access_token")) {
                    callback.onResult(new ServiceResponse<InsuredPerson>(null, false, ServiceError.PARSE_ERROR, null));
                    return;
                }
                // The token is stored first because getUser, called at the end, is an
                // authenticated request and would fail with MISSING_CREDENTIALS_ERROR without it.
                updateAuthToken(token.get("access_token").getAsString());
                // The server's userName is preferred over the typed username when the answer
                // includes one.
                updateUsername(token.has("userName") ? token.get("userName").getAsString() : username);
                updatePassword(password);
                PreferencesHelper.getInstance().storeTokenRefreshDate(System.currentTimeMillis());
                // Sign-in finishes only when the profile request finishes, and the callback
                // receives getUser's result. If that fetch fails, the caller sees its error, but
                // the token and credentials stored above stay in place.
                getUser(callback);
            }
        });
    }

    void imageRecognitionAuth(String username, String password, ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        // Delegates to standardAuth without any change.
        standardAuth(username, password, callback);
    }

    void register(User user, ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        // Sent without a token. The answer is parsed as an InsuredPerson but, unlike getUser's, is
        // not stored.
        send(POST, "v1/api/YoungDriver/Login", null, json(user), false, InsuredPerson.class, callback);
    }

    void autoRegister(RegistrationUser user, String serialNumber, ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        // serialNumber goes in the query string, and query leaves it out when it is null.
        send(POST, "v1/api/account/RegisterWithDevice", query("serialNumber", serialNumber), json(user), false, InsuredPerson.class, callback);
    }

    void getRegistrationInvite(String invitationCode, ServiceCallback<ServiceResponse<RegistrationInvite>> callback) {
        // The code is appended to the path as given. addPathSegments splits it on slashes and
        // percent-encodes characters that need it.
        send(GET, "v1/api/Invitations/" + invitationCode, null, null, false, RegistrationInvite.class, callback);
    }

    void getRegistrationInvite(String fleetName, String invitationCode, ServiceCallback<ServiceResponse<RegistrationInvite>> callback) {
        send(GET, "v1/api/Invitations/" + fleetName + "/" + invitationCode, null, null, false, RegistrationInvite.class, callback);
    }

    void registerWithInvitation(RegisterWithInvitationBody body, ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        send(POST, "v1/api/account/RegisterWithInvitation", null, json(body), false, InsuredPerson.class, callback);
    }

    /**
     * A new account then signs in, so the client keeps its session as after standardAuth.
     */
    void heritageRegistration(final RegistrationBody body, final ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        // Signs in with the same credentials only after registration succeeds, and on success the
        // caller receives standardAuth's result rather than the registration answer. A failed
        // registration is passed on unchanged.
        send(POST, "v1/api/Heritage/Register", null, json(body), false, InsuredPerson.class, new ServiceCallback<ServiceResponse<InsuredPerson>>() {
            @Override
            public void onResult(ServiceResponse<InsuredPerson> response) {
                if (response.isSuccessful())
                    standardAuth(body.getUsername(), body.getPassword(), callback);
                else
                    callback.onResult(response);
            }
        });
    }

    /**
     * The result is a TrialStatus.
     */
    void getTrialStatus(String policyVehicleUnitId, boolean isEmailSent, ServiceCallback<? extends ServiceResponse<?>> callback) {
        // isEmailSent is sent as the text true or false, and the unit id goes in as pvu, which
        // query leaves out when it is null.
        send(GET, "v1/api/Heritage/TrialStatus", query("pvu", policyVehicleUnitId, "isEmailSent", String.valueOf(isEmailSent)), null, true, TrialStatus.class, callback);
    }

    // ---- user, contact and unit ----

    void updateUserContactInformation(long policyVehicleUnitId, int userId, UserContactInformation body, ServiceCallback<? extends ServiceResponse<?>> callback) {
        // Void result: any 2xx status gives NO_ERROR, and the response body is ignored.
        send(PUT, "v1/api/PolicyVehicleUnits/" + policyVehicleUnitId + "/Users/" + userId + "/Contact", null, json(body), true, Void.class, callback);
    }

    void requestUnit(long policyVehicleUnitId, RequestUnitBody body, ServiceCallback<ServiceResponse<RequestUnitResult>> callback) {
        send(POST, "v1/api/PolicyVehicleUnits/" + policyVehicleUnitId + "/RequestUnit", null, json(body), true, RequestUnitResult.class, callback);
    }

    void getDeliveryAddress(ServiceCallback<ServiceResponse<ODataResponse<PolicyVehicleUnits>>> callback) {
        // OData query that expands the ContactPerson navigation property. No filter is sent, so
        // the list holds whatever units the server returns.
        send(GET, "v1/odata/PolicyVehicleUnits", query("$expand", "ContactPerson"), null, true, new TypeToken<ODataResponse<PolicyVehicleUnits>>() {}.getType(), callback);
    }

    void returnUnit(long policyVehicleUnitId, RequestUnitBody body, ServiceCallback<ServiceResponse<Void>> callback) {
        send(POST, "v1/api/PolicyVehicleUnits/" + policyVehicleUnitId + "/ReturnUnit", null, json(body), true, Void.class, callback);
    }

    void getTrackingUrl(ServiceCallback<ServiceResponse<TenantSetting>> callback) {
        send(GET, "v1/api/TenantSettings/TrackingUrl", null, null, true, TenantSetting.class, callback);
    }

    /**
     * On success also keeps the user's data: id, names, units, contacts and vehicles, and selects
     * a vehicle when none of the user's is selected (the first the user fully owns, else the first).
     */
    void getUser(final ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        // The profile is stored before the callback runs, so the callback can already read the
        // stored user id and the selected vehicle.
        send(GET, "v1/api/InsuredPersons/self", null, null, true, InsuredPerson.class, new ServiceCallback<ServiceResponse<InsuredPerson>>() {
            @Override
            public void onResult(ServiceResponse<InsuredPerson> response) {
                if (response.isSuccessful())
                    keepUser(response.getResult());
                callback.onResult(response);
            }
        });
    }

    /**
     * Overwrites the stored id, names and measures with the server's values. The in-memory vehicle
     * list is replaced even when the new list is null or empty, and in that case the stored
     * vehicle selection is left as it was.
     */
    private void keepUser(InsuredPerson person) {
        PreferencesHelper preferences = PreferencesHelper.getInstance();
        preferences.storeUserId(person.getUserId());
        preferences.storeFirstName(person.getFirstName());
        preferences.storeLastName(person.getLastName());
        preferences.storeDistanceMeasure(person.getDistanceMeasure());
        preferences.storeFluidMeasure(person.getFluidMeasure());
        mUserContacts = person.getContactPerson();
        List<InsuredVehicle> vehicles = person.getInsuredVehicles();
        mInsuredVehicleList = vehicles;
        if (vehicles == null || vehicles.isEmpty())
            return;
        // The selection is stored as the policy vehicle unit id in text form, so ids are compared
        // as strings.
        String selectedId = preferences.getSelectedVehicleId();
        InsuredVehicle selected = null;
        // A single pass does two jobs. If any vehicle matches the stored selection, the method
        // returns without changing anything. Otherwise it remembers the first vehicle whose user
        // has every permission. For vehicles 7, 8 (full rights) and 9 with stored selection 5,
        // vehicle 8 is chosen; with stored selection 9, nothing changes.
        for (InsuredVehicle vehicle : vehicles) {
            if (String.valueOf(vehicle.getPolicyVehicleUnitId()).equals(selectedId))
                return;
            if (selected == null && vehicle.userHasAllPermissionsGranted())
                selected = vehicle;
        }
        // No vehicle has full permissions, so the first one in the list is chosen.
        if (selected == null)
            selected = vehicles.get(0);
        // Id, friendly name and unit type are stored together as the new selection.
        preferences.storeInsuredVehicle(String.valueOf(selected.getPolicyVehicleUnitId()), selected.getFriendlyName(), selected.getUnitType());
    }

    // ---- vehicle and driving data ----

    void getDashboardStats(DateTime from, DateTime to, String vehicleId, ServiceCallback<ServiceResponse<DashboardStatistics>> callback) {
        // The vehicle comes from the argument here, not from the stored selection.
        send(GET, "v1/api/PolicyVehicleUnits/DashboardStatistics", new QueryParamsBuilder().policyVehicleUnitId(vehicleId).startDate(from).endDate(to).build(), null, true, DashboardStatistics.class, callback);
    }

    void getVehicleDetails(ServiceCallback<ServiceResponse<VehicleDetails>> callback) {
        // Both the user id and the selected vehicle id come from preferences that keepUser writes
        // after getUser.
        send(GET, "v1/api/PolicyVehicleUnits/UserVehicle", new QueryParamsBuilder().userId(PreferencesHelper.getInstance().getUserId()).policyVehicleUnitId(selectedVehicleId()).build(), null, true, VehicleDetails.class, callback);
    }

    void updateVehicleDetails(VehicleDetails vehicleDetails, ServiceCallback<ServiceResponse<Void>> callback) {
        send(POST, "v1/api/PolicyVehicleUnits/UserVehicle", null, json(vehicleDetails), true, Void.class, callback);
    }

    void getOdometer(ServiceCallback<ServiceResponse<Odometer>> callback) {
        send(GET, "v1/api/Odometer", new QueryParamsBuilder().pvu(selectedVehicleId()).build(), null, true, Odometer.class, callback);
    }

    void getEvents(DateTime from, DateTime to, ServiceCallback<ServiceResponse<EntityList<Event>>> callback) {
        // The generic answer type is passed as a TypeToken so Gson keeps the Event element type
        // that erasure would otherwise lose.
        send(GET, "v1/api/InsuredPersons/Events", new QueryParamsBuilder().dateRange(from, to).pvu(selectedVehicleId()).build(), null, true, new TypeToken<EntityList<Event>>() {}.getType(), callback);
    }

    /**
     * start is sent as clientDateTime, the end of the span; from and to only with a Custom span.
     */
    void getDrivingSummary(DateRangeSpan span, DateTime start, DateTime from, DateTime to, boolean ruleDetails, boolean detailsDetails, ServiceCallback<ServiceResponse<DrivingSummary>> callback) {
        // The map returned by build is extended with the two detail flags. includeDetails takes
        // the detailsDetails argument.
        Map<String, String> params = new QueryParamsBuilder().pvu(selectedVehicleId()).clientDateTime(start).span(span).sortKeyDateRange(from, to).build();
        params.put("includeRuleDetails", String.valueOf(ruleDetails));
        params.put("includeDetails", String.valueOf(detailsDetails));
        send(GET, "v1/api/InsuredPersons/Stats", params, null, true, DrivingSummary.class, callback);
    }

    void getScoreList(ScoreInterval interval, DateTime from, DateTime to, boolean includeEntities, boolean includeDetails, boolean isCustomDate, ServiceCallback<ServiceResponse<ScoreList<ScoreListItem>>> callback) {
        // A custom range sends both ends with span Custom. Otherwise span LastDays is sent with
        // only from, and the to argument is not used. Both forms send the current client time.
        QueryParamsBuilder builder = new QueryParamsBuilder().pvu(selectedVehicleId()).interval(interval).includeAvg(true).clientDateTimeNow();
        if (isCustomDate)
            builder.span(DateRangeSpan.Custom).sortKeyDateRange(from, to);
        else
            builder.span(DateRangeSpan.LastDays).sortKeyDateRange(from, null);
        getScoreList(builder.build(), includeEntities, includeDetails, callback);
    }

    void getScoreList(DateRangeSpan span, ScoreInterval interval, DateTime date, boolean includeEntities, boolean includeDetails, boolean isCustomDate, ServiceCallback<ServiceResponse<ScoreList<ScoreListItem>>> callback) {
        // With isCustomDate, the range runs from date to now and the client time is now. Otherwise
        // date itself is sent as clientDateTime, and no sort-key range is sent.
        QueryParamsBuilder builder = new QueryParamsBuilder().pvu(selectedVehicleId()).span(span).interval(interval).includeAvg(true);
        if (isCustomDate)
            builder.clientDateTimeNow().sortKeyDateRange(date, DateTime.now());
        else
            builder.clientDateTime(date);
        getScoreList(builder.build(), includeEntities, includeDetails, callback);
    }

    /**
     * Shared tail of both public overloads: it adds the two include flags to the prepared
     * parameters and sends the request.
     */
    private void getScoreList(Map<String, String> params, boolean includeEntities, boolean includeDetails, ServiceCallback<ServiceResponse<ScoreList<ScoreListItem>>> callback) {
        params.put("includeEntities", String.valueOf(includeEntities));
        params.put("includeDetails", String.valueOf(includeDetails));
        send(GET, "v1/api/InsuredPersons/ScoreList", params, null, true, new TypeToken<ScoreList<ScoreListItem>>() {}.getType(), callback);
    }

    void getFeedback(DateRangeSpan span, DateTime startDate, DateTime endDate, boolean includeTrips, boolean openOnly, ServiceCallback<ServiceResponse<ResultList<DrivingFeedback>>> callback) {
        // The client time is always now. The range comes from startDate and endDate, and the two
        // flags are added after build.
        Map<String, String> params = new QueryParamsBuilder().pvu(selectedVehicleId()).clientDateTimeNow().span(span).sortKeyDateRange(startDate, endDate).build();
        params.put("includeTrips", String.valueOf(includeTrips));
        params.put("openOnly", String.valueOf(openOnly));
        send(GET, "v1/api/InsuredPersons/Feedback", params, null, true, new TypeToken<ResultList<DrivingFeedback>>() {}.getType(), callback);
    }

    void getExpressions(DateTime from, DateTime to, boolean includeEntityDetails, boolean includeRuleDetails, ServiceCallback<ServiceResponse<ResultList<AnalyticsExpression>>> callback) {
        // Range and vehicle only, with no span or client time; the two detail flags are added
        // after build.
        Map<String, String> params = new QueryParamsBuilder().pvu(selectedVehicleId()).sortKeyDateRange(from, to).build();
        params.put("includeEntityDetails", String.valueOf(includeEntityDetails));
        params.put("includeRuleDetails", String.valueOf(includeRuleDetails));
        send(GET, "v1/api/InsuredPersons/Expressions", params, null, true, new TypeToken<ResultList<AnalyticsExpression>>() {}.getType(), callback);
    }

    void getLastKnownPosition(ServiceCallback<ServiceResponse<UnitLocation>> callback) {
        // Reads the stored selection at call time; the overload below accepts any unit id.
        getLastKnownPosition(selectedVehicleId(), callback);
    }

    void getLastKnownPosition(String unitId, ServiceCallback<ServiceResponse<UnitLocation>> callback) {
        send(GET, "v1/api/InsuredPersons/LastKnownPosition", new QueryParamsBuilder().pvu(unitId).build(), null, true, UnitLocation.class, callback);
    }

    // ---- notifications and DTCs ----

    void getNotifications(ServiceCallback<ServiceResponse<List<Notification>>> callback) {
        // The three notification lists differ only in their last path segment and share the
        // List<Notification> result type.
        send(GET, "v1/api/Notifications/Last", null, null, true, new TypeToken<List<Notification>>() {}.getType(), callback);
    }

    void getActiveNotifications(ServiceCallback<ServiceResponse<List<Notification>>> callback) {
        send(GET, "v1/api/Notifications/Active", null, null, true, new TypeToken<List<Notification>>() {}.getType(), callback);
    }

    void getImportantNotifications(ServiceCallback<ServiceResponse<List<Notification>>> callback) {
        send(GET, "v1/api/Notifications/Important", null, null, true, new TypeToken<List<Notification>>() {}.getType(), callback);
    }

    void getDtcHistoryData(ServiceCallback<ServiceResponse<DtcResponse>> callback) {
        // The OData filter is built by concatenating text with the selected id; id 42 gives
        // PolicyVehicleUnitId eq 42 and Active eq true. Results are ordered newest first.
        send(GET, "v1/odata/DtcHistoryData", query("$filter", "PolicyVehicleUnitId eq " + selectedVehicleId() + " and Active eq true", "$orderby", "DateCreated desc"), null, true, DtcResponse.class, callback);
    }

    /**
     * Newest first; page -1 asks for all, otherwise pages of 20.
     */
    void getPushNotifications(int policyId, List<Integer> notificationIds, int page, ServiceCallback<ServiceResponse<ODataResponse<NotificationDetails>>> callback) {
        // For policy 5 with ids [1, 3], the filter is PolicyId eq 5 and (NotificationTypeId eq 1
        // or NotificationTypeId eq 3). Null or empty ids leave only the policy clause.
        StringBuilder filter = new StringBuilder("PolicyId eq " + policyId);
        if (notificationIds != null && !notificationIds.isEmpty()) {
            filter.append(" and (");
            for (int i = 0; i < notificationIds.size(); i++)
                filter.append(i == 0 ? "" : " or ").append("NotificationTypeId eq ").append(notificationIds.get(i));
            filter.append(")");
        }
        Map<String, String> params = query("$filter", filter.toString(), "$orderby", "DateTimeCreated desc");
        // Paging is zero-based: page 2 skips 40 and takes 20. Any negative page, not only -1,
        // sends no paging parameters.
        if (page >= 0) {
            params.put("$skip", String.valueOf(page * 20));
            params.put("$top", "20");
        }
        send(GET, "v1/odata/Notifications", params, null, true, new TypeToken<ODataResponse<NotificationDetails>>() {}.getType(), callback);
    }

    void getPushNotificationDetails(int notificationId, ServiceCallback<ServiceResponse<NotificationDetails>> callback) {
        // OData key syntax puts the id in parentheses after the entity set, as in
        // Notifications(12).
        send(GET, "v1/odata/Notifications(" + notificationId + ")", null, null, true, NotificationDetails.class, callback);
    }

    void setActionPerformed(int actionId, ServiceCallback<ServiceResponse<Void>> callback) {
        // PUT without a body, so send supplies an empty JSON body.
        send(PUT, "v1/api/Notifications/" + actionId + "/SetActionPerformedAt", null, null, true, Void.class, callback);
    }

    void pushNotificationConfig(String deviceId, String notificationToken, ServiceCallback<ServiceResponse<Void>> callback) {
        // Platform is always Android. The device id goes in the query and is left out when it is
        // null.
        JsonObject body = new JsonObject();
        body.addProperty("PushToken", notificationToken);
        body.addProperty("Platform", "Android");
        send(PUT, "v1/api/MobileDevices/PushConfig", query("device", deviceId), json(body), true, Void.class, callback);
    }

    // ---- passwords ----

    void resetPassword(String email, ServiceCallback<ServiceResponse<Void>> callback) {
        // A GET sent without a token, so it can be used while signed out.
        send(GET, "v1/api/Password/SendReset", query("username", email), null, false, Void.class, callback);
    }

    void resetPasswordWithCode(PasswordResetWithCode body, ServiceCallback<ServiceResponse<Void>> callback) {
        send(POST, "v1/api/Password/ResetWithCode", null, json(body), false, Void.class, callback);
    }

    void changePassword(String currentPassword, String newPassword, String confirmPassword, ServiceCallback<ServiceResponse<Void>> callback) {
        // The passwords travel in the JSON body. The confirmation is sent as given and is not
        // compared with the new password here.
        JsonObject body = new JsonObject();
        body.addProperty("OldPassword", currentPassword);
        body.addProperty("NewPassword", newPassword);
        body.addProperty("ConfirmPassword", confirmPassword);
        send(POST, "v1/api/account/ChangePassword", null, json(body), true, Void.class, callback);
    }

    // ---- service jobs ----

    void getServiceJobsByStatus(ServiceJob.Status status, ServiceCallback<ServiceResponse<List<ServiceJob>>> callback) {
        // The status is sent as its enum constant's name.
        send(GET, "v1/api/ServiceJobs/GetByStatus", query("status", status.name()), null, true, new TypeToken<List<ServiceJob>>() {}.getType(), callback);
    }

    void getUpcomingServiceJobsForUser(ServiceCallback<ServiceResponse<List<ServiceJob>>> callback) {
        send(GET, "v1/api/ServiceJobs/UpcomingServicesForUser", null, null, true, new TypeToken<List<ServiceJob>>() {}.getType(), callback);
    }

    void getUpcomingServiceJobsForVehicle(ServiceCallback<ServiceResponse<List<ServiceJob>>> callback) {
        send(GET, "v1/api/ServiceJobs/UpcomingServicesForVehicle", new QueryParamsBuilder().pvu(selectedVehicleId()).build(), null, true, new TypeToken<List<ServiceJob>>() {}.getType(), callback);
    }

    void getServiceJob(int serviceJobId, ServiceCallback<ServiceResponse<ServiceJob>> callback) {
        send(GET, "v1/api/ServiceJobs/" + serviceJobId, null, null, true, ServiceJob.class, callback);
    }

    void getQuotes(int serviceJobId, double longitude, double latitude, ServiceCallback<ServiceResponse<List<WorkshopQuote>>> callback) {
        // QueryParamsBuilder.latLong takes latitude first, the reverse of this method's parameter
        // order.
        send(GET, "v1/api/ServiceJobQuotes/" + serviceJobId, new QueryParamsBuilder().latLong(latitude, longitude).build(), null, true, new TypeToken<List<WorkshopQuote>>() {}.getType(), callback);
    }

    void getQuote(int serviceJobId, int workshopId, ServiceCallback<ServiceResponse<QuoteDetails>> callback) {
        send(GET, "v1/api/ServiceJobs/Quote", new QueryParamsBuilder().serviceJobId(serviceJobId).workshopId(workshopId).build(), null, true, QuoteDetails.class, callback);
    }

    void bookServiceJob(int serviceJobId, int workshopId, String bookedDate, String notes, ServiceCallback<ServiceResponse<Void>> callback) {
        JsonObject body = new JsonObject();
        // bookedDate is passed through as text, in whatever format the caller supplies.
        body.addProperty("Id", serviceJobId);
        body.addProperty("WorkshopId", workshopId);
        body.addProperty("BookedDate", bookedDate);
        body.addProperty("Notes", notes);
        send(POST, "v1/api/ServiceJobs/Book", null, json(body), true, Void.class, callback);
    }

    void finishServiceJob(int serviceJobId, ServiceCallback<ServiceResponse<Void>> callback) {
        // The id is a query parameter. The path's trailing slash leaves an empty last segment, so
        // the URL keeps that slash.
        send(POST, "v1/api/ServiceJobs/FinishService/", query("id", String.valueOf(serviceJobId)), null, true, Void.class, callback);
    }

    void cancelServiceJobBooking(int serviceJobId, ServiceCallback<ServiceResponse<Void>> callback) {
        send(POST, "v1/api/ServiceJobs/CancelBooking", query("id", String.valueOf(serviceJobId)), null, true, Void.class, callback);
    }

    void cancelUpcomingServiceJob(int serviceJobId, ServiceCallback<ServiceResponse<Void>> callback) {
        send(POST, "v1/api/ServiceJobs/CancelUpcomingService", query("id", String.valueOf(serviceJobId)), null, true, Void.class, callback);
    }

    void updateServiceJobActuals(int serviceJobId, String actualDate, Integer mileage, Float cost, ServiceCallback<ServiceResponse<Void>> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("Id", serviceJobId);
        body.addProperty("Price", cost);
        body.addProperty("ActualOdometer", mileage);
        body.addProperty("ActualDate", actualDate);
        send(POST, "v1/api/ServiceJobs/UpdateActuals", null, json(body), true, Void.class, callback);
    }

    void updateServiceJobRating(int serviceJobId, float rating, ServiceCallback<ServiceResponse<Void>> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("Rating", rating);
        // The rating goes in the body and the job id in the query.
        send(POST, "v1/api/ServiceJobs/Rate", query("id", String.valueOf(serviceJobId)), json(body), true, Void.class, callback);
    }

    // ---- trips ----

    void getTrips(DateTime from, DateTime to, boolean withEvents, boolean includeGeoposition, boolean includeEntityDetails, ServiceCallback<ServiceResponse<EntityList<Trip>>> callback) {
        // Paged trip list for the selected vehicle. setRoute receives withEvents, and the two
        // extra flags are added to the built map.
        Map<String, String> params = new QueryParamsBuilder().addPagingParameters().dateRange(from, to).pvu(selectedVehicleId()).setRoute(withEvents).build();
        params.put("includeGeoposition", String.valueOf(includeGeoposition));
        params.put("includeEntityDetails", String.valueOf(includeEntityDetails));
        send(GET, "v1/api/Trips", params, null, true, new TypeToken<EntityList<Trip>>() {}.getType(), callback);
    }

    void getLightTrips(DateTime from, DateTime to, String vehicleId, boolean includeEntities, boolean includeNullValues, ServiceCallback<ServiceResponse<EntityList<Trip>>> callback) {
        // Uses the same parameters as getPlainLightTrips, so both send identical queries. The
        // vehicle comes from the argument, not from the stored selection.
        send(GET, "v1/api/Trips", lightTripParams(from, to, vehicleId, includeEntities, includeNullValues), null, true, new TypeToken<EntityList<Trip>>() {}.getType(), callback);
    }

    /**
     * The same trips as getLightTrips, as a Gson JsonObject.
     */
    void getPlainLightTrips(DateTime from, DateTime to, String vehicleId, boolean includeEntities, boolean includeNullValues, ServiceCallback<ServiceResponse<Object>> callback) {
        // JsonElement as the type makes read skip Gson binding and return the parsed tree.
        send(GET, "v1/api/Trips", lightTripParams(from, to, vehicleId, includeEntities, includeNullValues), null, true, JsonElement.class, callback);
    }

    private Map<String, String> lightTripParams(DateTime from, DateTime to, String vehicleId, boolean includeEntities, boolean includeNullValues) {
        // Unlike getTrips, this sends no route flag and no geoposition or entity-details flags.
        Map<String, String> params = new QueryParamsBuilder().addPagingParameters().dateRange(from, to).pvu(vehicleId).build();
        params.put("includeEntities", String.valueOf(includeEntities));
        params.put("includeNullValues", String.valueOf(includeNullValues));
        return params;
    }

    void getSentTrip(String orderReference, int sessionId, ServiceCallback<ServiceResponse<String>> callback) {
        // Read as a String. A JSON string or number is unwrapped, and any other JSON is returned
        // as its raw text.
        send(GET, "v1/api/Trips/Sent", query("orderReference", orderReference, "sessionId", String.valueOf(sessionId)), null, true, String.class, callback);
    }

    void setIsBusinessTrip(Integer startOdometer, Boolean isBusinessTrip, ServiceCallback<ServiceResponse<Void>> callback) {
        // String.valueOf turns a null startOdometer or isBusinessTrip into the text null, which is
        // still sent; query drops only a null vehicle id.
        send(PUT, "v1/api/Trips/BusinessTrip", query("pvu", selectedVehicleId(), "startOdometer", String.valueOf(startOdometer), "isBusinessTrip", String.valueOf(isBusinessTrip)), null, true, Void.class, callback);
    }

    /**
     * data is the JSON batch the trip recorder built; the result is the server's BatchResult as a
     * Gson JsonObject.
     */
    void sendBatchWithTripData(String data, ServiceCallback<ServiceResponse<Object>> callback) {
        // The batch text is sent as the body exactly as given, without passing through Gson.
        send(POST, "v1/api/MProfiler/Batch", null, RequestBody.create(JSON, data), true, JsonElement.class, callback);
    }

    void getConfig(String configName, ServiceCallback<ServiceResponse<String>> callback) {
        // configName is appended as path segments, and the answer is unwrapped the same way as any
        // String result in read.
        send(GET, "v1/api/Configuration/" + configName, null, null, true, String.class, callback);
    }

    // ---- sharing ----

    void getVehicleUsers(int policyVehicleUnitId, ServiceCallback<ServiceResponse<List<VehicleUser>>> callback) {
        send(GET, "v1/api/Shares/" + policyVehicleUnitId + "/Users", null, null, true, new TypeToken<List<VehicleUser>>() {}.getType(), callback);
    }

    void getAcceptedSharesForCurrentUser(ServiceCallback<ServiceResponse<ODataResponse<AcceptedShare>>> callback) {
        send(GET, "v1/odata/AcceptedShares", null, null, true, new TypeToken<ODataResponse<AcceptedShare>>() {}.getType(), callback);
    }

    void getActiveAcceptedShares(ServiceCallback<ServiceResponse<List<AcceptedShare>>> callback) {
        send(GET, "v1/api/Shares/Accepted/Active", null, null, true, new TypeToken<List<AcceptedShare>>() {}.getType(), callback);
    }

    void requestSharingCode(String emailAddress, DateTime validTo, ServiceCallback<ServiceResponse<SharingCode>> callback) {
        JsonObject body = new JsonObject();
        // The selected id is a String, so it goes into the body as a JSON string. validTo is
        // written with DateTime.toString, and a null validTo would throw before anything is sent.
        body.addProperty("PolicyVehicleUnitId", selectedVehicleId());
        body.addProperty("Email", emailAddress);
        body.addProperty("ValidTo", validTo.toString());
        send(POST, "v1/api/Shares/Code", null, json(body), true, SharingCode.class, callback);
    }

    void linkWithShare(int shareId, String shareKey, ServiceCallback<ServiceResponse<Void>> callback) {
        // The share key goes in the query and is left out when it is null.
        send(POST, "v1/api/Shares/" + shareId + "/Link", query("key", shareKey), null, true, Void.class, callback);
    }

    void revokeUserAccessToVehicle(int policyVehicleUnitId, String eMail, ServiceCallback<ServiceResponse<Void>> callback) {
        // DELETE with the email in the query and no body.
        send(DELETE, "v1/api/Shares/" + policyVehicleUnitId + "/Users", query("email", eMail), null, true, Void.class, callback);
    }

    // ---- gamification ----

    void getBadges(boolean withBadgeRules, ServiceCallback<ServiceResponse<List<Badge>>> callback) {
        // The flag is sent as the text true or false; getAllBadges uses the same query with a
        // different path and result type.
        send(GET, "v1/api/Gamification/Badges", query("withBadgeRules", String.valueOf(withBadgeRules)), null, true, new TypeToken<List<Badge>>() {}.getType(), callback);
    }

    void getAllBadges(boolean withBadgeRules, ServiceCallback<ServiceResponse<List<Rule>>> callback) {
        send(GET, "v1/api/Gamification/Badges/All", query("withBadgeRules", String.valueOf(withBadgeRules)), null, true, new TypeToken<List<Rule>>() {}.getType(), callback);
    }

    void getCurrencyAmount(int policyVehicleUnitId, ServiceCallback<ServiceResponse<String>> callback) {
        send(GET, "v1/api/Gamification/" + policyVehicleUnitId + "/Currency", null, null, true, String.class, callback);
    }

    void getSubscriptionChallenges(int policyVehicleUnitId, ServiceCallback<ServiceResponse<List<Challenge>>> callback) {
        send(GET, "v1/api/Gamification/" + policyVehicleUnitId + "/Challenges", null, null, true, new TypeToken<List<Challenge>>() {}.getType(), callback);
    }

    void getExperience(int policyVehicleUnitId, ServiceCallback<ServiceResponse<Experience>> callback) {
        send(GET, "v1/api/Gamification/" + policyVehicleUnitId + "/Experience", null, null, true, Experience.class, callback);
    }

    void removeSubscriptionForUser(int userId, ServiceCallback<ServiceResponse<Void>> callback) {
        send(DELETE, "v1/api/Gamification/Subscriptions/" + userId, null, null, true, Void.class, callback);
    }

    void approveParticipation(int challengeId, int policyVehicleUnitId, ServiceCallback<ServiceResponse<Void>> callback) {
        // POST without a body gets the empty JSON body from send; cancelParticipation below uses
        // the same path with DELETE.
        send(POST, "v1/api/Gamification/" + policyVehicleUnitId + "/Challenges/" + challengeId + "/Participation", null, null, true, Void.class, callback);
    }

    void cancelParticipation(int challengeId, int policyVehicleUnitId, ServiceCallback<ServiceResponse<Void>> callback) {
        send(DELETE, "v1/api/Gamification/" + policyVehicleUnitId + "/Challenges/" + challengeId + "/Participation", null, null, true, Void.class, callback);
    }

    // ---- beacons and user activities (results as Gson trees for CCFrameworkService) ----

    void getBeacons(ServiceCallback<ServiceResponse<Object>> callback) {
        send(GET, "v1/api/Beacons", null, null, true, JsonElement.class, callback);
    }

    /**
     * beacon is the beacon's JSON as the iBeacons framework serialized it.
     */
    void saveBeacon(String uuid, int major, int minor, String beacon, ServiceCallback<ServiceResponse<Void>> callback) {
        // The beacon's identity goes in the query. A null beacon JSON is sent as an empty object.
        send(POST, "v1/api/Beacons", beaconQuery(uuid, major, minor), RequestBody.create(JSON, beacon == null ? "{}" : beacon), true, Void.class, callback);
    }

    void removeBeacon(String uuid, int major, int minor, ServiceCallback<ServiceResponse<Void>> callback) {
        send(DELETE, "v1/api/Beacons", beaconQuery(uuid, major, minor), null, true, Void.class, callback);
    }

    void getRecordingBeacon(int policyVehicleUnitId, ServiceCallback<ServiceResponse<Object>> callback) {
        send(GET, "v1/api/Beacons/Recording/" + policyVehicleUnitId, null, null, true, JsonElement.class, callback);
    }

    void removeRecordingBeacon(int policyVehicleUnitId, String uuid, int major, int minor, ServiceCallback<ServiceResponse<Void>> callback) {
        send(DELETE, "v1/api/Beacons/Recording/" + policyVehicleUnitId, beaconQuery(uuid, major, minor), null, true, Void.class, callback);
    }

    void setRecordingBeacon(int policyVehicleUnitId, String uuid, int major, int minor, ServiceCallback<ServiceResponse<Void>> callback) {
        send(PUT, "v1/api/Beacons/Recording/" + policyVehicleUnitId, beaconQuery(uuid, major, minor), null, true, Void.class, callback);
    }

    void updateBeaconBatteryStatus(String uuid, int major, int minor, String updateTime, String batteryState, ServiceCallback<ServiceResponse<Void>> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("UpdateTime", updateTime);
        body.addProperty("BatteryState", batteryState);
        send(PUT, "v1/api/Beacons/BatteryStatus", beaconQuery(uuid, major, minor), json(body), true, Void.class, callback);
    }

    /**
     * uuid is left out when it is null. major and minor are always present because String.valueOf
     * never returns null.
     */
    private Map<String, String> beaconQuery(String uuid, int major, int minor) {
        return query("uuid", uuid, "major", String.valueOf(major), "minor", String.valueOf(minor));
    }

    void getUserActivities(ServiceCallback<ServiceResponse<Object>> callback) {
        send(GET, "v1/api/UserActivities", null, null, true, JsonElement.class, callback);
    }

    /**
     * activity is the activity's JSON as the iBeacons framework serialized it; so for the two
     * below.
     */
    void addUserActivity(String activity, ServiceCallback<ServiceResponse<Void>> callback) {
        // Raw JSON text is sent as given. Unlike saveBeacon there is no fallback here, so activity
        // must not be null.
        send(POST, "v1/api/UserActivities", null, RequestBody.create(JSON, activity), true, Void.class, callback);
    }

    void removeUserActivity(String activity, ServiceCallback<ServiceResponse<Void>> callback) {
        send(POST, "v1/api/UserActivities/Remove", null, RequestBody.create(JSON, activity), true, Void.class, callback);
    }

    void renameUserActivity(String activity, ServiceCallback<ServiceResponse<Void>> callback) {
        send(PUT, "v1/api/UserActivities", null, RequestBody.create(JSON, activity), true, Void.class, callback);
    }

    // ---- places and rules ----

    void createUserPlace(UserPlace userPlace, ServiceCallback<ServiceResponse<Object>> callback) {
        // Sent as a UserPlace and read back as one, though the callback is typed as Object.
        send(POST, "v1/api/UserPlaces", null, json(userPlace), true, UserPlace.class, callback);
    }

    /**
     * The result is a List of UserPlace.
     */
    void getUserPlaces(ServiceCallback<? extends ServiceResponse<?>> callback) {
        send(GET, "v1/api/UserPlaces", null, null, true, new TypeToken<List<UserPlace>>() {}.getType(), callback);
    }

    void getUserPlace(long placeId, ServiceCallback<? extends ServiceResponse<?>> callback) {
        // As with getUserPlaces, the loose callback type means the caller casts the result, here
        // to UserPlace.
        send(GET, "v1/api/UserPlaces/" + placeId, null, null, true, UserPlace.class, callback);
    }

    void updateUserPlace(UserPlace userPlace, long placeId, ServiceCallback<ServiceResponse<Object>> callback) {
        send(PUT, "v1/api/UserPlaces/" + placeId, null, json(userPlace), true, UserPlace.class, callback);
    }

    void deleteUserPlace(long placeId, ServiceCallback<ServiceResponse<Void>> callback) {
        send(DELETE, "v1/api/UserPlaces/" + placeId, null, null, true, Void.class, callback);
    }

    void createPlaceRule(PlaceRule placeRule, ServiceCallback<ServiceResponse<Object>> callback) {
        send(POST, "v1/api/PlaceRules", null, json(placeRule), true, PlaceRule.class, callback);
    }

    /**
     * The result is a List of PlaceRule; a null placeId or unitId is left out of the filter.
     */
    void getPlaceRules(Long placeId, Long unitId, ServiceCallback<? extends ServiceResponse<?>> callback) {
        // A LinkedHashMap keeps placeId ahead of pvu in the URL.
        Map<String, String> params = new LinkedHashMap<>();
        if (placeId != null)
            params.put("placeId", String.valueOf(placeId));
        if (unitId != null)
            params.put("pvu", String.valueOf(unitId));
        send(GET, "v1/api/PlaceRules", params, null, true, new TypeToken<List<PlaceRule>>() {}.getType(), callback);
    }

    void getPlaceRule(long ruleId, ServiceCallback<? extends ServiceResponse<?>> callback) {
        send(GET, "v1/api/PlaceRules/" + ruleId, null, null, true, PlaceRule.class, callback);
    }

    void updatePlaceRule(PlaceRule placeRule, long ruleId, ServiceCallback<ServiceResponse<Object>> callback) {
        send(PUT, "v1/api/PlaceRules/" + ruleId, null, json(placeRule), true, PlaceRule.class, callback);
    }

    void deletePlaceRule(long ruleId, ServiceCallback<ServiceResponse<Void>> callback) {
        send(DELETE, "v1/api/PlaceRules/" + ruleId, null, null, true, Void.class, callback);
    }

    void getRuleActivations(long ruleId, ServiceCallback<ServiceResponse<List<RuleActivation>>> callback) {
        send(GET, "v1/api/PlaceRules/" + ruleId + "/Activations", null, null, true, new TypeToken<List<RuleActivation>>() {}.getType(), callback);
    }

    void activatePlaceRule(long ruleId, String deviceId, ServiceCallback<ServiceResponse<RuleActivation>> callback) {
        // The device id is a query parameter and is left out when it is null.
        send(POST, "v1/api/PlaceRules/" + ruleId + "/Activations", query("deviceId", deviceId), null, true, RuleActivation.class, callback);
    }

    // ---- agreements, avatar, feedback, BankID ----

    void getAgreements(long policyVehicleUnitId, String policyId, ServiceCallback<ServiceResponse<Agreements>> callback) {
        // pvu is always sent, and policyId is left out when it is null.
        send(GET, "v1/api/Agreements", query("pvu", String.valueOf(policyVehicleUnitId), "policyId", policyId), null, true, Agreements.class, callback);
    }

    void checkAvatar(ServiceCallback<ServiceResponse<Boolean>> callback) {
        // Gson reads a bare true or false body. An empty body gives NO_DATA instead of a false
        // result.
        send(GET, "v1/api/Avatar/Exists", null, null, true, Boolean.class, callback);
    }

    void uploadAvatar(File file, ServiceCallback<ServiceResponse<Void>> callback) {
        // A multipart form with one part named file, declared as any image type. OkHttp reads the
        // file from disk when the request is written.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/*"), file))
                .build();
        send(POST, "v1/api/Avatar", null, body, true, Void.class, callback);
    }

    /**
     * The image bytes as they came, held in memory.
     */
    void getAvatar(ServiceCallback<ServiceResponse<ResponseBody>> callback) {
        // ResponseBody as the type selects read's first branch. That branch copies the bytes and
        // content type into a new body before the response is closed.
        send(GET, "v1/api/Avatar", null, null, true, ResponseBody.class, callback);
    }

    void deleteAvatar(ServiceCallback<ServiceResponse<Void>> callback) {
        send(DELETE, "v1/api/Avatar", null, null, true, Void.class, callback);
    }

    void sendUserFeedback(UserFeedback userFeedback, ServiceCallback<ServiceResponse<Object>> callback) {
        send(POST, "v1/api/UserFeedback", null, json(userFeedback), true, JsonElement.class, callback);
    }

    void createBankIdOrder(String personalNumber, ServiceCallback<ServiceResponse<BankIdOrder>> callback) {
        // Sent without a token, with an empty JSON object as the body and personalNumber in the
        // query.
        send(POST, "v1/api/BankId/Orders", query("personalNumber", personalNumber), RequestBody.create(JSON, "{}"), false, BankIdOrder.class, callback);
    }

    void checkBankIdOrder(String orderReference, ServiceCallback<ServiceResponse<BankIdOrder>> callback) {
        // Status checks and cancellation of an order also go out without a token.
        send(GET, "v1/api/BankId/Orders/" + orderReference, null, null, false, BankIdOrder.class, callback);
    }

    void cancelBankIdOrder(String orderReference, ServiceCallback<ServiceResponse<BankIdOrder>> callback) {
        send(DELETE, "v1/api/BankId/Orders/" + orderReference, null, null, false, BankIdOrder.class, callback);
    }

    // ---- Restrata and fuel ----

    void getRestrataLeasingServices(String policyVehicleUnitId, ServiceCallback<ServiceResponse<List<RestrataLeasingService>>> callback) {
        // The unit id is a String here and is placed in the path as given.
        send(GET, "v1/api/Restrata/" + policyVehicleUnitId + "/LeasingServices", null, null, true, new TypeToken<List<RestrataLeasingService>>() {}.getType(), callback);
    }

    void getRestrataUpcomingService(String policyVehicleUnitId, ServiceCallback<ServiceResponse<RestrataLeasingService>> callback) {
        send(GET, "v1/api/Restrata/" + policyVehicleUnitId + "/LeasingServices/Upcoming", null, null, true, RestrataLeasingService.class, callback);
    }

    void getRestrataFinance(String policyVehicleUnitId, ServiceCallback<ServiceResponse<RestrataFinance>> callback) {
        send(GET, "v1/api/Restrata/" + policyVehicleUnitId + "/Finance", null, null, true, RestrataFinance.class, callback);
    }

    void getFuelConfiguration(long policyVehicleUnitId, ServiceCallback<ServiceResponse<FuelConfig>> callback) {
        send(GET, "v1/api/Fuel/" + policyVehicleUnitId + "/Configuration", null, null, true, FuelConfig.class, callback);
    }

    void createFuelConfiguration(long policyVehicleUnitId, float capacity, int fuelTypeId, ServiceCallback<ServiceResponse<FuelConfig>> callback) {
        // The body is built from the three arguments, and the unit id also appears in the path.
        FuelConfig config = new FuelConfig();
        config.policyVehicleUnitId = policyVehicleUnitId;
        config.capacity = capacity;
        config.fuelTypeId = fuelTypeId;
        send(POST, "v1/api/Fuel/" + policyVehicleUnitId + "/Configuration", null, json(config), true, FuelConfig.class, callback);
    }

    void getFuelEntries(long policyVehicleUnitId, DateTime start, DateTime end, ServiceCallback<ServiceResponse<List<FuelEntry>>> callback) {
        // Only start and end are query parameters; the unit is in the path.
        send(GET, "v1/api/Fuel/" + policyVehicleUnitId + "/Entries", new QueryParamsBuilder().startDate(start).endDate(end).build(), null, true, new TypeToken<List<FuelEntry>>() {}.getType(), callback);
    }

    void addFuelEntry(long policyVehicleUnitId, FuelConfig.Unit unit, int odometer, float amount, int fuelTypeId, String location, String note, boolean isFullTank, DateTime fillDate, ServiceCallback<ServiceResponse<FuelEntry>> callback) {
        // The entry is assembled from the arguments and serialized with the shared Gson. The unit
        // id is sent both in the body and in the path.
        FuelEntry entry = new FuelEntry();
        entry.policyVehicleUnitId = policyVehicleUnitId;
        entry.unit = unit;
        entry.odometer = odometer;
        entry.amount = amount;
        entry.fuelTypeId = fuelTypeId;
        entry.location = location;
        entry.note = note;
        entry.isFullTank = isFullTank;
        entry.fillDate = fillDate;
        send(POST, "v1/api/Fuel/" + policyVehicleUnitId + "/Entries", null, json(entry), true, FuelEntry.class, callback);
    }

    void updateFuelEntry(FuelEntry fuelEntry, ServiceCallback<ServiceResponse<FuelEntry>> callback) {
        // The entry's own id selects the path, and the whole entry is the body.
        send(PUT, "v1/api/Fuel/Entries/" + fuelEntry.id, null, json(fuelEntry), true, FuelEntry.class, callback);
    }

    void deleteFuelEntry(long entryId, ServiceCallback<ServiceResponse<FuelEntry>> callback) {
        // The DELETE answer is read as a FuelEntry. An empty answer gives NO_DATA.
        send(DELETE, "v1/api/Fuel/Entries/" + entryId, null, null, true, FuelEntry.class, callback);
    }

    void getFuelSummaries(long policyVehicleUnitId, DateTime startDate, DateTime endDate, ServiceCallback<ServiceResponse<List<FuelSummary>>> callback) {
        send(GET, "v1/api/Fuel/" + policyVehicleUnitId + "/Summaries", new QueryParamsBuilder().startDate(startDate).endDate(endDate).build(), null, true, new TypeToken<List<FuelSummary>>() {}.getType(), callback);
    }

    // ---- image recognition ----

    void getUserAccount(ServiceCallback<ServiceResponse<Account>> callback) {
        send(GET, "v1/api/ImageRecognition/Account", null, null, true, Account.class, callback);
    }

    void getSentSessions(ServiceCallback<ServiceResponse<SentSessionsResult>> callback) {
        send(GET, "v1/api/ImageRecognition/Sessions", null, null, true, SentSessionsResult.class, callback);
    }

    void createImageRecognitionSession(HashMap<String, Integer> body, ServiceCallback<ServiceResponse<Session>> callback) {
        // The map is serialized as a flat JSON object of names to integers.
        send(POST, "v1/api/ImageRecognition/Sessions", null, json(body), true, Session.class, callback);
    }

    void startProcessingSessionImagesOnServer(String orderReference, ServiceCallback<ServiceResponse<Void>> callback) {
        send(POST, "v1/api/ImageRecognition/Sessions/" + orderReference + "/Process", null, null, true, Void.class, callback);
    }

    /**
     * headers go on the request as they are (null values are left out).
     */
    void sendImageRecognitionPicture(String orderReference, MultipartBody.Part part, HashMap<String, String> headers, ServiceCallback<ServiceResponse<Void>> callback) {
        // Wraps the caller's part in a multipart form and uses the send overload that takes extra
        // headers. Those headers are applied after the standard ones, so one with the same name
        // replaces the standard value.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addPart(part).build();
        send(POST, "v1/api/ImageRecognition/Sessions/" + orderReference + "/Images", null, body, headers, true, Void.class, callback);
    }

    // ---- assistance ----

    void requestAssistance(String firstName, String lastName, String phone, String licensePlate, ServiceCallback<ServiceResponse<AssistanceSession>> callback) {
        // Property names are written in lower case, and licensePlate goes out as registration.
        JsonObject body = new JsonObject();
        body.addProperty("firstname", firstName);
        body.addProperty("lastname", lastName);
        body.addProperty("phone", phone);
        body.addProperty("registration", licensePlate);
        send(POST, "v1/api/Assistance", null, json(body), true, AssistanceSession.class, callback);
    }

    void getAssistance(String assistanceId, ServiceCallback<ServiceResponse<AssistanceSession>> callback) {
        send(GET, "v1/api/Assistance/" + assistanceId, null, null, true, AssistanceSession.class, callback);
    }

    void completeAssistance(String assistanceId, ServiceCallback<ServiceResponse<CompleteAssistanceResult>> callback) {
        // POST without a body, so send supplies the empty JSON body.
        send(POST, "v1/api/Assistance/" + assistanceId + "/Complete", null, null, true, CompleteAssistanceResult.class, callback);
    }

    // ---- plumbing ----

    private String selectedVehicleId() {
        // Read on every call, so a changed selection applies to the next request. A null id is
        // skipped when send builds the query.
        return PreferencesHelper.getInstance().getSelectedVehicleId();
    }

    private RequestBody json(Object body) {
        // Uses the shared Gson, so the DateTime and Date adapters apply to request bodies too.
        return RequestBody.create(JSON, mGson.toJson(body));
    }

    /**
     * Name-value pairs in order; null values are left out.
     */
    private static Map<String, String> query(String... namesAndValues) {
        // Pairs are read two at a time, and a trailing name without a value is ignored: (a, 1, b)
        // gives {a=1}. A repeated name keeps its last value. The map is mutable, so callers add
        // further entries to it.
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2)
            if (namesAndValues[i + 1] != null)
                params.put(namesAndValues[i], namesAndValues[i + 1]);
        return params;
    }

    private void send(String method, String path, Map<String, String> params, RequestBody body, boolean auth, Type type, ServiceCallback<? extends ServiceResponse<?>> callback) {
        send(method, path, params, body, null, auth, type, callback);
    }

    private void send(String method, String path, Map<String, String> params, RequestBody body, Map<String, String> headers, boolean auth,
                      final Type type, final ServiceCallback<? extends ServiceResponse<?>> callback) {
        // The token is read once per request, so a sign-out before the call is queued already
        // applies to it.
        String token = getAuthToken();
        // An authenticated call never goes out without a token. The error is delivered like any
        // other result, on the main thread.
        if (auth && TextUtils.isEmpty(token)) {
            deliver(callback, new ServiceResponse<>(null, false, ServiceError.MISSING_CREDENTIALS_ERROR, null));
            return;
        }
        // HttpUrl.get throws IllegalArgumentException on the caller's thread if the configured
        // base URL is malformed. The relative path is then appended segment by segment.
        HttpUrl.Builder url = HttpUrl.get(mConfiguration.getBaseUrl()).newBuilder().addPathSegments(path);
        // Entries with null values are skipped, so callers can put optional values without
        // checking them first.
        if (params != null)
            for (Map.Entry<String, String> param : params.entrySet())
                if (param.getValue() != null)
                    url.addQueryParameter(param.getKey(), param.getValue());
        // Headers sent on every request: the language from the default Locale, plus the app id and
        // version. An unset id or version is sent as the text null.
        Request.Builder request = new Request.Builder().url(url.build())
                .header("Accept", "application/json")
                .header("X-UI-Language", Locale.getDefault().getLanguage())
                .header("X-Client", String.valueOf(mConfiguration.getAppId()))
                .header("X-Client-Version", String.valueOf(mConfiguration.getVersionName()));
        // The stored value already carries its Bearer prefix.
        if (auth)
            request.header("Authorization", token);
        if (headers != null)
            for (Map.Entry<String, String> header : headers.entrySet())
                if (header.getValue() != null)
                    request.header(header.getKey(), header.getValue());
        // OkHttp rejects a POST or PUT without a body, so an empty JSON body is supplied. GET and
        // DELETE keep null.
        if (body == null && (POST.equals(method) || PUT.equals(method)))
            body = RequestBody.create(JSON, "");
        request.method(method, body);

        // Asynchronous: send returns at once, the OkHttp callback runs later on a background
        // thread, and deliver then moves the result to the main thread.
        mHttpClient.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Timeouts and network errors arrive here. The log line includes the full URL with
                // its query values.
                Timber.w("%s %s: %s", call.request().method(), call.request().url(), e.getMessage());
                deliver(callback, new ServiceResponse<>(null, false, ServiceError.SERVER_CONNECTION_ERROR, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                ServiceResponse<Object> result;
                // An IOException while reading the body counts as a connection error. The finally
                // block closes the response whichever way read ends.
                try {
                    result = read(response, type);
                } catch (IOException e) {
                    result = new ServiceResponse<>(null, false, ServiceError.SERVER_CONNECTION_ERROR, e.getMessage());
                } finally {
                    response.close();
                }
                deliver(callback, result);
            }
        });
    }

    private ServiceResponse<Object> read(Response response, Type type) throws IOException {
        ResponseBody body = response.body();
        // The raw-bytes branch is taken only for successful answers, and error answers go through
        // the text handling below. The bytes are copied into memory so the returned body still
        // works after the response is closed.
        if (type == ResponseBody.class && response.isSuccessful()) {
            MediaType contentType = body == null ? null : body.contentType();
            byte[] bytes = body == null ? new byte[0] : body.bytes();
            return new ServiceResponse<Object>(ResponseBody.create(contentType, bytes), false, ServiceError.NO_ERROR, null);
        }
        // Every other case reads the body once as text, and a missing body reads as an empty
        // string.
        String text = body == null ? "" : body.string();
        if (!response.isSuccessful()) {
            Timber.w("%s %s: %d %s", response.request().method(), response.request().url(), response.code(), text);
            // The error comes from the status and body, the message from messageOf. A 404 with
            // {"Message":"Not here"} gives NOT_FOUND and the message Not here.
            return new ServiceResponse<>(null, false, errorOf(response.code(), text), messageOf(text));
        }
        // A Void caller gets NO_ERROR for any 2xx status, whatever the content.
        if (type == Void.class)
            return new ServiceResponse<>(null, false, ServiceError.NO_ERROR, null);
        // An empty body or a literal null gives NO_DATA. This is checked before parsing, so Gson
        // never turns such a body into a null success.
        if (text.trim().isEmpty() || "null".equals(text.trim()))
            return new ServiceResponse<>(null, false, ServiceError.NO_DATA, null);
        try {
            Object result;
            // A JSON string or number is unwrapped, so "abc" gives abc and 42 gives 42. An object
            // or array keeps its raw text.
            if (type == String.class) {
                JsonElement element = JsonParser.parseString(text);
                result = element.isJsonPrimitive() ? element.getAsString() : text;
            } else if (type == JsonElement.class) {
                result = JsonParser.parseString(text);
            } else {
                // Every other type is bound by Gson with the date adapters. Joda's
                // IllegalArgumentException for a bad date is caught below, together with the JSON
                // errors.
                result = mGson.fromJson(text, type);
            }
            return new ServiceResponse<>(result, false, ServiceError.NO_ERROR, null);
        } catch (JsonParseException | IllegalArgumentException e) {
            // For a String type, a body that does not parse as JSON, such as a sentence with
            // spaces, is still returned as a successful result with its raw text.
            if (type == String.class)
                return new ServiceResponse<Object>(text, false, ServiceError.NO_ERROR, null);
            Timber.w("Parse error: %s", e.getMessage());
            return new ServiceResponse<>(null, false, ServiceError.PARSE_ERROR, e.getMessage());
        }
    }

    /**
     * The same mapping as the legacy RestClient: an OAuth "invalid_grant" is an authentication
     * error and {"Message":"WrongDevice"} a changed device.
     */
    private static ServiceError errorOf(int code, String text) {
        // Status codes are checked first, so a 401 or 403 is an authentication error whatever its
        // body says. Only other statuses are classified by the body text.
        if (code == 401 || code == 403)
            return ServiceError.AUTHENTICATION_ERROR;
        if (code == 404)
            return ServiceError.NOT_FOUND;
        // Plain substring checks anywhere in the body: a 400 whose text contains invalid_grant
        // becomes AUTHENTICATION_ERROR.
        if (text.contains("invalid_grant"))
            return ServiceError.AUTHENTICATION_ERROR;
        if (text.contains("WrongDevice"))
            return ServiceError.DEVICE_ID_CHANGED;
        // Any other failing status, including a 5xx or a 400 without the markers above, is
        // reported as a connection error.
        return ServiceError.SERVER_CONNECTION_ERROR;
    }

    /**
     * The server's text from an error body: its "Message", "error_description" or "error", a JSON
     * string, or the plain text; null when empty.
     */
    private static String messageOf(String text) {
        if (text == null || text.trim().isEmpty())
            return null;
        try {
            JsonElement element = JsonParser.parseString(text);
            // A bare JSON string or number is the message itself.
            if (element.isJsonPrimitive())
                return element.getAsString();
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                // The first matching key in this order wins, and only primitive values count. A
                // nested object under Message is skipped in favour of the later keys.
                for (String key : new String[]{"Message", "message", "error_description", "error"})
                    if (object.has(key) && object.get(key).isJsonPrimitive())
                        return object.get(key).getAsString();
            }
        } catch (JsonParseException e) {
            // plain text
        }
        // Plain text, arrays and objects without a known key fall back to the whole trimmed body,
        // so {"Code":3} is returned as that text.
        return text.trim();
    }

    /**
     * Raw types let one method deliver to any callback. The result's actual type is not checked
     * against the callback's declared type, so a mismatch would surface as a ClassCastException
     * inside the callback.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliver(final ServiceCallback callback, final ServiceResponse<?> response) {
        // With a null callback the result is simply dropped.
        if (callback == null)
            return;
        // The callback is always posted, even from the main thread. Early errors such as
        // MISSING_CREDENTIALS_ERROR therefore arrive after the calling method has returned, the
        // same as server answers.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(response);
            }
        });
    }
}
