package com.veldevan.portalapiclient;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.veldevan.portalapiclient.interaction.SDHelper;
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
import com.veldevan.portalapiclient.models.PolicyCustomer;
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
import com.veldevan.portalapiclient.models.Trip;
import com.veldevan.portalapiclient.models.UnitLocation;
import com.veldevan.portalapiclient.models.UserFeedback;
import com.veldevan.portalapiclient.models.Vehicle;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;

/**
 * A process-wide facade over RestClientCore. The selected vehicle is persisted through
 * PreferencesHelper and mirrored in a LiveData held per instance.
 */
public class PortalApiClient {

    private static final String LOG_TAG = PortalApiClient.class.getSimpleName();
    private static PortalApiClient sPortalApiClient = null;
    private static Context sAppContext;

    private final String mAppId;
    private RestClientCore mRestClientCore;
    /**
     * Each instance owns its own LiveData, so observers are tied to the instance they subscribed
     * on.
     */
    private MutableLiveData<InsuredVehicle> mSelectedVehicle = new MutableLiveData<>();

    /**
     * The constructor overwrites the shared static context, so the latest init or reconfigure
     * decides what getContext() returns.
     */
    private PortalApiClient(Context context, PortalClientConfiguration configuration) {
        sAppContext = context;
        mRestClientCore = new RestClientCore(context, configuration);
        mAppId = configuration.getAppId();
    }

    public static void init(Context context, PortalClientConfiguration clientConfiguration) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        if (clientConfiguration == null) {
            throw new IllegalArgumentException("PortalClientConfiguration must not be null");
        }

        // A second init call keeps the existing instance and ignores the new configuration. Use
        // reconfigure() to replace it.
        if(sPortalApiClient == null) {
            // Keeps the application context, not the caller's, so the singleton does not hold on
            // to an Activity.
            sPortalApiClient = new PortalApiClient(context.getApplicationContext(), clientConfiguration);
        }
    }

    /**
     * Replaces the PortalApiClient instance with a new one built from the given configuration.
     */
    public static void reconfigure(Context context, PortalClientConfiguration clientConfiguration) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        if (clientConfiguration == null) {
            throw new IllegalArgumentException("PortalClientConfiguration must not be null");
        }

        // Always builds a new instance, with its own RestClientCore and its own selected-vehicle
        // LiveData. Observers attached to the previous instance's LiveData, and callers still
        // holding the old instance, get no further updates from this one.
        sPortalApiClient = new PortalApiClient(context.getApplicationContext(), clientConfiguration);
    }

    /**
     * Throws until init() or reconfigure() has run at least once.
     */
    public static synchronized PortalApiClient getInstance() {
        if (sPortalApiClient == null) {
            throw new IllegalStateException("Must initialize PortalApiClient before using getInstance()");
        }

        return sPortalApiClient;
    }

    //This is package private, because only library UI components should use it.
    static Context getContext() {
        return sAppContext;
    }

    /**
     * This is the string form of the selected vehicle's policy vehicle unit id, as stored by
     * selectInsuredVehicle. It can be null when nothing has been selected.
     */
    public static String getSelectedVehicleId() {
        return PreferencesHelper.getInstance().getSelectedVehicleId();
    }

    public List<InsuredVehicle> getInsuredVehiclesList() {
        return mRestClientCore.getInsuredVehicleList();
    }

    public MutableLiveData<InsuredVehicle> getSelectedInsuredVehicleLive() {
        return mSelectedVehicle;
    }

    /**
     * A null or empty vehicle list gives false.
     */
    public boolean userHasAtLeastOneSmartDriveUnit() {
        if (mRestClientCore.getInsuredVehicleList() != null) {
            for (InsuredVehicle insuredVehicle : mRestClientCore.getInsuredVehicleList()) {
                if (insuredVehicle.isSmartDriveVehicle())
                    return true;
            }
        }

        return false;
    }

    public Contacts getUserContacts() {
        return mRestClientCore.getUserContacts();
    }

    public void setAuthToken(String authToken) {
        mRestClientCore.updateAuthToken(authToken);
    }

    public String getAuthToken() {
        String token = mRestClientCore.getAuthToken();

        // This returns only JWT token without "Bearer". If you need token WITH "Bearer", you need to use mRestClientCore.getAuthToken() instead.
        String jwtToken = token;
        // Strips the first seven characters, the length of "Bearer " with its trailing space,
        // without checking that the prefix is actually there. For example, "Bearer abc.def"
        // becomes "abc.def". A null token, or one of seven characters or fewer, is returned
        // unchanged.
        if (token != null && token.length() > 7) {
            jwtToken = token.substring(7, token.length());
        }

        return jwtToken;
    }

    public void setUsername(String username) {
        mRestClientCore.updateUsername(username);
    }

    public String getUsername() {
        return mRestClientCore.getUsername();
    }

    public void setPassword(String password) {
        mRestClientCore.updatePassword(password);
    }

    public String getPassword() {
        return mRestClientCore.getPassword();
    }

    /**
     * Reads the username stored in preferences, which may differ from getUsername(), read from
     * RestClientCore.
     */
    public String getUserName() {
        return PreferencesHelper.getInstance().getUsername();
    }

    public String getDistanceMeasurement() {
        return PreferencesHelper.getInstance().getDistanceMeasurement();
    }

    public String getFluidMeasurement() {
        return PreferencesHelper.getInstance().getFluidMeasurement();
    }

    public String getFirstName() {
        return PreferencesHelper.getInstance().getFirstName();
    }

    public String getLastName() {
        return PreferencesHelper.getInstance().getLastName();
    }

    public void setInsuredVehicles(List<InsuredVehicle> insuredVehicles) {
        mRestClientCore.setInsuredVehicleList(insuredVehicles);
    }

    /**
     * Returns the cached LiveData value when there is one. Otherwise it scans the insured vehicle
     * list for the first entry whose policy vehicle unit id, as a string, equals the stored
     * selected id. It returns null when the list or id is missing or nothing matches. Once a value
     * is cached, the stored id is not checked again.
     */
    public InsuredVehicle getSelectedVehicle() {
        if (mSelectedVehicle.getValue() == null) {
            String id = getSelectedVehicleId();

            if (getInsuredVehiclesList() != null && id != null) {
                InsuredVehicle selectedVehicle = null;
                for (InsuredVehicle insuredVehicle : getInsuredVehiclesList()) {
                    if (insuredVehicle != null && id.equals(String.valueOf(insuredVehicle.getPolicyVehicleUnitId()))) {
                        selectedVehicle = insuredVehicle;
                        break;
                    }
                }
                //cache the found vehicle in the mSelectedVehicle
                if(selectedVehicle != null){
                    // postValue can be called from any thread, but the value lands on the main
                    // thread later. Until then getValue() stays null, so calls made in between
                    // repeat the scan. This is why the found vehicle is returned directly instead
                    // of read back from the LiveData.
                    mSelectedVehicle.postValue(selectedVehicle);
                    return selectedVehicle;
                }else{
                    return null;
                }
            } else {
                return null;
            }
        }else{
            return mSelectedVehicle.getValue();
        }
    }

    private void setLiveSelectedVehicle(InsuredVehicle selectedVehicle) {
        mSelectedVehicle.setValue(selectedVehicle);
    }

    /**
     * The order is: persist the id, name and unit type first, then update the LiveData, then
     * notify SDHelper. A null vehicle throws NullPointerException on the first line, before
     * anything is stored.
     */
    public void setSelectedVehicle(InsuredVehicle selectedVehicle) {
        selectInsuredVehicle(String.valueOf(selectedVehicle.getPolicyVehicleUnitId()), selectedVehicle.getFriendlyName(), selectedVehicle.getUnitType());
        // Compares by identity, so passing the instance already held does not re-notify observers.
        // An equal but distinct instance still does.
        if(selectedVehicle != mSelectedVehicle.getValue()) {
            // LiveData.setValue must run on the main thread. A call that changes the vehicle from
            // a background thread throws.
            setLiveSelectedVehicle(selectedVehicle);
        }
        if (selectedVehicle.isSmartDriveVehicle()) {
            new SDHelper(PortalApiClient.getContext()).smartDriveVehicleSelected(selectedVehicle);
        }
    }

    /**
     * Creates persistent link between user station name and insured vehicle iws id.
     *
     * @param iws_id Vehicle identifier
     * @param station User vehicle name
     * @param unitType Unit type of the vehicle
     */
    public void selectInsuredVehicle(String iws_id, String station, String unitType) {
        PreferencesHelper.getInstance().storeInsuredVehicle(iws_id, station, unitType);
    }

    public boolean isUserLoggedIn() {
        return isUserLoggedIn(true);
    }

    public boolean isUserLoggedIn(boolean checkTokenExpired){
        return mRestClientCore.isLoggedIn(checkTokenExpired);
    }

    /**
     * The null is posted, not set, so getSelectedVehicle() called right after logout can still
     * return the old vehicle until the post is delivered.
     */
    public void logout() {
        mSelectedVehicle.postValue(null);
        PreferencesHelper.getInstance().clearLoginData();
    }

    public void standardAuth(String username, String password, ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        mRestClientCore.standardAuth(username, password, callback);
    }

    public void imageRecognitionAuth(String username, String password, ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        mRestClientCore.imageRecognitionAuth(username, password, callback);
    }

    /**
     * Registers the given user with the server.
     *
     * @param username User's e-mail address from the registration form.
     * @param password User's password from the registration form.
     * @param callback User defined callback upon registration.
     */
    public void register(String username, String password, final ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        User user = new User(username, password);
        // The device id is derived from the app id given in the configuration, and the same
        // derivation is used for push registration and place rule activation.
        user.DeviceId = Utils.getDeviceId(mAppId);

        // The 'Z' is a literal, so the formatter is set to GMT to make the suffix true. The
        // acceptance time is taken as the moment of this call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String termsAccepted = sdf.format(new Date());

        user.TermsAndConditionsAcceptance = termsAccepted;
        Contacts contacts = new Contacts();
        contacts.email = " ";
        contacts.phone = " ";
        user.ContactPerson = contacts;

        mRestClientCore.register(user, callback);
    }

    /**
     * Registers the given user automatically with the server.
     *
     * @param serialNumber of the unit.
     * @param callback User defined callback upon auto registration.
     */
    public void autoRegister(String serialNumber, final ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        RegistrationUser user = new RegistrationUser();
        user.DeviceId = Utils.getDeviceId(mAppId);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The two timestamps come from separate Date objects, so they can differ if the clock
        // ticks over between the calls.
        user.TermsAndConditionsAcceptedOn = sdf.format(new Date());
        user.SpamAcceptedOn = sdf.format(new Date());

        mRestClientCore.autoRegister(user, serialNumber, callback);
    }

    public void getRegistrationInvite(String invitationCode, ServiceCallback<ServiceResponse<RegistrationInvite>> callback) {
        mRestClientCore.getRegistrationInvite(invitationCode, new ServiceCallback<ServiceResponse<RegistrationInvite>>() {
            @Override
            public void onResult(ServiceResponse<RegistrationInvite> reg) {
                // On success, the contact's first name and name are stored as the user's first and
                // last name before the caller's callback runs. The callback is called whether or
                // not the request succeeded.
                if (reg.isSuccessful()) {
                    PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
                    Contacts contactPerson = reg.getResult().getContactPerson();
                    if (contactPerson != null) {
                        preferencesHelper.storeFirstName(contactPerson.firstName);
                        preferencesHelper.storeLastName(contactPerson.name);
                    }
                }
                callback.onResult(reg);
            }
        });
    }

    public void getRegistrationInvite(String fleetName, String invitationCode, ServiceCallback<ServiceResponse<RegistrationInvite>> callback) {
        mRestClientCore.getRegistrationInvite(fleetName, invitationCode, new ServiceCallback<ServiceResponse<RegistrationInvite>>() {
            @Override
            public void onResult(ServiceResponse<RegistrationInvite> reg) {
                // Same handling as the single-argument overload: store the names on success, then
                // always forward the result.
                if (reg.isSuccessful()) {
                    PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
                    Contacts contactPerson = reg.getResult().getContactPerson();
                    if (contactPerson != null) {
                        preferencesHelper.storeFirstName(contactPerson.firstName);
                        preferencesHelper.storeLastName(contactPerson.name);
                    }
                }
                callback.onResult(reg);
            }
        });
    }

    public void registerWithInvitation(String username, String password, final ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        RegisterWithInvitationBody body = new RegisterWithInvitationBody();
        body.UserName = username;
        body.Secret = password;
        // Both acceptance timestamps are stamped with the current time in UTC. The password is
        // sent in the Secret field.
        body.TermsAndConditionsAcceptedOn = sdf.format(new Date());
        body.SpamAcceptedOn = sdf.format(new Date());
        mRestClientCore.registerWithInvitation(body, callback);
    }

    public void heritageRegistration(RegistrationBody registrationBody, final ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        mRestClientCore.heritageRegistration(registrationBody, callback);
    }

    public void getTrialStatus(boolean isEmailSent, ServiceCallback<? extends ServiceResponse<?>> callback) {
        mRestClientCore.getTrialStatus(PortalApiClient.getSelectedVehicleId(), isEmailSent, callback);
    }

    /**
     * Updates user contact information on the server side.
     *
     * @param firstName Contact first name.
     * @param fullName Contact name.
     * @param email Contact e-mail.
     * @param phone Contact phone number.
     * @param address Contact street address.
     * @param callback User defined callback for the server request.
     */
    public void updateUserContactInformation(String firstName, String fullName, String email, String phone, String address, ServiceCallback<ServiceResponse<?>> callback) {
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
        UserContactInformation companyContact = new UserContactInformation();
        // An empty or null argument falls back to the stored first name, then to the empty string.
        // The server therefore always gets a non-null Name.
        String name = TextUtils.isEmpty(firstName) ? preferencesHelper.getFirstName() : firstName;
        companyContact.Name = (name == null) ? "" : name;
        // The full name goes into Surname, falling back to the stored last name, then to the empty
        // string. Email, phone and address are sent as given, null included.
        String completeName = TextUtils.isEmpty(fullName) ? preferencesHelper.getLastName() : fullName;
        companyContact.Surname = (completeName == null) ? "" : completeName;
        companyContact.Email = email;
        companyContact.Phone = phone;
        companyContact.Address = address;

        // Long.parseLong throws NumberFormatException when no vehicle id is stored or the id is
        // not numeric, so a vehicle must be selected first.
        mRestClientCore.updateUserContactInformation(Long.parseLong(preferencesHelper.getSelectedVehicleId()), preferencesHelper.getUserId(), companyContact, callback);
    }

    /**
     * Method used to access the end user's id.
     *
     * @return Id of the currently logged in user.
     */
    public int getUserId() {
        return PreferencesHelper.getInstance().getUserId();
    }

    /**
     * Method used to access the end user's account group id.
     *
     * @return Account group id of the currently logged in user.
     */
    public int getUserAccountGroupId() {
        return PreferencesHelper.getInstance().getUserAccountGroupId();
    }

    /**
     * Method used to access the end user's auth token refresh date.
     *
     * @return Stored auth token refresh date.
     */
    public long getTokenRefreshDate() {
        return PreferencesHelper.getInstance().getTokenRefreshDate();
    }

    /**
     * Sends a unit request for the selected vehicle.
     *
     * @param email Contact e-mail.
     * @param zip Address zip code.
     * @param city Address city.
     * @param address Address street.
     * @param notes Text note to be added to the request, usually entered by the user.
     * @param callback User defined callback for the server response processing.
     */
    public void requestUnit(String email, String zip, String city, String address, String notes, ServiceCallback<ServiceResponse<RequestUnitResult>> callback) {
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
        RequestUnitBody bodyData = new RequestUnitBody();
        Contacts contactPerson = new Contacts();
        contactPerson.type = "Person";
        contactPerson.firstName = preferencesHelper.getFirstName();
        String lastName = preferencesHelper.getLastName();
        lastName = (lastName == null) ? "" : lastName;
        contactPerson.name = lastName;
        // The country is always "FR", whatever the address. A null last name is sent as an empty
        // string, while the first name is sent as stored, possibly null.
        contactPerson.country = "FR";
        contactPerson.zipCode = zip;
        contactPerson.city = city;
        contactPerson.address = address;
        contactPerson.email = email;
        bodyData.ContactPerson = contactPerson;
        bodyData.Notes = notes;

        mRestClientCore.requestUnit(Long.parseLong(preferencesHelper.getSelectedVehicleId()), bodyData, callback);
    }

    /**
     * Get Portal delivery address information on the server side.
     *
     * @param callback User defined callback for the server request.
     */
    public void getDeliveryAddress(ServiceCallback<ServiceResponse<ODataResponse<PolicyVehicleUnits>>> callback) {
        mRestClientCore.getDeliveryAddress(callback);
    }

    /**
     * Sends request for a unit return for the selected vehicle.
     *
     * @param contactDetails Contact person details.
     * @param callback       User defined callback for the server response processing.
     */
    public void returnUnit(Contacts contactDetails, ServiceCallback<ServiceResponse<Void>> callback) {
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
        RequestUnitBody bodyData = new RequestUnitBody();
        // A return request always marks the agreement as accepted.
        bodyData.AgreementAccepted = true;
        bodyData.ContactPerson = contactDetails;
        mRestClientCore.returnUnit(Long.parseLong(preferencesHelper.getSelectedVehicleId()), bodyData, callback);
    }

    public void getTrackingUrl(ServiceCallback<ServiceResponse<TenantSetting>> callback) {
        mRestClientCore.getTrackingUrl(callback);
    }

    public void getUser(ServiceCallback<ServiceResponse<InsuredPerson>> callback) {
        mRestClientCore.getUser(callback);
    }

    public void getDashboardStats(String vehicleId, ServiceCallback<ServiceResponse<DashboardStatistics>> callback) {
        // The range runs from midnight six days back to the current moment, both in the default
        // time zone. For example, at Wednesday 15:00 it covers Thursday 00:00 up to now, the seven
        // calendar days the dashboard's date span shows.
        DateTime to = DateTime.now();
        DateTime from = to.minusDays(6).withTimeAtStartOfDay();

        mRestClientCore.getDashboardStats(from, to, vehicleId, callback);
    }

    public void getDashboardStats(ServiceCallback<ServiceResponse<DashboardStatistics>> callback) {
        getDashboardStats(PortalApiClient.getSelectedVehicleId(), callback);
    }

    public void getVehicleDetails(ServiceCallback<ServiceResponse<VehicleDetails>> callback) {
        mRestClientCore.getVehicleDetails(callback);
    }

    public void getOdometer(ServiceCallback<ServiceResponse<Odometer>> callback) {
        mRestClientCore.getOdometer(callback);
    }

    public void getEvents(int numberOfDays, int daysToSkip, ServiceCallback<ServiceResponse<EntityList<Event>>> callback) {
        // The end keeps the current time of day, shifted back by daysToSkip, and the start is
        // midnight numberOfDays before that. For example, numberOfDays = 3 and daysToSkip = 1 at
        // 10:00 give a range from 00:00 four days ago to 10:00 yesterday.
        DateTime to = DateTime.now().minusDays(daysToSkip);
        DateTime from = to.minusDays(numberOfDays).withTimeAtStartOfDay();
        mRestClientCore.getEvents(from, to, callback);
    }

    public void getDrivingSummary(DateRangeSpan span, int numberOfDays, boolean ruleDetails, boolean detailsDetails, ServiceCallback<ServiceResponse<DrivingSummary>> callback) {
        // Only the start is computed here, and the from/to arguments are passed as null.
        DateTime from = DateTime.now().minusDays(numberOfDays);
        mRestClientCore.getDrivingSummary(span, from, null, null, ruleDetails, detailsDetails, callback);
    }

    public void getDrivingSummary(DateTime from, DateTime to, int numberOfDays, boolean ruleDetails, boolean detailsDetails, ServiceCallback<ServiceResponse<DrivingSummary>> callback) {
        // The explicit from/to pair travels alongside a start date derived from numberOfDays, with
        // the span fixed to Custom.
        DateTime startDate = DateTime.now().minusDays(numberOfDays);
        mRestClientCore.getDrivingSummary(DateRangeSpan.Custom, startDate, from, to, ruleDetails, detailsDetails, callback);
    }

    public void getScoreList(ScoreInterval scoreInterval, DateTime from, DateTime to, boolean includeEntities, boolean includeDetails, boolean isCustomDate, ServiceCallback<ServiceResponse<ScoreList<ScoreListItem>>> callback) {
        mRestClientCore.getScoreList(scoreInterval, from, to, includeEntities, includeDetails, isCustomDate, callback);
    }

    public void getScoreList(DateRangeSpan span, ScoreInterval scoreInterval, int numberOfDays, boolean includeEntities, boolean includeDetails, boolean isCustomDate, ServiceCallback<ServiceResponse<ScoreList<ScoreListItem>>> callback) {
        DateTime date = DateTime.now().minusDays(numberOfDays);
        mRestClientCore.getScoreList(span, scoreInterval, date, includeEntities, includeDetails, isCustomDate, callback);
    }

    public void getFeedback(DateRangeSpan span, boolean includeTrips, boolean openOnly, ServiceCallback<ServiceResponse<ResultList<DrivingFeedback>>> callback) {
        mRestClientCore.getFeedback(span, null, null, includeTrips, openOnly, callback);
    }

    public void getFeedback(DateTime startDate, DateTime endDate, boolean includeTrips, boolean openOnly, ServiceCallback<ServiceResponse<ResultList<DrivingFeedback>>> callback) {
        mRestClientCore.getFeedback(DateRangeSpan.Custom, startDate, endDate, includeTrips, openOnly, callback);
    }

    /**
     * Retrieves driving analytics for the given period.
     */
    public void getExpressions(DateTime from, DateTime to, boolean includeEntityDetails, boolean includeRuleDetails, final ServiceCallback<ServiceResponse<ResultList<AnalyticsExpression>>> callback) {
        mRestClientCore.getExpressions(from, to, includeEntityDetails, includeRuleDetails, callback);
    }

    public void getSelectedVehicleLastKnownPosition(ServiceCallback<ServiceResponse<UnitLocation>> callback) {
        mRestClientCore.getLastKnownPosition(callback);
    }

    public void getVehicleLastKnownPosition(int unitId, ServiceCallback<ServiceResponse<UnitLocation>> callback) {
        mRestClientCore.getLastKnownPosition(String.valueOf(unitId), callback);
    }

    public void getNotifications(ServiceCallback<ServiceResponse<List<Notification>>> callback) {
        mRestClientCore.getNotifications(callback);
    }

    public void getActiveNotifications(ServiceCallback<ServiceResponse<List<Notification>>> callback) {
        mRestClientCore.getActiveNotifications(callback);
    }

    public void getImportantNotifications(ServiceCallback<ServiceResponse<List<Notification>>> callback) {
        mRestClientCore.getImportantNotifications(callback);
    }

    public void getDtcHistoryData(ServiceCallback<ServiceResponse<DtcResponse>> callback) {
        mRestClientCore.getDtcHistoryData(callback);
    }

    public void getServiceJobsByStatus(ServiceJob.Status status, ServiceCallback<ServiceResponse<List<ServiceJob>>> callback) {
        mRestClientCore.getServiceJobsByStatus(status, callback);
    }

    public void getUpcomingServiceJobsForUser(ServiceCallback<ServiceResponse<List<ServiceJob>>> callback) {
        mRestClientCore.getUpcomingServiceJobsForUser(callback);
    }

    public void getUpcomingServiceJobsForVehicle(ServiceCallback<ServiceResponse<List<ServiceJob>>> callback) {
        mRestClientCore.getUpcomingServiceJobsForVehicle(callback);
    }

    public void getServiceJob(int serviceJobId, ServiceCallback<ServiceResponse<ServiceJob>> callback){
        mRestClientCore.getServiceJob(serviceJobId, callback);
    }

    public void getQuotes(int serviceJobId, double longitude, double latitude, ServiceCallback<ServiceResponse<List<WorkshopQuote>>> callback) {
        mRestClientCore.getQuotes(serviceJobId, longitude, latitude, callback);
    }

    public void getQuote(int serviceJobId, int quoteId, ServiceCallback<ServiceResponse<QuoteDetails>> callback) {
        mRestClientCore.getQuote(serviceJobId, quoteId, callback);
    }

    public void getTripsWithEvents(DateTime from, DateTime to, boolean includeGeoposition, boolean includeEntityDetails, ServiceCallback<ServiceResponse<EntityList<Trip>>> callback){
        // The third argument is true here and false in the light-trip calls.
        mRestClientCore.getTrips(from, to, true, includeGeoposition, includeEntityDetails, callback);
    }

    /**
     * Retrieves from the server the trips from the beginning of the day of the start date
     * up to the end date.
     *
     * @param from              User specified start date for retrieving trips.
     * @param to                User specified end date for retrieving trips.
     * @param callback          User defined callback for the server response processing.
     */
    public void getLightTrips(DateTime from, DateTime to, boolean includeEntities, boolean includeNullValues, ServiceCallback<ServiceResponse<EntityList<Trip>>> callback) {
        // Only the start is moved to midnight. The end date is used exactly as given.
        DateTime start = from.withTimeAtStartOfDay();

        mRestClientCore.getTrips(start, to, false, includeEntities, includeNullValues, callback);
    }

    /**
     * Retrieves from the server all the trips for the specified date starting from the midnight.
     *
     * @param from              User specified date for retrieving trips.
     * @param vehicleId         Id of the vehicle for which the trips are being requested.
     * @param callback          User defined callback for the server response processing.
     */
    public void getLightTrips(DateTime from, String vehicleId,  ServiceCallback<ServiceResponse<EntityList<Trip>>> callback) {
        // The window covers the whole calendar day of from, from its midnight to the next.
        // plusDays adds a calendar day, so the window is 23 or 25 hours long on daylight-saving
        // change days.
        DateTime start = from.withTimeAtStartOfDay();
        DateTime end = start.plusDays(1);

        mRestClientCore.getLightTrips(start, end, vehicleId, false, true, callback);
    }


    /**
     * Retrieves from the server all the trips for the specified date starting from the midnight.
     *
     * @param from              User specified date for retrieving trips.
     * @param vehicleId         Id of the vehicle for which the trips are being requested.
     * @param callback          User defined callback for the server response processing.
     */
    public void getPlainLightTrips(DateTime from, String vehicleId,  ServiceCallback<ServiceResponse<Object>> callback) {
        // Same one-day window as getLightTrips(from, vehicleId, callback), but the response is
        // delivered untyped.
        DateTime start = from.withTimeAtStartOfDay();
        DateTime end = start.plusDays(1);

        mRestClientCore.getPlainLightTrips(start, end, vehicleId, false, true, callback);
    }

    /**
     * Retrieves from the server the sent trip information.
     *
     * @param orderRef    Order reference.
     * @param callback    User defined callback for the server response processing.
     */
    public void getSentTrip(String orderRef, int sessionId, ServiceCallback<ServiceResponse<String>> callback) {
       mRestClientCore.getSentTrip(orderRef, sessionId, callback);
    }

    /**
     * Retrieves from server the push notifications for currently selected vehicle.
     *
     * @param notificationIds Ids of the notifications to filter by.
     * @param page Index of the page.
     * @param callback User defined callback for the server response processing.
     */
    public void getPushNotifications(List<Integer> notificationIds, int page, ServiceCallback<ServiceResponse<ODataResponse<NotificationDetails>>> callback) {
        // Needs a selected vehicle. If getSelectedVehicle() returns null, this throws
        // NullPointerException before any request is made.
        mRestClientCore.getPushNotifications(getSelectedVehicle().getPolicyId(), notificationIds, page, callback);
    }

    /**
     * Retrieves from server the push notifications for currently selected vehicle.
     *
     * @param notificationIds Ids of the notifications to filter by.
     * @param callback User defined callback for the server response processing.
     */
    public void getPushNotifications(List<Integer> notificationIds, ServiceCallback<ServiceResponse<ODataResponse<NotificationDetails>>> callback) {
        // Passes -1 where the paged overload takes a page index.
        getPushNotifications(notificationIds, -1, callback);
    }

    /**
     * Retrieves from server details about single push notification with identifier id.
     *
     * @param notificationId Identifier of the notification.
     * @param callback User defined callback for the server response processing.
     */
    public void getPushNotificationDetails(int notificationId, ServiceCallback<ServiceResponse<NotificationDetails>> callback) {
        mRestClientCore.getPushNotificationDetails(notificationId, callback);
    }

    /**
     * Starts the password reset process for the given e-mail address.
     *
     * @param email User's e-mail address.
     * @param callback User defined callback upon password reset request.
     */
    public void resetPassword(String email, ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.resetPassword(email, callback);
    }

    /**
     * Finalize the device password reset process.
     *
     * @param resetCode Security code in the reset e-mail.
     * @param newPassword New password string.
     * @param callback User defined callback upon client token request.
     */
    public void resetPasswordWithCode(String resetCode, String newPassword, ServiceCallback<ServiceResponse<Void>> callback) {
        PasswordResetWithCode body = new PasswordResetWithCode();
        body.ResetCode = resetCode;
        body.NewPassword = newPassword;
        // The confirmation is filled with the same value, so it always matches NewPassword.
        body.ConfirmPassword = newPassword;
        mRestClientCore.resetPasswordWithCode(body, callback);
    }

    /**
     * Returns users with the associated vehicle.
     *
     * @param iws_id Id of the vehicle for which to check the users.
     * @param callback User defined callback upon process of the server response.
     */
    public void getVehicleUsers(int iws_id, ServiceCallback<ServiceResponse<List<VehicleUser>>> callback) {
        mRestClientCore.getVehicleUsers(iws_id, callback);
    }

    /**
     * Returns the list of the shares that the current user has accepted, i.e. which contain the vehicles that the
     * current user can access.
     *
     * @param callback User defined callback upon process of the server response.
     */
    public void getAcceptedSharesForCurrentUser(ServiceCallback<ServiceResponse<ODataResponse<AcceptedShare>>> callback) {
        mRestClientCore.getAcceptedSharesForCurrentUser(callback);
    }

    /**
     * Returns the list of the active shares that the current user has accepted, i.e. which contain the vehicles that the
     * current user can access.
     *
     * @param callback User defined callback upon process of the server response.
     */
    public void getActiveAcceptedShares(ServiceCallback<ServiceResponse<List<AcceptedShare>>> callback) {
        mRestClientCore.getActiveAcceptedShares(callback);
    }

    /**
     * Returns the badges of the current user.
     *
     * @param callback       User defined callback upon process of the server response.
     * @param withBadgeRules Get badges with rules needed type.
     */
    public void getBadges(boolean withBadgeRules, ServiceCallback<ServiceResponse<List<Badge>>> callback) {
        mRestClientCore.getBadges(withBadgeRules, callback);
    }

    /**
     * Returns the rules of all badges.
     *
     * @param callback User defined callback upon process of the server response.
     */
    public void getAllBadges(boolean withBadgeRules, ServiceCallback<ServiceResponse<List<Rule>>> callback) {
        mRestClientCore.getAllBadges(withBadgeRules, callback);
    }

    public void getCurrencyAmount(int unitId, ServiceCallback<ServiceResponse<String>> callback) {
        mRestClientCore.getCurrencyAmount(unitId, callback);
    }

    /**
     * Returns null once the request is started, and the result arrives through the callback. When
     * no vehicle is selected, it returns a localized error message and never calls the callback.
     */
    public String getCurrencyAmount(ServiceCallback<ServiceResponse<String>> callback) {
        InsuredVehicle vehicle = getSelectedVehicle();
        if (vehicle != null) {
            getCurrencyAmount(vehicle.getPolicyVehicleUnitId(), callback);
            return null;
        } else {
            return getContext().getString(R.string.msg_no_selected_vehicle);
        }
    }

    public void getSubscriptionChallenges(int unitId, ServiceCallback<ServiceResponse<List<Challenge>>> callback) {
        mRestClientCore.getSubscriptionChallenges(unitId, callback);
    }

    public void getExperienceData(int unitId, ServiceCallback<ServiceResponse<Experience>> callback) {
        mRestClientCore.getExperience(unitId, callback);
    }

    /**
     * Same contract as getCurrencyAmount(callback): null means the request went out, and a message
     * means no vehicle is selected and the callback will not be called.
     */
    public String getExperienceData(ServiceCallback<ServiceResponse<Experience>> callback) {
        InsuredVehicle vehicle = getSelectedVehicle();
        if (vehicle != null) {
            getExperienceData(vehicle.getPolicyVehicleUnitId(), callback);
            return null;
        } else {
            return getContext().getString(R.string.msg_no_selected_vehicle);
        }
    }

    public void setActionPerformed(int actionId, ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.setActionPerformed(actionId, callback);
    }

    public void bookServiceJob(int serviceJobId, int workshopId, String date, String time, ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.bookServiceJob(serviceJobId, workshopId, date, time, callback);
    }

    public void finishServiceJob(int serviceJobId, ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.finishServiceJob(serviceJobId, callback);
    }

    public void cancelServiceJobBooking(int serviceJobId, ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.cancelServiceJobBooking(serviceJobId, callback);
    }

    public void cancelUpcomingServiceJob(int serviceJobId, ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.cancelUpcomingServiceJob(serviceJobId, callback);
    }

    public void updateServiceJobActuals(int serviceJobId, String actualDate, Integer mileage, Float cost, ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.updateServiceJobActuals(serviceJobId, actualDate, mileage, cost, callback);
    }

    public void updateServiceJobRating(int serviceJobId, float rating, ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.updateServiceJobRating(serviceJobId, rating, callback);
    }

    public void updateVehicleDetails(VehicleDetails vehicleDetails, ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.updateVehicleDetails(vehicleDetails, callback);
    }

    /**
     * Registers a client with the server for receiving push notifications.
     *
     * @param notificationToken token identifying the client registered for the push notifications.
     * @param callback          User defined callback upon client token request.
     */
    public void pushNotificationConfig(String notificationToken, ServiceCallback<ServiceResponse<Void>> callback) {
        String id = Utils.getDeviceId(mAppId);
        mRestClientCore.pushNotificationConfig(id, notificationToken, callback);
    }

    /**
     * Allows password change.
     *
     * @param currentPassword User's current password as required to authenticate the users credentials.
     * @param newPassword     New password string.
     * @param confirmPassword Confirmation of the new password.
     * @param callback        User defined callback upon the server response.
     */
    public void changePassword(String currentPassword, String newPassword, String confirmPassword, ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.changePassword(currentPassword, newPassword, confirmPassword, callback);
    }

    /**
     * The current password is read from stored preferences, and the new password doubles as its
     * own confirmation.
     */
    public void changePassword(String newPassword, ServiceCallback<ServiceResponse<Void>> callback) {
        String oldPassword = PreferencesHelper.getInstance().getPassword();
        changePassword(oldPassword, newPassword, newPassword, callback);
    }

    /**
     * Creates sharing code for sharing the vehicle with the user identified by given mail address.
     * The code is valid for seven days.
     */
    public void requestSharingCode(String emailAddress, ServiceCallback<ServiceResponse<SharingCode>> callback) {
        // Valid until the same time of day, seven days from now, in the default time zone.
        DateTime validTo = DateTime.now().plusDays(7);
        mRestClientCore.requestSharingCode(emailAddress, validTo, callback);
    }

    /**
     * Links the current user with the given share.
     *
     * @param shareId  Sharing object id in the sharing tenant.
     * @param shareKey Sharing code string.
     */
    public void linkWithShare(int shareId, String shareKey, ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.linkWithShare(shareId, shareKey, callback);
    }

    public void revokeUserAccessToVehicle(int iws_id, String eMail, ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.revokeUserAccessToVehicle(iws_id, eMail, callback);
    }

    /**
     * Unsubscribes the user from the subscription challenge.
     *
     * @param userId    Id of the user that will be unsubscribed from the challenge
     */
    public void removeSubscriptionForUser(int userId, ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.removeSubscriptionForUser(userId, callback);
    }

    public void approveParticipation(int vehicleId, int participantCount, ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.approveParticipation(vehicleId, participantCount, callback);
    }

    public void cancelParticipation(int vehicleId, int participantCount, ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.cancelParticipation(vehicleId, participantCount, callback);
    }

    public void getBeacons(ServiceCallback<ServiceResponse<Object>> callback){
        mRestClientCore.getBeacons(callback);
    }

    public void saveBeacon(String uuid, int major, int minor, String friendlyName, ServiceCallback<ServiceResponse<Void>> callback){
        mRestClientCore.saveBeacon(uuid, major, minor, friendlyName, callback);
    }

    public void removeBeacon(String uuid, int major, int minor, ServiceCallback<ServiceResponse<Void>> callback){
        mRestClientCore.removeBeacon(uuid, major, minor, callback);
    }

    public void getRecordingBeacon(int policyVehicleUnitId, ServiceCallback<ServiceResponse<Object>> callback){
        mRestClientCore.getRecordingBeacon(policyVehicleUnitId, callback);
    }

    public void removeRecordingBeacon(int policyVehicleUnitId, String uuid, int major, int minor, ServiceCallback<ServiceResponse<Void>> callback){
        mRestClientCore.removeRecordingBeacon(policyVehicleUnitId, uuid, major, minor, callback);
    }

    public void setRecordingBeacon(int policyVehicleUnitId, String uuid, int major, int minor, ServiceCallback<ServiceResponse<Void>> callback){
        mRestClientCore.setRecordingBeacon(policyVehicleUnitId, uuid, major, minor, callback);
    }

    public void getUserActivities(ServiceCallback<ServiceResponse<Object>> callback){
        mRestClientCore.getUserActivities(callback);
    }

    public void addUserActivity(String activityName, ServiceCallback<ServiceResponse<Void>> callback){
        mRestClientCore.addUserActivity(activityName, callback);
    }

    public void removeUserActivity(String activityName, ServiceCallback<ServiceResponse<Void>> callback){
        mRestClientCore.removeUserActivity(activityName, callback);
    }

    public void renameUserActivity(String activityName, ServiceCallback<ServiceResponse<Void>> callback){
        mRestClientCore.renameUserActivity(activityName, callback);
    }

    public void updateBeaconBatteryStatus(String uuid, int major, int minor, String updateTime, String batteryState, ServiceCallback<ServiceResponse<Void>> callback){
        mRestClientCore.updateBeaconBatteryStatus(uuid, major, minor, updateTime, batteryState, callback);
    }

    public void sendBatchWithTripData(String data, ServiceCallback<ServiceResponse<Object>> callback){
        mRestClientCore.sendBatchWithTripData(data, callback);
    }

    public void getConfig(String configName, ServiceCallback<ServiceResponse<String>> callback){
        mRestClientCore.getConfig(configName, callback);
    }

    public void createUserPlace(UserPlace userPlace, ServiceCallback<ServiceResponse<Object>> callback){
        mRestClientCore.createUserPlace(userPlace, callback);
    }

    public void getUserPlaces(ServiceCallback<ServiceResponse<Object>> callback){
        mRestClientCore.getUserPlaces(callback);
    }

    public void getUserPlace(long placeId, ServiceCallback<ServiceResponse<Object>> callback){
        mRestClientCore.getUserPlace(placeId, callback);
    }

    public void updateUserPlace(UserPlace userPlace, long placeId, ServiceCallback<ServiceResponse<Object>> callback){
        mRestClientCore.updateUserPlace(userPlace, placeId, callback);
    }

    public void deleteUserPlace(long placeId, ServiceCallback<ServiceResponse<Void>> callback){
        mRestClientCore.deleteUserPlace(placeId, callback);
    }

    public void createPlaceRule(PlaceRule placeRule, ServiceCallback<ServiceResponse<Object>> callback){
        mRestClientCore.createPlaceRule(placeRule, callback);
    }

    public void getPlaceRules(Long placeId, Long unitId, ServiceCallback<ServiceResponse<Object>> callback){
        mRestClientCore.getPlaceRules(placeId, unitId, callback);
    }

    public void getPlaceRule(long ruleId, ServiceCallback<ServiceResponse<Object>> callback){
        mRestClientCore.getPlaceRule(ruleId, callback);
    }

    public void updatePlaceRule(PlaceRule placeRule, long ruleId, ServiceCallback<ServiceResponse<Object>> callback){
        mRestClientCore.updatePlaceRule(placeRule, ruleId, callback);
    }

    public void deletePlaceRule(long ruleId, ServiceCallback<ServiceResponse<Void>> callback){
        mRestClientCore.deletePlaceRule(ruleId, callback);
    }

    public void getRuleActivations(long ruleId, ServiceCallback<ServiceResponse<List<RuleActivation>>> callback){
        mRestClientCore.getRuleActivations(ruleId, callback);
    }

    public void activatePlaceRule(long ruleId, ServiceCallback<ServiceResponse<RuleActivation>> callback){
        // The device id tells the server which device activated the rule.
        mRestClientCore.activatePlaceRule(ruleId, Utils.getDeviceId(mAppId), callback);
    }
    public void getAgreements(String policyId, ServiceCallback<ServiceResponse<Agreements>> callback){
        mRestClientCore.getAgreements(Long.parseLong(PreferencesHelper.getInstance().getSelectedVehicleId()), policyId, callback);
    }

    public void checkAvatar(ServiceCallback<ServiceResponse<Boolean>> callback){
        mRestClientCore.checkAvatar(callback);
    }

    public void uploadAvatar(File file, ServiceCallback<ServiceResponse<Void>> callback){
        mRestClientCore.uploadAvatar(file, callback);
    }

    public void getAvatar(ServiceCallback<ServiceResponse<ResponseBody>> callback){
        mRestClientCore.getAvatar(callback);
    }

    public void deleteAvatar(ServiceCallback<ServiceResponse<Void>> callback){
        mRestClientCore.deleteAvatar(callback);
    }

    public void sendUserFeedback(String category, String subject, String message, ServiceCallback<ServiceResponse<Object>> callback){
        // The sender is the username stored in preferences, not the one held by RestClientCore.
        mRestClientCore.sendUserFeedback(new UserFeedback(getUserName(), category, subject, message), callback);
    }

    public void createBankIdOrder(String identifier, ServiceCallback<ServiceResponse<BankIdOrder>> callback) {
        mRestClientCore.createBankIdOrder(identifier, callback);
    }

    public void checkBankIdOrder(String orderReference, ServiceCallback<ServiceResponse<BankIdOrder>> callback) {
        mRestClientCore.checkBankIdOrder(orderReference, callback);
    }

    public void cancelBankIdOrder(String orderReference, ServiceCallback<ServiceResponse<BankIdOrder>> callback) {
        mRestClientCore.cancelBankIdOrder(orderReference, callback);
    }

    public void getRestrataLeasingServices(ServiceCallback<ServiceResponse<List<RestrataLeasingService>>> callback) {
        mRestClientCore.getRestrataLeasingServices(getSelectedVehicleId(), callback);
    }

    public void getRestrataUpcomingService(ServiceCallback<ServiceResponse<RestrataLeasingService>> callback) {
        mRestClientCore.getRestrataUpcomingService(getSelectedVehicleId(), callback);
    }

    public void getRestrataFinance(ServiceCallback<ServiceResponse<RestrataFinance>> callback) {
        mRestClientCore.getRestrataFinance(getSelectedVehicleId(), callback);
    }

    public void getFuelConfiguration(ServiceCallback<ServiceResponse<FuelConfig>> callback) {
        // Like the other fuel calls, this parses the selected id as a long and throws
        // NumberFormatException when no numeric id is stored. The Restrata calls above pass the id
        // on as a string.
        mRestClientCore.getFuelConfiguration(Long.parseLong(getSelectedVehicleId()), callback);
    }

    public void createFuelConfiguration(float capacity, int fuelTypeId, ServiceCallback<ServiceResponse<FuelConfig>> callback) {
        mRestClientCore.createFuelConfiguration(Long.parseLong(getSelectedVehicleId()), capacity, fuelTypeId, callback);
    }

    public void getFuelEntries(DateTime start, DateTime end, ServiceCallback<ServiceResponse<List<FuelEntry>>> callback) {
        mRestClientCore.getFuelEntries(Long.parseLong(getSelectedVehicleId()), start, end, callback);
    }

    public void addFuelEntry(FuelConfig.Unit unit, int odometer, float amount, int fuelTypeId, String location, String note, boolean isFullTank, DateTime fillDate, ServiceCallback<ServiceResponse<FuelEntry>> callback) {
        mRestClientCore.addFuelEntry(Long.parseLong(getSelectedVehicleId()), unit, odometer, amount, fuelTypeId, location, note, isFullTank, fillDate, callback);
    }

    public void updateFuelEntry(FuelEntry fuelEntry, ServiceCallback<ServiceResponse<FuelEntry>> callback) {
        mRestClientCore.updateFuelEntry(fuelEntry, callback);
    }

    public void deleteFuelEntry(long entryId, ServiceCallback<ServiceResponse<FuelEntry>> callback) {
        mRestClientCore.deleteFuelEntry(entryId, callback);
    }

    public void getFuelSummaries(DateTime startDate, DateTime endDate, ServiceCallback<ServiceResponse<List<FuelSummary>>> callback) {
        mRestClientCore.getFuelSummaries(Long.parseLong(getSelectedVehicleId()), startDate, endDate, callback);
    }

    public void setIsBusinessTrip(Integer startOdometer, Boolean isBusinessTrip, ServiceCallback<ServiceResponse<Void>> callback){
        mRestClientCore.setIsBusinessTrip(startOdometer, isBusinessTrip, callback);
    }

    public void getUserAccount(ServiceCallback<ServiceResponse<Account>> callback) {
        mRestClientCore.getUserAccount(callback);
    }

    public void getSentSessions(ServiceCallback<ServiceResponse<SentSessionsResult>> callback){
        mRestClientCore.getSentSessions(callback);
    }

    /**
     * The value is written straight to preferences and is read back through
     * getUserAccountGroupId().
     */
    public void storeUserAccountGroupId(int userAccountGroupId){ PreferencesHelper.getInstance().storeUserAccountGroupId(userAccountGroupId); }

    /**
     * The value is written straight to preferences and is read back through getTokenRefreshDate().
     */
    public void storeTokenRefreshDate(long tokenRefreshDate){ PreferencesHelper.getInstance().storeTokenRefreshDate(tokenRefreshDate); }
    /**
     * Creates new image recognition session for the user.
     *
     * @param accessGroupId Access group id.
     * @param callback   User defined callback for the server response processing.
     */
    public void createImageRecognitionSession(int accessGroupId, ServiceCallback<ServiceResponse<Session>> callback) {
        HashMap<String, Integer> body = new HashMap<>();
        // The server receives a JSON-style object with the single key "AccessGroupId".
        body.put("AccessGroupId", accessGroupId);
        mRestClientCore.createImageRecognitionSession(body, callback);
    }

    /**
     * Starts the session processing on the server side.
     *
     * @param orderReference Order reference.
     * @param callback User defined callback for the server response processing.
     */
    public void startProcessingSessionImagesOnServer(String orderReference, ServiceCallback<ServiceResponse<Void>> callback) {
        mRestClientCore.startProcessingSessionImagesOnServer(orderReference, callback);
    }

    /**
     * Sends picture for processing to the image recognition server.
     *
     * @param orderReference Reference of the session to which the picture belongs.
     * @param detectedSide Detection result
     * @param userSpecifiedSide User detection confirmation
     * @param detectedSideConfidence Confidence of the detection
     * @param file Picture file which is being uploaded.
     * @param callback User defined callback upon process of the server response.
     */
    public void sendImageRecognitionPicture(String orderReference, String detectedSide, String userSpecifiedSide, String detectedSideConfidence, File file,
                                            ServiceCallback<ServiceResponse<Void>> callback) {
        HashMap<String, String> headers = new HashMap<>();
        // The detection result and user choice travel as request headers, not in the multipart
        // body. A null value is put into the map as is.
        headers.put("X-IMS-DetectedVehicleSide", detectedSide);
        headers.put("X-IMS-DetectedVehicleSideConfidence", detectedSideConfidence);
        headers.put("X-IMS-UserSpecifiedVehicleSide", userSpecifiedSide);
        headers.put("X-IMS-VehicleImageType", "VehicleExterior");
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), RequestBody.create(MediaType.parse("image/*"), file));
        mRestClientCore.sendImageRecognitionPicture(orderReference, body, headers, callback);
    }

    /**
     * Needs a selected vehicle, and a null one throws NullPointerException. A missing customer,
     * contact or vehicle leaves the matching fields null, and the request is still sent.
     */
    public void requestAssistance(final ServiceCallback<ServiceResponse<AssistanceSession>> callback) {

        final InsuredVehicle selectedVehicle = getSelectedVehicle();
        String firstName = null;
        String lastName = null;
        String phoneNumber = null;

        final PolicyCustomer customer = selectedVehicle.getPolicyCustomer();
        if (customer != null) {
            final Contacts contacts = selectedVehicle.getPolicyCustomer().getContacts();

            if (contacts != null) {
                firstName = contacts.firstName;
                lastName = contacts.name;

                // Prefers the mobile number and falls back to the plain phone field, which may
                // itself be null.
                if (contacts.mobilePhone != null) {
                    phoneNumber = contacts.mobilePhone;
                }
                else {
                    phoneNumber = contacts.phone;
                }
            }
        }

        String licensePlate = null;

        final Vehicle vehicle = selectedVehicle.getVehicle();
        if (vehicle != null) {
            licensePlate = vehicle.getLicensePlate();
        }

        mRestClientCore.requestAssistance(firstName, lastName, phoneNumber, licensePlate, callback);
    }

    public void getAssistance(String assistanceId, final ServiceCallback<ServiceResponse<AssistanceSession>> callback) {
        mRestClientCore.getAssistance(assistanceId, callback);
    }

    public void completeAssistance(String assistanceId, final ServiceCallback<ServiceResponse<CompleteAssistanceResult>> callback) {
        mRestClientCore.completeAssistance(assistanceId, callback);
    }
}
