/*
 * Loads the app's bundled JSON configuration resource into a shared singleton and answers typed
 * questions about it. These cover which side-menu screens exist and how they are grouped,
 * per-screen layout options, login behaviour, SmartDrive trip settings, logging, notifications and
 * similar flags. Most accessors first re-read the resource if the parsed root is still null, then
 * walk a fixed key path. When a key is absent or malformed they fall back to a hard-coded default
 * and log the failure through Timber. Layout and side-menu lookups that vary by vehicle pick a
 * sub-object keyed by the current config type (Soft, MHub or default), and failing that by the
 * configured defaultConfigType. Side-menu names are turned into NavigationObject entries pairing a
 * fragment or activity class with a localized title and icon, and a few accessors also disable
 * trip auto-start or write voice-message preferences.
 */
package com.veldevan.aftermarket.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.BeaconsFragment;
import com.veldevan.aftermarket.app.BluetoothFragment;
import com.veldevan.aftermarket.app.DashboardFragment;
import com.veldevan.aftermarket.app.DemoActivity;
import com.veldevan.aftermarket.app.DriverRatingFragment;
import com.veldevan.aftermarket.app.DtcFragment;
import com.veldevan.aftermarket.app.EmergencyCallFragment;
import com.veldevan.aftermarket.app.EmergencyLinkFragment;
import com.veldevan.aftermarket.app.FeedbackFragment;
import com.veldevan.aftermarket.app.IdGaragesActivity;
import com.veldevan.aftermarket.app.Logbook2Fragment;
import com.veldevan.aftermarket.app.LoyaltyPointsFragment;
import com.veldevan.aftermarket.app.MyApplication;
import com.veldevan.aftermarket.app.NotificationFragment;
import com.veldevan.aftermarket.app.ParkingMeterActivity;
import com.veldevan.aftermarket.app.PoiListFragment;
import com.veldevan.aftermarket.app.ScoreSwitchFragment;
import com.veldevan.aftermarket.app.ServiceHistoryFragment;
import com.veldevan.aftermarket.app.SettingsActivity;
import com.veldevan.aftermarket.app.TeenSafetyFragment;
import com.veldevan.aftermarket.app.TripFragment;
import com.veldevan.aftermarket.app.TripSwitchFragment;
import com.veldevan.aftermarket.app.UpcomingServiceFragment;
import com.veldevan.aftermarket.app.VehicleDetailsActivity;
import com.veldevan.aftermarket.app.VehicleHealthFragment;
import com.veldevan.aftermarket.app.aca.ACAContactsFragment;
import com.veldevan.aftermarket.app.aca.ACADashboardFragment;
import com.veldevan.aftermarket.app.aca.ACAHistoryFragment;
import com.veldevan.aftermarket.app.aca.ACAScoreFragment;
import com.veldevan.aftermarket.app.aca.ACATripFragment;
import com.veldevan.aftermarket.app.aca.ACAVehicleDetailsFragment;
import com.veldevan.aftermarket.app.after_market.AfterMarketFragment;
import com.veldevan.aftermarket.app.dashboard.DashboardFragment2;
import com.veldevan.aftermarket.app.diagnostics.RDMainFragment;
import com.veldevan.aftermarket.app.fuel.FuelSummaryFragment;
import com.veldevan.aftermarket.app.gamification.TrophiesCabinetFragment;
import com.veldevan.aftermarket.app.gamification.TrophiesCabinetImageFragment;
import com.veldevan.aftermarket.app.heritage.HeritageRegistrationDetailsFragment;
import com.veldevan.aftermarket.app.heritage.HeritageTrialSummaryFragment;
import com.veldevan.aftermarket.app.location.LocationFragment;
import com.veldevan.aftermarket.app.notifications.ui.AllNotificationsFragment;
import com.veldevan.aftermarket.app.poi.PlaceNotificationsFragment;
import com.veldevan.aftermarket.app.restrata.RestrataFinanceFragment;
import com.veldevan.aftermarket.app.restrata.RestrataLeasingHistoryFragment;
import com.veldevan.aftermarket.app.restrata.RestrataLeasingUpcomingFragment;
import com.veldevan.aftermarket.app.shares_screen.SharesActivity;
import com.veldevan.aftermarket.models.DrivingSummary;
import com.veldevan.aftermarket.models.NavigationObject;
import com.veldevan.aftermarket.models.VehicleDetailsItem;
import com.veldevan.lizy.VoiceMessageGroup;
import com.veldevan.portalapiclient.PortalApiClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Singleton whose state is the parsed root object and a cached list of exception codes; callers
 * obtain it through getInstance, which reuses the first instance created.
 */
public class ConfigurationHelper {
    /**
     * Created lazily by getInstance and kept for as long as the class stays loaded, together with
     * the Context passed on that first call.
     */
    private static ConfigurationHelper sInstance;
    /**
     * Side-menu names: each string is matched against entries of the item arrays in the side-menu
     * groups by getNavigationObjectFromName, and several are also keys under the top-level screens
     * object.
     */
    public static final String DASHBOARD_NAVIGATION = "ScreenDashboard";
    private static final String DASHBOARD_NAVIGATION_2 = "ScreenDashboard2";
    public static final String LOGBOOK_NAVIGATION = "ScreenLogbook";
    private static final String LOGBOOK_2_NAVIGATION = "ScreenLogbook2";
    public static final String ALL_NOTIFICATIONS_NAVIGATION = "ScreenAllNotifications";
    public static final String NOTIFICATIONS_NAVIGATION = "ScreenNotifications";
    public static final String DRIVING_EXCEPTIONS_NAVIGATION = "ScreenDrivingExceptions";
    public static final String SCORE_NAVIGATION = "ScreenScore";
    public static final String LOCATION_NAVIGATION = "ScreenLocation";
    public static final String LOCATION_NAVIGATION_2 = "ScreenLocation2";
    private static final String PARKING_METER_NAVIGATION = "ScreenParkingMeter";
    private static final String SERVICE_HISTORY_NAVIGATION = "ScreenServiceHistory";
    private static final String UPCOMING_SERVICES_NAVIGATION = "ScreenUpcomingServices";
    private static final String DTC_NAVIGATION = "ScreenDtc";
    private static final String REMOTE_DIAGNOSTICS_NAVIGATION = "ScreenRemoteDiagnostics";
    public static final String SETTINGS_NAVIGATION = "ScreenSettings";
    private static final String VEHICLE_DETAILS_NAVIGATION = "ScreenVehicleDetails";
    private static final String PREVENTION_NAVIGATION = "ScreenPrevention";
    private static final String ID_GARAGES_NAVIGATION = "ScreenIDGarages";
    private static final String RESET_PASSWORD_NAVIGATION = "ScreenResetPassword";

    private static final String ECALL_BCALL_NAVIGATION = "ScreenECallBCall";
    private static final String EMERGENCY_LINK_NAVIGATION = "ScreenEmergencyLink";
    private static final String POI_NAVIGATION = "ScreenPOI";
    private static final String VEHICLE_SHARING_NAVIGATION = "ScreenVehicleSharing";
    /**
     * Group names recognised in a side-menu group's name field; getSectionTitleFromName replaces
     * them with localized titles.
     */
    private static final String FEATURES_SECTION_TITLE = "Feature Screens";
    private static final String MAIN_SECTION_TITLE = "Main Screens";
    private static final String OTHER_SECTION_TITLE = "Other";
    private static final String TOOLS_SECTION_TITLE = "Tools";
    /**
     * Names that may appear in a tutorial screen's screens array; getImageFromId maps each of the
     * five to a bundled drawable.
     */
    private static final String FIRST_DEMO_IMAGE = "tutorialScreen1";
    private static final String SECOND_DEMO_IMAGE = "tutorialScreen2";
    private static final String THIRD_DEMO_IMAGE = "tutorialScreen3";
    private static final String FOURTH_DEMO_IMAGE = "tutorialScreen4";
    private static final String FIFTH_DEMO_IMAGE = "tutorialScreen5";
    /**
     * Holds the same string as LOGIN_SCREEN, so a ScreenLogin entry in the side menu becomes the
     * logout item while the same key under screens holds the login settings read by the login
     * accessors.
     */
    private static final String LOGOUT_NAVIGATION = "ScreenLogin";
    public static final String IBEACONS_SCREEN = "ScreenIBeacons";
    private static final String TIQ_APP_NAVIGATION = "ReturnToTIQApp";
    public static final String TROPHY_CABINET = "ScreenTrophyCabinet";
    public static final String TROPHY_CABINET_IMAGE = "ScreenTrophyCabinetImage";
    private static final String SCORE_II_NAVIGATION = "ScreenScoreII";
    private static final String CLAIM_NAVIGATION = "Claim";
    /**
     * Default screen key used by getDemoImages when it is given a null id, and also a side-menu
     * name mapped to DemoActivity.
     */
    private static final String DEMO_NAVIGATION = "ScreenTutorial";
    private static final String ACA_LOGBOOK_NAVIGATION = "ACAScreenLogbook";
    public static final String ACA_SCORE_NAVIGATION = "ACAScreenScore";
    private static final String ACA_CONTACTS_NAVIGATION = "ACAScreenContacts";
    private static final String ACA_DASHBOARD_NAVIGATION = "ACAScreenDashboard";
    public static final String ACA_VEHICLE_DETAILS_NAVIGATION = "ACAScreenVehicleDetails";
    public static final String ACA_HISTORY_NAVIGATION = "ACAScreenHistory";
    /**
     * Same strings as the literals returned by getMapType, which compares and returns the literals
     * directly rather than these constants.
     */
    private static final String GOOGLE_MAPS = "Google";
    public static final String BAIDU_MAPS = "Baidu";
    /**
     * Range names accepted in the ranges and selectedRange fields of the ScreenScore config; Day
     * and LastDays are matched as inline literals with no constant here.
     */
    public static final String MONTH_RANGE = "Month";
    public static final String WEEK_RANGE = "Week";
    public static final String YEAR_RANGE = "Year";
    public static final String QUARTER_RANGE = "Quarter";
    public static final String HALF_YEAR_RANGE = "HalfYear";
    public static final String LOGIN_SCREEN = "ScreenLogin";
    public static final String SURA_LOGIN_TYPE = "Sura";
    public static final String REGISTRATION_SCREEN = "ScreenRegister";
    public static final String FRIENDLY_NAME_ITEM_ID = "VehicleDetailsFriendlyNameItem";
    public static final String VIN_ITEM_ID = "VehicleDetailsVinItem";
    public static final String ODOMETER_ITEM_ID = "VehicleDetailsOdometerItem";
    public static final String MODEL_ITEM_ID = "VehicleDetailsModelItem";
    public static final String LICENSE_ITEM_ID = "VehicleDetailsLicenseItem";
    public static final String SETTINGS_ITEM_SMARTDRIVE_AUTOSTART = "SettingsItemSmartDriveAutostart";
    public static final String SETTINGS_ITEM_SMARTDRIVE_AUTOSTOP_THRESHOLD = "SettingsItemSmartDriveAutostopThreshold";
    public static final String SETTINGS_ITEM_SMARTDRIVE_FEED_DATA = "SettingsItemSmartDriveFeedData";
    public static final String SETTINGS_ITEM_SMARTDRIVE_SPEECH = "SettingsItemSmartDriveSpeech";
    public static final String SETTINGS_ITEM_SMARTDRIVE_TRIP_AUTO_SENDING = "SettingsItemSmartDriveTripAutoSending";
    public static final String SETTINGS_ITEM_TEST_VOICE_RECOGNITION = "SettingsItemTestVoiceRecognition";
    public static final String SETTINGS_ITEM_USER_DEFINED_NOTIFICATIONS = "SettingsItemUserDefinedNotifications";
    /**
     * Item names that may appear on the trip detail pages; getExceptionIDs turns the first five
     * into numeric exception codes and has no case for the remaining three.
     */
    public static final String ITEM_BREAKING = "breaking";
    public static final String ITEM_ACCELERATING = "accelerating";
    public static final String ITEM_IDLING = "idling";
    public static final String ITEM_SPEEDING = "speeding";
    public static final String ITEM_CORNERING = "cornering";
    public static final String ITEM_DURATION = "duration";
    public static final String ITEM_DISTANCE = "distance";
    public static final String ITEM_MAX_SPEED = "maxSpeed";
    /**
     * Values compared with the id field of ScreenAllNotifications layout items;
     * getEnabledNotificationsCount gives DrivingExceptions, SmartDrive and MBeacons a larger
     * weight than the other ids.
     */
    public static final String NOTIFICATIONS_OOA = "OutOfArea";
    public static final String NOTIFICATIONS_SMART_DRIVE = "SmartDrive";
    public static final String NOTIFICATIONS_MBEACONS = "MBeacons";
    public static final String NOTIFICATIONS_GROUP_MESSAGES = "GroupMessages";
    public static final String NOTIFICATIONS_PARKING_METER = "ParkingMeter";
    public static final String NOTIFICATIONS_DRIVING_EXCEPTIONS = "DrivingExceptions";
    public static final String NOTIFICATIONS_PLACE = "Place";
    public static final String NOTIFICATIONS_GAMIFICATION = "Gamification";
    public static final String NOTIFICATIONS_LIFETIME = "notificationLifetime";
    /**
     * Login screen types as found in LoginScreenType; STANDARD_LOGIN_TYPE is what
     * getLoginScreenType returns when the key or any parent object is missing.
     */
    public static final String BANK_ID_LOGIN_TYPE = "BankId";
    private static final String STANDARD_LOGIN_TYPE = "Standard";
    public static final String LOGIN_2_LOGIN_TYPE = "Login2";
    /**
     * UsernameType values for the Login2 screen; login2UsernameInputType falls back to the email
     * variant.
     */
    public static final String LOGIN_2_USERNAME_INPUT_TYPE_NUMBER = "Number";
    public static final String LOGIN_2_USERNAME_INPUT_TYPE_EMAIL = "Email";
    public static final String LOGBOOK_2_TAB_7_DAYS = "days_7";
    public static final String LOGBOOK_2_TAB_30_DAYS = "days_30";
    public static final String DATE_PICKER_TYPE = "DatePicker";
    public static final String DATE_RANGES_TYPE = "DateRanges";

    /**
     * Further side-menu names resolved to classes in getNavigationObjectFromName;
     * PLACE_NOTIFICATIONS_NAVIGATION is also looked up by raw name in
     * hasPlaceNotificationsNavigationItem.
     */
    private static final String TEST_TRIAL_END_SUMMARY = "ScreenTestTrialEndSummary";
    private static final String REGISTRATION_DETAILS = "ScreenRegistrationDetails";
    private static final String PLACE_NOTIFICATIONS_NAVIGATION = "ScreenPlaceNotifications";
    private static final String FUEL_NAVIGATION = "ScreenFuel";
    private static final String VEHICLE_HEALTH_NAVIGATION = "ScreenVehicleHealth";

    /**
     * BLUETOOTH_NAVIGATION also backs bluetoothScreenEnabled, which checks the resolved side-menu
     * list rather than the raw names.
     */
    private static final String BLUETOOTH_NAVIGATION = "ScreenBluetooth";
    private static final String LOYALTY_POINTS_NAVIGATION = "ScreenLoyaltyPoints";
    public static final String RESTRATA_FINANCE_NAVIGATION = "ScreenRestrataFinance";
    private static final String RESTRATA_LEASING_UPCOMING_NAVIGATION = "ScreenRestrataLeasingUpcoming";
    private static final String RESTRATA_LEASING_HISTORY_NAVIGATION = "ScreenRestrataLeasingHistory";
    private static final String AFTER_MARKET_NAVIGATION = "ScreenAfterMarket";

    /**
     * Cache for getExceptionIDs: null until its first call, after which that same list instance is
     * returned on every call, even if it ended up empty.
     */
    private List<Integer> exceptionsList = null;

    /**
     * Used to open the raw resource, resolve string resources and query the telephony service; it
     * is the Context from the call that built the singleton.
     */
    private Context mContext;
    /**
     * Parsed root of the configuration resource; it stays null if reading or parsing failed, so
     * the next accessor call tries to load it again.
     */
    private JSONObject jObject = null;
    /**
     * Keys under a layout object that select a per-vehicle variant; getConfigType decides which of
     * the three applies.
     */
    private static final String CONFIG_TYPE_DEFAULT = "default";
    private static final String CONFIG_TYPE_MHUB = "MHub";
    private static final String CONFIG_TYPE_SOFT = "Soft";

    /**
     * Loads the configuration eagerly so accessors normally find jObject already set; being
     * protected, it can be invoked from getInstance, subclasses or code in the same package.
     */
    protected ConfigurationHelper(Context context) {
        mContext = context;
        readConfigurationFile();
    }



    /**
     * Returns the shared instance, creating it on the first call; later calls ignore their context
     * argument, so the first caller's Context stays in use.
     */
    public static ConfigurationHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConfigurationHelper(context);
        }

        return sInstance;
    }

    /**
     * Builds the flat side-menu list: for each item group it adds a header entry, then one
     * NavigationObject per recognised item name. A named group gets a header with its title,
     * localized when it is one of the four known sections; an unnamed group gets an empty-string
     * header unless it is the first group. For example [{name: Main Screens, items:
     * [ScreenDashboard, ScreenX]}, {items: [ScreenSettings]}] gives [main title header, dashboard,
     * blank header, settings], with the unknown ScreenX dropped.
     */
    public ArrayList<NavigationObject> getNavigationItems() {

        // If loading fails again, getNavigationItemGroups receives null, catches the resulting
        // exception and returns null, so an empty list comes back.
        if (jObject == null) {
            readConfigurationFile();
        }

        JSONArray navigationItemGroups = getNavigationItemGroups(jObject);
        ArrayList<NavigationObject> listItems = new ArrayList<>();

        if(null != navigationItemGroups) {
            JSONArray items;
            for (int i = 0; i < navigationItemGroups.length(); i++) {

                try {
                    // A group without an items array throws here before its header is added, so
                    // the whole group is skipped and the loop moves to the next one.
                    items = ((JSONObject) navigationItemGroups.get(i)).getJSONArray("items");

                    if (((JSONObject) navigationItemGroups.get(i)).has("name")) {
                        listItems.add(new NavigationObject(String.class,
                                getSectionTitleFromName(((JSONObject) navigationItemGroups.get(i)).getString("name"))));
                    } else {
                        if (i != 0) {
                            listItems.add(new NavigationObject(String.class, ""));
                        }
                    }

                    for (int j = 0; j < items.length(); j++) {
                        // Unknown names, and names filtered out by the mapping such as the DTC
                        // screen for a SmartDrive vehicle, come back null and are left out.
                        NavigationObject nObject = getNavigationObjectFromName(items.getString(j));

                        if (nObject != null) {
                            listItems.add(nObject);
                        }
                    }
                } catch (Exception e) {
                    // Errors are handled per group: entries already added from earlier groups, and
                    // items of this group added before the failure, stay in the list.
                    Timber.e("Error parsing navigation items: " + e.toString());
                }
            }
        }
        return listItems;
    }

    /**
     * Returns the top-level object stored under the given key, or null when the key is missing or
     * its value is not a JSON object.
     */
    public JSONObject getConfigItem(String item) {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            JSONObject configItem = jObject.getJSONObject(item);
            return configItem;
        } catch (Exception e) {
            Timber.e("Error parsing navigation object: " + e.toString());
        }

        return null;
    }

    /**
     * Looks up screens.<screenId>; returns null when either level is missing, which
     * getLogbook2Tabs treats as no tab configuration.
     */
    public JSONObject getLayoutForScreen(String screenId) {
        if (jObject == null) {
            readConfigurationFile();
        }

        JSONObject config = null;

        try {
            JSONObject screens = jObject.getJSONObject("screens");
            config = screens.getJSONObject(screenId);
        } catch (Exception e) {
            Timber.e("Error parsing navigation object: " + e.toString());
        }

        return config;
    }

    /**
     * Resolves the items array of a layout in this order: a direct items array, then the variant
     * named by getConfigType, then the variant named by defaultConfigType, then an empty array.
     * For example, with no direct items, a Soft vehicle and layout {MHub: {...}, default: {items:
     * [a]}} where defaultConfigType is default, the Soft lookup misses and [a] is returned. The
     * argument must itself hold a layout object, as the screen objects read elsewhere in this
     * class do.
     */
    public JSONArray getLayoutItems(JSONObject response) {
        JSONArray layoutItems = null;
        try {
            JSONObject layout = response.getJSONObject("layout");

            if (layout.has("items")) {
                layoutItems = layout.getJSONArray("items");
            } else {
                String configType = getConfigType();
                if (layout.has(configType)) {
                    layoutItems = layout.getJSONObject(configType).getJSONArray("items");
                } else {
                    configType = getDefaultConfigType();
                    if (layout.has(configType)){
                        layoutItems = layout.getJSONObject(configType).getJSONArray("items");
                    } else {
                        layoutItems = new JSONArray();
                    }
                }
            }
        } catch (Exception e) {
            layoutItems = new JSONArray();
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return layoutItems;
    }

    /**
     * Reads screens.ScreenLogin.RegisterEnabled; the button counts as visible by default, so true
     * is returned when any level is absent or parsing fails.
     */
    public boolean isRegistrationButtonVisible() {
        if (jObject == null) {
            readConfigurationFile();
        }

        boolean result = true;
        try {
            if (jObject.has("screens")) {
                JSONObject screens = jObject.getJSONObject("screens");
                if (screens.has("ScreenLogin")) {
                    JSONObject loginScreen = screens.getJSONObject("ScreenLogin");
                    if (loginScreen.has("RegisterEnabled")) {
                        result = loginScreen.getBoolean("RegisterEnabled");
                    }
                }
            }
        } catch (Exception e) {
            Timber.e("Error parsing JSON: %s", e.toString());
        }
        return result;
    }

    /**
     * Returns screens.ScreenLogin.LoginScreenType, or the Standard type when that key is absent; a
     * missing screens object throws and takes the same fallback.
     */
    public String getLoginScreenType() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.getJSONObject("screens").has("ScreenLogin") &&
                    jObject.getJSONObject("screens").getJSONObject("ScreenLogin").has("LoginScreenType")) {
                return jObject.getJSONObject("screens").getJSONObject("ScreenLogin").getString("LoginScreenType");
            }
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
            return STANDARD_LOGIN_TYPE;
        }

        return STANDARD_LOGIN_TYPE;
    }

    /**
     * Initial screen name for the Login2 flow from screens.ScreenLogin.InitialScreen, falling back
     * to the ScreenLogin name when absent.
     */
    public String login2InitialScreen() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.getJSONObject("screens").has("ScreenLogin") &&
                    jObject.getJSONObject("screens").getJSONObject("ScreenLogin").has("InitialScreen")) {
                return jObject.getJSONObject("screens").getJSONObject("ScreenLogin").getString("InitialScreen");
            }
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }
        return LOGIN_SCREEN;
    }

    /**
     * UsernameType for the Login2 flow, Email unless the config says otherwise.
     */
    public String login2UsernameInputType() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.getJSONObject("screens").has("ScreenLogin") &&
                    jObject.getJSONObject("screens").getJSONObject("ScreenLogin").has("UsernameType")) {
                return jObject.getJSONObject("screens").getJSONObject("ScreenLogin").getString("UsernameType");
            }
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }
        return LOGIN_2_USERNAME_INPUT_TYPE_EMAIL;
    }

    /**
     * getBoolean throws when the top-level supportMultipleVehicles key is missing, so absence is
     * logged as an error and treated as false.
     */
    public boolean supportMultipleVehicles() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.getBoolean("supportMultipleVehicles");
        } catch (Exception e) {
            Timber.e("Error parsing vehicle selection mode: " + e.toString());
            return false;
        }
    }

    /**
     * Manual trip recording stays enabled unless smartDrive.manualTripRecodingEnabled is present
     * and false.
     */
    public boolean isManualTripRecordingEnabled() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if(jObject.has("smartDrive") && jObject.getJSONObject("smartDrive").has("manualTripRecodingEnabled"))
            {
                return jObject.getJSONObject("smartDrive").getBoolean("manualTripRecodingEnabled");
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file manualTripRecodingEnabled: " + e.toString());
        }

        return true;
    }

    /**
     * Push notifications are off unless the top-level pushNotifications flag is present and true;
     * a value that cannot be read as a boolean takes the catch path, which also returns false.
     */
    public boolean supportPushNotifications() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.has("pushNotifications")) {
                return jObject.getBoolean("pushNotifications");
            }
        } catch (Exception e) {
            Timber.e("Error parsing vehicle selection mode: " + e.toString());
            return false;
        }

        return false;
    }

    /**
     * Reads screens.ScreenLogin.EnsureUser; false when the screen, the key or the screens object
     * is missing.
     */
    public boolean ensureUser() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.getJSONObject("screens").has("ScreenLogin") &&
                    jObject.getJSONObject("screens").getJSONObject("ScreenLogin").has("EnsureUser")) {
                return jObject.getJSONObject("screens").getJSONObject("ScreenLogin").getBoolean("EnsureUser");
            }
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }
        return false;
    }

    /**
     * Reads screens.ScreenLogin.resetPasswordUrl as a boolean flag; false when absent or
     * unreadable as a boolean.
     */
    public boolean resetPasswordUrl() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.getJSONObject("screens").has("ScreenLogin") &&
                    jObject.getJSONObject("screens").getJSONObject("ScreenLogin").has("resetPasswordUrl")) {
                return jObject.getJSONObject("screens").getJSONObject("ScreenLogin").getBoolean("resetPasswordUrl");
            }
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return false;
    }

    /**
     * False unless screens.ScreenLogin.emailOnlyLogin is present and true.
     */
    public boolean emailOnlyLogin() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.getJSONObject("screens").has("ScreenLogin") &&
                    jObject.getJSONObject("screens").getJSONObject("ScreenLogin").has("emailOnlyLogin")) {
                return jObject.getJSONObject("screens").getJSONObject("ScreenLogin").getBoolean("emailOnlyLogin");
            }
        } catch (Exception e) {
            Timber.e("Error parsing emailOnlyLogin JSON: " + e.toString());
        }

        return false;
    }

    /**
     * Same pattern for screens.ScreenLogin.useAmazonCognitoAuth, defaulting to false.
     */
    public boolean useAmazonCognitoAuth() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.getJSONObject("screens").has("ScreenLogin") &&
                    jObject.getJSONObject("screens").getJSONObject("ScreenLogin").has("useAmazonCognitoAuth")) {
                return jObject.getJSONObject("screens").getJSONObject("ScreenLogin").getBoolean("useAmazonCognitoAuth");
            }
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return false;
    }

    /**
     * Same pattern for screens.ScreenLogin.smartDriveRegistration, defaulting to false.
     */
    public boolean useSmartDriveRegistration() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.getJSONObject("screens").has("ScreenLogin") &&
                    jObject.getJSONObject("screens").getJSONObject("ScreenLogin").has("smartDriveRegistration")) {
                return jObject.getJSONObject("screens").getJSONObject("ScreenLogin").getBoolean("smartDriveRegistration");
            }
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return false;
    }

    /**
     * True when screens has a ScreenLogin key, whatever its content; a missing screens object
     * counts as false.
     */
    public boolean hasLoginScreen() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.getJSONObject("screens").has("ScreenLogin");
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return false;
    }

    /**
     * Reads screens.ScreenResetPassword.showNotificationBar; defaults to true when the screen or
     * key is missing.
     */
    public boolean resetPasswordScreenHasActionBar() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.getJSONObject("screens").has("ScreenResetPassword") &&
                    jObject.getJSONObject("screens").getJSONObject("ScreenResetPassword").has("showNotificationBar")) {
                return jObject.getJSONObject("screens").getJSONObject("ScreenResetPassword").getBoolean("showNotificationBar");
            }
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }
        return true;
    }

    /**
     * Presence check for screens.ScreenRegister, working like hasLoginScreen.
     */
    public boolean hasRegisterScreen() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.getJSONObject("screens").has("ScreenRegister");
        } catch (Exception e) {
            Timber.e("Error parsing JSON " + e.toString());
        }
        return false;
    }

    /**
     * Only the existence of a top-level autologin key matters; its value is not inspected.
     */
    public boolean hasAutoLogin() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.has("autologin");
        } catch (Exception e) {
            Timber.e("Error parsing JSON " + e.toString());
        }

        return false;
    }

    /**
     * The banner stays off unless showNoConnectionBanner is present and true.
     */
    public boolean hasNoNetworkBanner() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.has("showNoConnectionBanner")) {
                return jObject.getBoolean("showNoConnectionBanner");
            }
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());

        }

        return false;
    }

    /**
     * The key must be present; a missing or non-boolean requestInitialOdometerReadings throws, is
     * logged and yields false.
     */
    public boolean requestInitialOdometerReadings() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.getBoolean("requestInitialOdometerReadings");
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());

        }

        return false;
    }

    /**
     * Trip details count as enabled when screens.ScreenLogbook.layout has a tripDetailDashboard
     * entry, regardless of its contents; getTripDetailsItems reads the pages inside it.
     */
    public boolean isTripDetailsEnabled() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            JSONObject trip = jObject.getJSONObject("screens").getJSONObject("ScreenLogbook");
            JSONObject tripLayout = trip.getJSONObject("layout");
            return tripLayout.has("tripDetailDashboard");
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
            return false;
        }
    }

    /**
     * Returns tripDetailDashboard.items.pages from the ScreenLogbook layout, or null when any step
     * is missing; getExceptionIDs reads each page as an array of item names.
     */
    public JSONArray getTripDetailsItems() {
        if (jObject == null) {
            readConfigurationFile();
        }

        JSONArray triplayout = null;

        try {
            JSONObject trip = jObject.getJSONObject("screens").getJSONObject("ScreenLogbook");
            JSONObject tripLayout = trip.getJSONObject("layout");
            JSONObject items = tripLayout.getJSONObject("tripDetailDashboard");
            triplayout = items.getJSONObject("items").getJSONArray("pages");
        } catch (Exception e) {
            Timber.e("Error parsing navigation object: " + e.toString());
        }

        return triplayout;
    }

    /**
     * Builds one VehicleDetailsItem per entry of the ScreenVehicleDetails layout, copying its id
     * and type strings. An entry lacking either field aborts the loop, so items read before it are
     * returned and later ones are dropped.
     */
    public ArrayList<VehicleDetailsItem> getVehicleDetailsItems() {
        if (jObject == null) {
            readConfigurationFile();
        }

        JSONObject tripLayout;
        JSONArray items;
        ArrayList<VehicleDetailsItem> vehicleDetailsItems = new ArrayList<>();

        try {
            tripLayout = jObject.getJSONObject("screens").getJSONObject("ScreenVehicleDetails").getJSONObject("layout");
            items = tripLayout.getJSONArray("items");

            for (int i = 0; i < items.length(); i++) {
                JSONObject currentItem = items.getJSONObject(i);
                VehicleDetailsItem vdItem = new VehicleDetailsItem();
                vdItem.identifier = currentItem.getString("id");
                vdItem.type = currentItem.getString("type");

                vehicleDetailsItems.add(vdItem);
            }
        } catch (Exception e) {
            Timber.e("Error parsing navigation object: " + e.toString());
        }

        return vehicleDetailsItems;
    }

    /**
     * Reads showDescriptionToasts from the ScreenVehicleDetails object itself rather than from its
     * layout; false when missing.
     */
    public boolean showDescriptionToasts() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.getJSONObject("screens").getJSONObject("ScreenVehicleDetails").getBoolean("showDescriptionToasts");
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return false;
    }

    /**
     * Translates the item names on the trip detail pages into numeric exception codes, computed
     * once and cached in exceptionsList. For example pages [[accelerating, distance], [speeding]]
     * give [54, 50], since distance has no case in the switch. A page that is not an array is
     * skipped after printing its stack trace, and a name repeated across pages adds its code
     * again.
     */
    public List<Integer> getExceptionIDs() {
        if(exceptionsList != null) {
            return exceptionsList;
        }

        // getTripDetailsItems may return null; the loop condition then ends at once and an empty
        // list is cached for later calls.
        JSONArray tripItems = getTripDetailsItems();
        exceptionsList = new ArrayList<>();
        for (int i = 0; tripItems != null && i < tripItems.length(); i++) {
            try{
                JSONArray exceptions = tripItems.getJSONArray(i);

                if(exceptions != null) {
                    for(int j = 0; j < exceptions.length(); j++) {
                        String ex = exceptions.getString(j);
                        switch(ex) {
                            case ConfigurationHelper.ITEM_ACCELERATING:
                                exceptionsList.add(54);
                                break;
                            case ConfigurationHelper.ITEM_BREAKING:
                                exceptionsList.add(55);
                                break;
                            case ConfigurationHelper.ITEM_CORNERING:
                                exceptionsList.add(56);
                                break;
                            case ConfigurationHelper.ITEM_IDLING:
                                exceptionsList.add(52);
                                break;
                            case ConfigurationHelper.ITEM_SPEEDING:
                                exceptionsList.add(50);
                                break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return exceptionsList;
    }

    /**
     * Returns drawable resource ids for the tutorial images listed in screens.<id>.screens, using
     * ScreenTutorial when id is null. Names unknown to getImageFromId map to 0 and are skipped, so
     * the list can be shorter than the config array or empty; the raw ArrayList holds Integer
     * values.
     */
    public ArrayList getDemoImages(String id) {
        if (jObject == null) {
            readConfigurationFile();
        }

        if (id == null) {
            id = DEMO_NAVIGATION;
        }

        JSONArray demoImagesArray = null;

        try {
            JSONObject demoNavigationObject = jObject.getJSONObject("screens").getJSONObject(id);
            demoImagesArray = demoNavigationObject.getJSONArray("screens");
        } catch (Exception e) {
            Timber.e("Error parsing demo images object: " + e.toString());
        }

        ArrayList demoImagesList = new ArrayList<>();

        if (demoImagesArray != null && demoImagesArray.length() > 0) {
            for (int i = 0; i < demoImagesArray.length(); i++) {
                try {
                    int image = getImageFromId(demoImagesArray.getString(i));

                    if (image != 0) {
                        demoImagesList.add(image);
                    }
                } catch (Exception e) {
                    Timber.e("Error parsing demo image object: " + e.toString());
                }
            }
        }

        return demoImagesList;
    }

    /**
     * Reads screens.ScreenPrevention.datePickerType; null when absent, so callers have to handle a
     * missing type.
     */
    public String getFeedbackDatePickerType() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.getJSONObject("screens").getJSONObject("ScreenPrevention").getString("datePickerType");
        } catch (Exception e) {
            Timber.e("Error parsing feedback date picker type: " + e.toString());
        }

        return null;
    }

    /**
     * Copies screens.ScreenPrevention.layout.items as strings in config order; an empty list when
     * any part of that path is missing.
     */
    public ArrayList<String> getFeedbackDateRanges() {
        if (jObject == null) {
            readConfigurationFile();
        }

        ArrayList<String> ranges = new ArrayList<>();
        try {
            JSONArray items = jObject.getJSONObject("screens").getJSONObject("ScreenPrevention").getJSONObject("layout").getJSONArray("items");

            for (int i = 0; i < items.length(); i++) {
                ranges.add(items.getString(i));
            }
        } catch (Exception e) {
            Timber.e("Error parsing feedback date picker type: " + e.toString());
        }

        return ranges;
    }

    /**
     * selectedItem from the same ScreenPrevention layout; null when absent.
     */
    public String getFeedbackDateRangeSelected() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.getJSONObject("screens").getJSONObject("ScreenPrevention").getJSONObject("layout").getString("selectedItem");
        } catch (Exception e) {
            Timber.e("Error parsing config: " + e.toString());
        }

        return null;
    }

    /**
     * Number of days from screens.ScreenDrivingExceptions.dateRangeInDays, or 30 when the screen
     * or key is missing or the value cannot be read as an int.
     */
    public int getDrivingExceptionsDateRange() {
        int dateRange = 30;

        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.getJSONObject("screens").has("ScreenDrivingExceptions") &&
                    jObject.getJSONObject("screens").getJSONObject("ScreenDrivingExceptions").has("dateRangeInDays")) {
                dateRange = jObject.getJSONObject("screens").getJSONObject("ScreenDrivingExceptions").getInt("dateRangeInDays");
            }
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return dateRange;
    }

    /**
     * Maps each string of screens.ScreenScore.ranges to a DrivingSummary.Span at the same index.
     * An unrecognised string leaves that slot null, so [Week, Fortnight, Year] yields [Week, null,
     * Year]. When the ranges array or its parents are missing, the result is a one-element array
     * whose only entry is null rather than an empty array.
     */
    public DrivingSummary.Span[] getScoreDateRanges() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            JSONArray ranges = jObject.getJSONObject("screens").getJSONObject("ScreenScore").getJSONArray("ranges");
            DrivingSummary.Span[] spans = new DrivingSummary.Span[ranges.length()];
            for (int i = 0; i < ranges.length(); i++) {
                String range = ranges.getString(i);
                if (range.equals(WEEK_RANGE)) {
                    spans[i] = DrivingSummary.Span.Week;
                } else if (range.equals(ConfigurationHelper.MONTH_RANGE)) {
                    spans[i] = DrivingSummary.Span.Month;
                } else if (range.equals(ConfigurationHelper.QUARTER_RANGE)) {
                    spans[i] = DrivingSummary.Span.Quarter;
                } else if (range.equals(ConfigurationHelper.HALF_YEAR_RANGE)) {
                    spans[i] = DrivingSummary.Span.HalfYear;
                } else if (range.equals(ConfigurationHelper.YEAR_RANGE)) {
                    spans[i] = DrivingSummary.Span.Year;
                } else if (range.equals("Day")) {
                    spans[i] = DrivingSummary.Span.Day;
                } else if (range.equals("LastDays")) {
                    spans[i] = DrivingSummary.Span.LastDays;
                }
            }

            return spans;
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return new DrivingSummary.Span[1];
    }

    /**
     * Applies the same string-to-Span mapping to screens.ScreenScore.selectedRange; returns null
     * for an empty, unknown or missing value.
     */
    public DrivingSummary.Span getScoreDateRangeSelected() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            String range = jObject.getJSONObject("screens").getJSONObject("ScreenScore").getString("selectedRange");

            if (!TextUtils.isEmpty(range)) {
                DrivingSummary.Span span = null;
                if (range.equals(WEEK_RANGE)) {
                    span = DrivingSummary.Span.Week;
                } else if (range.equals(ConfigurationHelper.MONTH_RANGE)) {
                    span = DrivingSummary.Span.Month;
                } else if (range.equals(ConfigurationHelper.QUARTER_RANGE)) {
                    span = DrivingSummary.Span.Quarter;
                } else if (range.equals(ConfigurationHelper.HALF_YEAR_RANGE)) {
                    span = DrivingSummary.Span.HalfYear;
                } else if (range.equals(ConfigurationHelper.YEAR_RANGE)) {
                    span = DrivingSummary.Span.Year;
                } else if (range.equals("Day")) {
                    span = DrivingSummary.Span.Day;
                } else if (range.equals("LastDays")) {
                    span = DrivingSummary.Span.LastDays;
                }

                return span;
            } else {
                return null;
            }
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return null;
    }

    /**
     * scoreIndicatorType from ScreenScore; an empty string when absent.
     */
    public String getScoreIndicatorType() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.getJSONObject("screens").getJSONObject("ScreenScore").getString("scoreIndicatorType");
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return "";
    }

    /**
     * endDaysInPast from ScreenScore; 0 when absent.
     */
    public int getScoreEndDaysInPast() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.getJSONObject("screens").getJSONObject("ScreenScore").getInt("endDaysInPast");
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return 0;
    }

    /**
     * Uses ScreenDrivingExceptions.endDaysInPast when present, otherwise takes the score screen's
     * value, which itself falls back to 0.
     */
    public int getDrivingExceptionsEndDaysInPast() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.getJSONObject("screens").getJSONObject("ScreenDrivingExceptions").getInt("endDaysInPast");
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return getScoreEndDaysInPast();
    }

    /**
     * The types array under screens.ScreenIDGarages.layout; null when any level is absent.
     */
    public JSONArray getTypesOfWork() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.getJSONObject("screens").getJSONObject("ScreenIDGarages").getJSONObject("layout").getJSONArray("types");
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }
        return null;
    }

    /**
     * Presence check for the top-level smartDrive section, without the account and trial checks
     * that isSmartDriveEnabled adds.
     */
    public boolean isSmartDriveEnabledInConfig() {
        if (jObject == null) {
            readConfigurationFile();
        }

        return jObject.has("smartDrive");
    }

    /**
     * SmartDrive counts as enabled only when the config has a smartDrive section and either the
     * application or the portal client reports at least one SmartDrive unit for the user. As a
     * side effect it turns off trip auto-start when a logged-in user has no unit, or when
     * afterTrialPeriodShutdown is on and the trial has ended. The trial branch does not change the
     * return value, so a user with a unit can get true after auto-start was disabled.
     */
    public boolean isSmartDriveEnabled() {
        if (jObject == null) {
            readConfigurationFile();
        }

        boolean smartDriveEnabled;

        try {
            if(jObject.has("smartDrive")) {
                smartDriveEnabled = MyApplication.getInstance().userHasAtLeastOneSmartDriveUnit() || PortalApiClient.getInstance().userHasAtLeastOneSmartDriveUnit();

                // Operator precedence groups this as (no unit and logged in) or (trial shutdown
                // configured and trial over).
                if(!smartDriveEnabled && MyApplication.getInstance().isLoggedIn()
                        || (afterTrialPeriodShutdownEnabled() && SmartDriveHelper.INSTANCE.trialPeriodHasEnded(mContext))) {
                    SmartDriveHelper.INSTANCE.disableTripAutoStart(mContext);
                }

                return smartDriveEnabled;
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file isSmartDriveEnabled: " + e.toString());
        }

        return false;
    }

    /**
     * smartDrive.enableTripAutoSending, false when the section or key is absent.
     */
    public boolean isTripAutoSendingEnabled() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if(jObject.has("smartDrive") &&
                    jObject.getJSONObject("smartDrive").has("enableTripAutoSending")) {
                return jObject.getJSONObject("smartDrive").getBoolean("enableTripAutoSending");
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file isTripAutoSendingEnabled: " + e.toString());
        }

        return false;
    }

    /**
     * smartDrive.enableTripJoining; unlike most smartDrive flags it defaults to true.
     */
    public boolean isTripJoiningEnabled() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if(jObject.has("smartDrive") &&
                    jObject.getJSONObject("smartDrive").has("enableTripJoining")) {
                return jObject.getJSONObject("smartDrive").getBoolean("enableTripJoining");
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file isTripJoiningEnabled: " + e.toString());
        }

        return true;
    }

    /**
     * smartDrive.afterTrialPeriodShutdown, default false; isSmartDriveEnabled consults it before
     * disabling auto-start.
     */
    public boolean afterTrialPeriodShutdownEnabled() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if(jObject.has("smartDrive") &&
                    jObject.getJSONObject("smartDrive").has("afterTrialPeriodShutdown")) {
                return jObject.getJSONObject("smartDrive").getBoolean("afterTrialPeriodShutdown");
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file afterTrialPeriodShutdownEnabled: " + e.toString());
        }

        return false;
    }

    /**
     * Returns the raw smartDrive object, or null when the section is absent; the threshold getters
     * further down read from it.
     */
    public JSONObject getSmartDriveSettings() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if(jObject.has("smartDrive")) {
                return jObject.getJSONObject("smartDrive");
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file getSmartDriveSettings: " + e.toString());
        }

        return null;
    }

    /**
     * smartDrive.motEnabled, default false.
     */
    public boolean isMOTEnabled() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if(jObject.has("smartDrive") &&
                    jObject.getJSONObject("smartDrive").has("motEnabled")) {
                return jObject.getJSONObject("smartDrive").getBoolean("motEnabled");
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file motEnabled: " + e.toString());
        }

        return false;
    }

    /**
     * Top-level flurryEnabled flag, default false.
     */
    public boolean isFlurryEnabled() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.has("flurryEnabled")) {
                return jObject.getBoolean("flurryEnabled");
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file isFlurryEnabled: " + e.toString());
        }

        return false;
    }

    /**
     * Logging counts as enabled whenever a top-level logging key exists; its numberOfDays and
     * logLevel are read by the next two methods, each defaulting to 0.
     */
    public boolean isLoggingEnabled() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.has("logging")) {
                return true;
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file logging: " + e.toString());
        }

        return false;
    }

    /**
     * logging.numberOfDays; 0 when logging or the key is absent.
     */
    public int getNumberOfDaysToLog() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if(jObject.has("logging") && jObject.getJSONObject("logging").has("numberOfDays")) {
                return jObject.getJSONObject("logging").getInt("numberOfDays");
            }
        } catch(Exception e) {
            Timber.e("Error parsing config file logging: " + e.toString());
        }

        return 0;
    }

    /**
     * logging.logLevel; 0 when logging or the key is absent.
     */
    public int getLogLevel() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if(jObject.has("logging") && jObject.getJSONObject("logging").has("logLevel")) {
                return jObject.getJSONObject("logging").getInt("logLevel");
            }
        } catch(Exception e) {
            Timber.e("Error parsing config file logging: " + e.toString());
        }

        return 0;
    }

    /**
     * voiceControlEnabled defaults to true, so voice control stays on unless the flag is present
     * and false.
     */
    public boolean isVoiceControlEnabled() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.has("voiceControlEnabled")) {
                return jObject.getBoolean("voiceControlEnabled");
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file isVoiceControlEnabled: " + e.toString());
        }

        return true;
    }

    /**
     * showCongratsScreen, default false.
     */
    public boolean shouldShowCongratsScreen() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.has("showCongratsScreen")) {
                return jObject.getBoolean("showCongratsScreen");
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file shouldShowCongratsScreen: " + e.toString());
        }

        return false;
    }

    /**
     * As with logging, only the presence of the snapToRoads key matters here; its fields are read
     * by the three isSnapOnRoads methods below.
     */
    public boolean isSnapOnRoadsEnabled() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.has("snapToRoads")) {
                return true;
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file isSnapOnRoadsEnabled: " + e.toString());
        }

        return false;
    }

    /**
     * Chooses the map provider from the network country: Baidu when the ISO code is CN, Google
     * otherwise, including when the code could not be read and is empty.
     */
    public String getMapType() {

        String country = getCountyCode();
        return "CN".equals(country) ? "Baidu" : "Google";
    }

    /**
     * Returns the upper-cased ISO country code of the current mobile network, or an empty string
     * when the telephony lookup throws, such as when the service or the code is null.
     */
    private String getCountyCode() {
        try {
            TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String networkCountyCode = manager.getNetworkCountryIso();

            return networkCountyCode.toUpperCase();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * snapToRoads.switchEnabled; false when the section or key is missing.
     */
    public boolean isSnapOnRoadsSwitchEnabled() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.getJSONObject("snapToRoads").getBoolean("switchEnabled");
        } catch (Exception e) {
            Timber.e("Error parsing config file isSnapOnRoadsSwitchEnabled: " + e.toString());
        }

        return false;
    }

    /**
     * snapToRoads.enabled, with the same fallback to false.
     */
    public boolean isSnapOnRoadsStateEnabled() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.getJSONObject("snapToRoads").getBoolean("enabled");
        } catch (Exception e) {
            Timber.e("Error parsing config file in isSnapOnRoadsStateEnabled: " + e.toString());
        }

        return false;
    }

    /**
     * snapToRoads.testingMode, with the same fallback to false.
     */
    public boolean isSnapOnRoadsTestingMode() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.getJSONObject("snapToRoads").getBoolean("testingMode");
        } catch (Exception e) {
            Timber.e("Error parsing config file: " + e.toString());
        }

        return false;
    }

    /**
     * hideCompleteButton under screens.ScreenUpcomingServices, default false.
     */
    public boolean upcomingServicesHideCompleteButton() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.getJSONObject("screens").has("ScreenUpcomingServices") &&
                    jObject.getJSONObject("screens").getJSONObject("ScreenUpcomingServices").has("hideCompleteButton")) {
                return jObject.getJSONObject("screens").getJSONObject("ScreenUpcomingServices").getBoolean("hideCompleteButton");
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file: " + e.toString());
        }

        return false;
    }

    /**
     * hidePrice under the same screen, also default false.
     */
    public boolean upcomingServicesHidePrice() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.getJSONObject("screens").has("ScreenUpcomingServices") &&
                    jObject.getJSONObject("screens").getJSONObject("ScreenUpcomingServices").has("hidePrice")) {
                return jObject.getJSONObject("screens").getJSONObject("ScreenUpcomingServices").getBoolean("hidePrice");
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file: " + e.toString());
        }

        return false;
    }

    /**
     * Reads ScreenServiceHistory.ServiceJobDetails.disableDateChange. If the screen exists without
     * ServiceJobDetails, getJSONObject throws inside the condition and the catch path returns
     * false.
     */
    public boolean serviceHistoryDisableDateChange() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.getJSONObject("screens").has("ScreenServiceHistory") &&
                    jObject.getJSONObject("screens").getJSONObject("ScreenServiceHistory").getJSONObject("ServiceJobDetails").has("disableDateChange")) {
                return jObject.getJSONObject("screens").getJSONObject("ScreenServiceHistory").getJSONObject("ServiceJobDetails").getBoolean("disableDateChange");
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file: " + e.toString());
        }

        return false;
    }

    /**
     * Same path as serviceHistoryDisableDateChange, but each level is checked with has, so a
     * missing ServiceJobDetails falls through to false without an exception.
     */
    public boolean serviceHistoryEditableOdometer() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.getJSONObject("screens").has("ScreenServiceHistory")) {
                if (jObject.getJSONObject("screens").getJSONObject("ScreenServiceHistory").has("ServiceJobDetails")) {
                    if (jObject.getJSONObject("screens").getJSONObject("ScreenServiceHistory").getJSONObject("ServiceJobDetails").has("odometerIsEditable")) {
                        return jObject.getJSONObject("screens").getJSONObject("ScreenServiceHistory").getJSONObject("ServiceJobDetails").getBoolean("odometerIsEditable");
                    }
                }
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file: " + e.toString());
        }

        return false;
    }

    /**
     * Name of the layout variant to use when the vehicle's own config type has none, from
     * top-level defaultConfigType; when it is absent the null result makes the fallback lookups in
     * getLayoutItems and getNavigationItemGroups find nothing.
     */
    public String getDefaultConfigType() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.getString("defaultConfigType");
        } catch (Exception e) {
            Timber.e("Error parsing config file: " + e.toString());
        }

        return null;
    }

    /**
     * Picks the layout variant from the insured vehicle: Soft when insuredVehicleIsSmartDrive is
     * true, MHub when some other vehicle type is set, default when there is no type. The
     * SmartDrive check comes first, so a SmartDrive vehicle that also has a type still gets Soft.
     */
    public String getConfigType() {
        if (MyApplication.getInstance().insuredVehicleIsSmartDrive()) {
            return CONFIG_TYPE_SOFT;
        }

        if (MyApplication.getInstance().getInsuredVehicleType() != null) {
            return CONFIG_TYPE_MHUB;
        }

        return CONFIG_TYPE_DEFAULT;
    }

    /**
     * eCallEnabled under screens.ScreenECallBCall; defaults to true.
     */
    public boolean eCallAvailable() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.getJSONObject("screens").has("ScreenECallBCall") &&
                    jObject.getJSONObject("screens").getJSONObject("ScreenECallBCall").has("eCallEnabled")) {
                return jObject.getJSONObject("screens").getJSONObject("ScreenECallBCall").getBoolean("eCallEnabled");
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file: " + e.toString());
        }

        return true;
    }

    /**
     * The link string under screens.ScreenEmergencyLink; null when the screen or the link is
     * absent.
     */
    public String getEmergencyLink() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.getJSONObject("screens").has("ScreenEmergencyLink")) {
                JSONObject emergencyLink = jObject.getJSONObject("screens").getJSONObject("ScreenEmergencyLink");

                if(emergencyLink.has("link")) {
                    return emergencyLink.getString("link");
                }
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file: " + e.toString());
        }

        return null;
    }

    /**
     * bCallEnabled under the same screen, also defaulting to true.
     */
    public boolean bCallAvailable() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.getJSONObject("screens").has("ScreenECallBCall") &&
                    jObject.getJSONObject("screens").getJSONObject("ScreenECallBCall").has("bCallEnabled")) {
                return jObject.getJSONObject("screens").getJSONObject("ScreenECallBCall").getBoolean("bCallEnabled");
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file: " + e.toString());
        }

        return true;
    }

    /**
     * Answered from the resolved side-menu list, so the screen must appear in the configured
     * groups and map to a NavigationObject.
     */
    public boolean serviceHistoryAvailable() {
        return isScreenAvailable(SERVICE_HISTORY_NAVIGATION);
    }

    /**
     * True only when ScreenTutorial has both showOnce and isFirstScreen, with showOnce true and
     * isFirstScreen false; a tutorial configured as the first screen is not shown again after
     * login.
     */
    public boolean shouldShowTutorialScreenAfterLogin() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.getJSONObject("screens").has("ScreenTutorial") &&
                    jObject.getJSONObject("screens").getJSONObject("ScreenTutorial").has("showOnce") &&
                    jObject.getJSONObject("screens").getJSONObject("ScreenTutorial").has("isFirstScreen")) {

                return jObject.getJSONObject("screens").getJSONObject("ScreenTutorial").getBoolean("showOnce") &&
                        !jObject.getJSONObject("screens").getJSONObject("ScreenTutorial").getBoolean("isFirstScreen");

            }
        } catch (Exception e) {
            Timber.e("Error parsing config file: " + e.toString());
        }

        return false;
    }

    /**
     * Like serviceHistoryAvailable, answered from the resolved navigation list.
     */
    public boolean bluetoothScreenEnabled() {
        return isScreenAvailable(BLUETOOTH_NAVIGATION);
    }


    /**
     * The iBeacon flags live under smartDrive.iBeacons; optBoolean returns false when a key is
     * missing or not a boolean, so each of the three beacon accessors defaults to false.
     */
    public boolean isIBeaconTripAutoSendingEnabled() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.has("smartDrive") &&
                    jObject.getJSONObject("smartDrive").has("iBeacons")) {
                JSONObject beaconsObject = jObject.getJSONObject("smartDrive").getJSONObject("iBeacons");

                return beaconsObject.optBoolean("tripAutoSendingEnabled");
            }
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return false;
    }

    /**
     * smartDrive.iBeacons.recordTripsWithBeaconOnly, with the same optBoolean default of false.
     */
    public boolean recordTripsOnlyIfBeaconInRange() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.has("smartDrive") &&
                    jObject.getJSONObject("smartDrive").has("iBeacons")) {
                JSONObject beaconsObject = jObject.getJSONObject("smartDrive").getJSONObject("iBeacons");

                return beaconsObject.optBoolean("recordTripsWithBeaconOnly");
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file recordTripsOnlyIfBeaconInRange: " + e.toString());
        }

        return false;
    }

    /**
     * smartDrive.iBeacons.activitiesEnabled, also false by default.
     */
    public boolean isIBeaconActivitiesEnabled() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.has("smartDrive") &&
                    jObject.getJSONObject("smartDrive").has("iBeacons")) {
                JSONObject beaconsObject = jObject.getJSONObject("smartDrive").getJSONObject("iBeacons");

                return beaconsObject.optBoolean("activitiesEnabled");
            }
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return false;
    }

    /**
     * vehicleSharingEnabled, false when absent; a value that cannot be read as a boolean raises a
     * JSONException, which is logged and also gives false.
     */
    public boolean isVehicleSharingEnabled() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            boolean vehicleSharingEnable;

            if (jObject.has("vehicleSharingEnabled")) {
                vehicleSharingEnable = jObject.getBoolean("vehicleSharingEnabled");
                return vehicleSharingEnable;
            }
        } catch (JSONException e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return false;
    }



    /**
     * Reads deviceServicePermissions.showPermissionWizard; false when the section or flag is
     * missing.
     */
    public boolean isIntroScreenEnabled() {
        if (jObject == null) {
            readConfigurationFile();
        }

        boolean showPermissionWizard;

                try {
                    showPermissionWizard = jObject
                            .getJSONObject("deviceServicePermissions")
                            .getBoolean("showPermissionWizard");
                } catch (JSONException e) {
                    Timber.e("Error parsing JSON: " + e.toString());
                    return false;
                }

        return showPermissionWizard;
        }

    /**
     * Permission names from deviceServicePermissions.requiredPermissions, in config order; an
     * empty list when the section or array is missing.
     */
    public List<String> getIntroScreenRequiredPermissionsList() {

        List<String> requiredPermissions = new ArrayList<>();
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            JSONArray jArray = jObject
                    .getJSONObject("deviceServicePermissions")
                    .getJSONArray("requiredPermissions");
            for (int i = 0; i < jArray.length(); i++) {
                requiredPermissions.add(jArray.getString(i));
            }
        } catch (JSONException e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return requiredPermissions;
        }

    /**
     * True when groupName appears in the top-level voiceControlMessageGroupsEnabled array,
     * compared case-sensitively; setVoiceMessageGroupsDefaultValues passes enum constant names
     * here.
     */
    public boolean isVoiceControlMessageGroupEnabled(String groupName)
    {
        if(jObject == null)
        {
            readConfigurationFile();
        }
        try
        {
            if (jObject.has("voiceControlMessageGroupsEnabled")) {
                JSONArray voiceMessagesGroups = jObject.getJSONArray("voiceControlMessageGroupsEnabled");

                for(int i = 0; i< voiceMessagesGroups.length(); i++)
                {
                    if(voiceMessagesGroups.getString(i).equals(groupName))
                    {
                        return true;
                    }
                }
            }
        }
        catch (JSONException e)
        {
            Timber.e(e, "Error parsing JSON:");
        }
        return false;
    }

    /**
     * gamificationEnabled has to be present and readable as a boolean; otherwise the result is
     * false.
     */
    public boolean isGamificationEnabled() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            boolean gamificationEnabled = jObject.getBoolean("gamificationEnabled");
            return gamificationEnabled;
        } catch (JSONException e) {
            Timber.e(e, "Error parsing JSON:");
        }
        return false;
    }

    // Remote diagnostics enable/disable
    public boolean isRemoteDiagnosticsEnabled() {
        // Searches the raw item names in the side-menu groups rather than the resolved list, so
        // the result depends only on configuration and not on vehicle-specific filtering.
        String name = REMOTE_DIAGNOSTICS_NAVIGATION;
        return hasNavigationItem(name);
    }

    // ######## LOCAL METHODS ########

    private void readConfigurationFile() {
        // Reads the raw configuration resource byte by byte into memory, then parses it as one
        // JSON object; toString decodes the bytes with the platform default charset. If reading
        // throws partway, parsing still runs on the bytes collected so far, and a parse failure
        // leaves jObject as it was.
        InputStream inputStream = mContext.getResources().openRawResource(R.raw.configuration);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            int i = inputStream.read();
            while (i != -1)
            {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            Timber.e("Error parsing configuration file: " + e.toString());
        }

        try {
            jObject = new JSONObject(byteArrayOutputStream.toString());
        } catch (Exception e) {
            Timber.e("Error parsing configuration file: " + e.toString());
        }
    }

    /**
     * Maps a tutorial image name to its drawable; 0 marks an unknown name, which getDemoImages
     * filters out.
     */
    private int getImageFromId(String id) {
        switch (id) {
            case FIRST_DEMO_IMAGE:
                return R.drawable.tutorial_screen1;
            case SECOND_DEMO_IMAGE:
                return R.drawable.tutorial_screen2;
            case THIRD_DEMO_IMAGE:
                return R.drawable.tutorial_screen3;
            case FOURTH_DEMO_IMAGE:
                return R.drawable.tutorial_screen4;
            case FIFTH_DEMO_IMAGE:
                return R.drawable.tutorial_screen5;
            default:
                return 0;
        }
    }

    /**
     * Localizes the four built-in section names; any other group name is shown as written in the
     * config.
     */
    private String getSectionTitleFromName(String sectionTitle) {
        switch (sectionTitle) {
            case MAIN_SECTION_TITLE:
                return mContext.getString(R.string.title_main_section);
            case FEATURES_SECTION_TITLE:
                return mContext.getString(R.string.title_features_section);
            case OTHER_SECTION_TITLE:
                return mContext.getString(R.string.title_other_section);
            case TOOLS_SECTION_TITLE:
                return mContext.getString(R.string.title_tools);
            default:
                return sectionTitle;
        }
    }

    /**
     * Maps one side-menu name to a NavigationObject holding the target fragment or activity class,
     * the name itself as id, a localized title and an icon. Returns null for unknown names and for
     * screens filtered out for the current vehicle, which getNavigationItems leaves out.
     */
    private NavigationObject getNavigationObjectFromName(String name) {

        switch (name) {
            case DASHBOARD_NAVIGATION:
                return new NavigationObject(DashboardFragment.class, name,
                        mContext.getString(R.string.title_dashboard),
                        R.drawable.ic_menu_dashboard);
            case DASHBOARD_NAVIGATION_2:
                return new NavigationObject(DashboardFragment2.class, name,
                        mContext.getString(R.string.title_dashboard),
                        R.drawable.ic_menu_dashboard);
            // The trips entry uses TripSwitchFragment only when SmartDrive is enabled and the
            // insured vehicle is a SmartDrive one; building this entry calls isSmartDriveEnabled,
            // which may disable trip auto-start each time.
            case LOGBOOK_NAVIGATION:

                if (isSmartDriveEnabled() &&
                        MyApplication.getInstance().insuredVehicleIsSmartDrive()){

                    return new NavigationObject(TripSwitchFragment.class, name,
                            mContext.getString(R.string.title_trips),
                            R.drawable.ic_menu_logbook);

                } else {
                    return new NavigationObject(TripFragment.class, name,
                            mContext.getString(R.string.title_trips),
                            R.drawable.ic_menu_logbook);
                }
            case LOGBOOK_2_NAVIGATION:
                return new NavigationObject(Logbook2Fragment.class, name,
                        mContext.getString(R.string.title_trips),
                        R.drawable.ic_menu_logbook_2);
            case ACA_LOGBOOK_NAVIGATION:
                return new NavigationObject(ACATripFragment.class, name,
                        mContext.getString(R.string.title_trips),
                        R.drawable.ic_menu_logbook);
            case NOTIFICATIONS_NAVIGATION:
                return new NavigationObject(NotificationFragment.class, name,
                        mContext.getString(R.string.title_notifications),
                        R.drawable.ic_menu_notifications);
            case ALL_NOTIFICATIONS_NAVIGATION:
                return new NavigationObject(AllNotificationsFragment.class, name,
                        mContext.getString(R.string.title_all_notifications),
                        R.drawable.ic_menu_notifications);
            case DRIVING_EXCEPTIONS_NAVIGATION:
                return new NavigationObject(TeenSafetyFragment.class, name,
                        mContext.getString(R.string.title_driving_exceptions),
                        R.drawable.ic_menu_notifications);
            case SCORE_NAVIGATION:
                return new NavigationObject(DriverRatingFragment.class, name,
                        mContext.getString(R.string.title_score),
                        R.drawable.ic_menu_score);
            case LOCATION_NAVIGATION:
                // The class for this location entry is returned by BaiduHelper given the context,
                // while LOCATION_NAVIGATION_2 always uses LocationFragment.
                return new NavigationObject(BaiduHelper.getVehicleLocationClass(mContext), name,
                        mContext.getString(R.string.title_locate),
                        R.drawable.ic_menu_location);
            case LOCATION_NAVIGATION_2:
                return new NavigationObject(LocationFragment.class, name,
                        mContext.getString(R.string.title_locate),
                        R.drawable.ic_menu_location);
            case PARKING_METER_NAVIGATION:
                return new NavigationObject(ParkingMeterActivity.class, name,
                        mContext.getString(R.string.title_parking_meter),
                        R.drawable.ic_menu_parking_meter);
            case SERVICE_HISTORY_NAVIGATION:
                return new NavigationObject(ServiceHistoryFragment.class, name,
                        mContext.getString(R.string.title_service_history),
                        R.drawable.ic_menu_service_history);
            case UPCOMING_SERVICES_NAVIGATION:
                return new NavigationObject(UpcomingServiceFragment.class, name,
                        mContext.getString(R.string.title_upcoming_services),
                        R.drawable.ic_menu_upcomming_services);
            case DTC_NAVIGATION:
                // DTC is hidden for SmartDrive vehicles: the null return removes it from the menu
                // and makes isScreenAvailable report it missing.
                if(!MyApplication.getInstance().insuredVehicleIsSmartDrive()) {
                    return new NavigationObject(DtcFragment.class, name,
                            mContext.getString(R.string.title_dtc),
                            R.drawable.ic_menu_dtc);
                }
                return null;
            case SETTINGS_NAVIGATION:
                return new NavigationObject(SettingsActivity.class, name,
                        mContext.getString(R.string.title_settings),
                        R.drawable.ic_menu_settings);
            // The logout, external app and claim entries carry String.class as their class, the
            // same class used for section headers in getNavigationItems, with their name as id.
            case LOGOUT_NAVIGATION:
                return new NavigationObject(String.class, name,
                        mContext.getString(R.string.action_logout),
                        R.drawable.ic_menu_logout);
            case VEHICLE_DETAILS_NAVIGATION:
                return new NavigationObject(VehicleDetailsActivity.class, name,
                        mContext.getString(R.string.action_bar_text_vehicle_details),
                        R.drawable.ic_menu_vehicle_details);
            case PREVENTION_NAVIGATION:
                return new NavigationObject(FeedbackFragment.class, name,
                        mContext.getString(R.string.title_feedback),
                        R.drawable.ic_menu_preventaion);
            case ID_GARAGES_NAVIGATION:
                return new NavigationObject(IdGaragesActivity.class, name,
                        mContext.getString(R.string.title_id_garages),
                        R.drawable.ic_id_garages);
            case ECALL_BCALL_NAVIGATION:
                return new NavigationObject(EmergencyCallFragment.class, name,
                        mContext.getString(R.string.title_ecall_bcall),
                        R.drawable.ic_menu_ecall_bcall);
            case EMERGENCY_LINK_NAVIGATION:
                // Uses the same title and icon as ECALL_BCALL_NAVIGATION but opens
                // EmergencyLinkFragment.
                return new NavigationObject(EmergencyLinkFragment.class, name,
                        mContext.getString(R.string.title_ecall_bcall),
                        R.drawable.ic_menu_ecall_bcall);
            case DEMO_NAVIGATION:
                return new NavigationObject(DemoActivity.class, name,
                        mContext.getString(R.string.title_tutorial),
                        R.drawable.ic_menu_upcomming_services);
            case SCORE_II_NAVIGATION:
                return new NavigationObject(ScoreSwitchFragment.class, name,
                        mContext.getString(R.string.title_score),
                        R.drawable.ic_menu_score);
            case TROPHY_CABINET:
                return new NavigationObject(TrophiesCabinetFragment.class, name,
                        mContext.getString(R.string.title_trophy_cabinet),
                        R.drawable.ic_menu_trophy_cabinet);
            case TROPHY_CABINET_IMAGE:
                return new NavigationObject(TrophiesCabinetImageFragment.class, name,
                        mContext.getString(R.string.title_trophy_cabinet),
                        R.drawable.ic_menu_trophy_cabinet);
            case ACA_SCORE_NAVIGATION:
                return new NavigationObject(ACAScoreFragment.class, name,
                        mContext.getString(R.string.title_score),
                        R.drawable.ic_menu_score);
            case ACA_CONTACTS_NAVIGATION:
                return new NavigationObject(ACAContactsFragment.class, name,
                        mContext.getString(R.string.title_contacts),
                        R.drawable.ic_menu_ecall_bcall);
            case ACA_DASHBOARD_NAVIGATION:
                return new NavigationObject(ACADashboardFragment.class, name,
                        mContext.getString(R.string.title_dashboard),
                        R.drawable.ic_menu_dashboard);
            case ACA_VEHICLE_DETAILS_NAVIGATION:
                return new NavigationObject(ACAVehicleDetailsFragment.class, name,
                        mContext.getString(R.string.action_bar_text_vehicle_details),
                        R.drawable.ic_menu_vehicle_details);
            case ACA_HISTORY_NAVIGATION:
                return new NavigationObject(ACAHistoryFragment.class, name,
                        mContext.getString(R.string.title_history),
                        R.drawable.ic_menu_service_history);
            case IBEACONS_SCREEN:
                return new NavigationObject(BeaconsFragment.class, name,
                        mContext.getString(R.string.pref_i_beacons),
                        R.drawable.ic_menu_beacon);
            case VEHICLE_SHARING_NAVIGATION:
                return new NavigationObject(SharesActivity.class, name,
                        mContext.getString(R.string.title_vehicle_sharing),
                        R.drawable.ic_vehicle_sharing);
            case POI_NAVIGATION:
                return new NavigationObject(PoiListFragment.class, name,
                        mContext.getString(R.string.title_poi),
                        R.drawable.ic_menu_poi);
            case PLACE_NOTIFICATIONS_NAVIGATION:
                return new NavigationObject(PlaceNotificationsFragment.class, name,
                        mContext.getString(R.string.title_place_notifications),
                        R.drawable.ic_menu_poi);
            case LOYALTY_POINTS_NAVIGATION:
                return new NavigationObject(LoyaltyPointsFragment.class, name,
                        mContext.getString(R.string.title_loyalty_points),
                        R.drawable.ic_loyalty_points);
            case TEST_TRIAL_END_SUMMARY:
                return new NavigationObject(HeritageTrialSummaryFragment.class, name,
                        mContext.getString(R.string.title_test_trial_end),
                        R.drawable.ic_menu_dashboard);
            case REGISTRATION_DETAILS:
                return new NavigationObject(HeritageRegistrationDetailsFragment.class, name,
                        mContext.getString(R.string.title_registration_details),
                        R.drawable.ic_menu_vehicle_details);
            case FUEL_NAVIGATION:
                return new NavigationObject(FuelSummaryFragment.class, name,
                        mContext.getString(R.string.title_fuel),
                        R.drawable.ic_menu_settings);

            case REMOTE_DIAGNOSTICS_NAVIGATION:
                return new NavigationObject(RDMainFragment.class, name,
                        mContext.getString(R.string.title_remote_diagnostics),
                    R.drawable.ic_menu_vehicle_details);

            case VEHICLE_HEALTH_NAVIGATION:
                return new NavigationObject(VehicleHealthFragment.class, name,
                        mContext.getString(R.string.title_vehicle_health),
                        R.drawable.ic_menu_vehicle_health);

            case BLUETOOTH_NAVIGATION:
                return new NavigationObject(BluetoothFragment.class, name,
                        mContext.getString(R.string.title_bluetooth),
                        R.drawable.ic_menu_beacon);
            case AFTER_MARKET_NAVIGATION:
                return new NavigationObject(AfterMarketFragment.class, name,
                        mContext.getString(R.string.title_after_market),
                        R.drawable.ic_menu_settings);

            case RESTRATA_FINANCE_NAVIGATION:
                return new NavigationObject(RestrataFinanceFragment.class, name,
                        mContext.getString(R.string.title_finance),
                        R.drawable.ic_menu_finance );

            case RESTRATA_LEASING_UPCOMING_NAVIGATION:
                // The leasing entries reuse the upcoming services and service history titles and
                // icons.
                return new NavigationObject(RestrataLeasingUpcomingFragment.class, name,
                        mContext.getString(R.string.title_upcoming_services),
                        R.drawable.ic_menu_upcomming_services);

            case RESTRATA_LEASING_HISTORY_NAVIGATION:
                return new NavigationObject(RestrataLeasingHistoryFragment.class, name,
                        mContext.getString(R.string.title_service_history),
                        R.drawable.ic_menu_service_history);

            case TIQ_APP_NAVIGATION:
                return new NavigationObject(String.class, name,
                        mContext.getString(R.string.action_tiq_app),
                        R.drawable.ic_menu_ext_app);

            case CLAIM_NAVIGATION:
                return new NavigationObject(String.class, name, mContext.getString(R.string.action_claim),
                        R.drawable.ic_menu_claim);


            default:
                return null;
        }

    }

    /**
     * Rebuilds the whole side-menu list on each call and compares ids case-insensitively; the
     * rebuild re-runs getNavigationObjectFromName, including its SmartDrive checks and side
     * effects.
     */
    public boolean isScreenAvailable(String screen) {
        ArrayList<NavigationObject> screens = getNavigationItems();

        for (NavigationObject object : screens) {
            if ((object.id != null) &&
                    (object.id.equalsIgnoreCase(screen))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Seeds the voice message group preferences once, guarded by a stored flag: MOT and
     * DAILY_QUOTES_LIST start off, FEEDBACK and DAILY_QUOTES_GROUP follow the configured
     * voiceControlMessageGroupsEnabled list by enum name, and every other group starts on.
     */
    public void setVoiceMessageGroupsDefaultValues() {
        if (!MyApplication.getInstance().getBooleanPreference("PREF_VOICE_MESSAGES_DEFAULT_SETTINGS_SET", false)) {
            for (VoiceMessageGroup voiceMessageGroup : VoiceMessageGroup.values()) {
                switch (voiceMessageGroup) {
                    case MOT:
                    case DAILY_QUOTES_LIST:
                        MyApplication.getInstance().setBooleanPreference(voiceMessageGroup.getPreferenceKey(), false);
                        break;
                    case FEEDBACK:
                    case DAILY_QUOTES_GROUP:
                        MyApplication.getInstance().setBooleanPreference(voiceMessageGroup.getPreferenceKey(), isVoiceControlMessageGroupEnabled(voiceMessageGroup.name()));
                        break;
                    default:
                        MyApplication.getInstance().setBooleanPreference(voiceMessageGroup.getPreferenceKey(), true);
                        break;
                }
            }
            // The flag is written after the loop, so the defaults are applied again on a later
            // call if the loop did not complete.
            MyApplication.getInstance().setBooleanPreference("PREF_VOICE_MESSAGES_DEFAULT_SETTINGS_SET", true);
        }
    }

    /**
     * Finds the side-menu item groups under navigation.sideMenu.layout, trying the same order as
     * getLayoutItems: a direct itemGroups array, then the variant for getConfigType, then the
     * defaultConfigType variant. When the layout exists but nothing matches, it returns an empty
     * array; when the navigation path is missing, the argument is null or a chosen variant lacks
     * itemGroups, it returns null.
     */
    private JSONArray getNavigationItemGroups(JSONObject response) {
        JSONArray navigationItemGroups = new JSONArray();
        try {
            JSONObject navigationLayout = response.getJSONObject("navigation").getJSONObject("sideMenu").getJSONObject("layout");

            if (navigationLayout.has("itemGroups")) {
                navigationItemGroups = navigationLayout.getJSONArray("itemGroups");
            } else {
                String configType = getConfigType();
                if (navigationLayout.has(configType)) {
                    navigationItemGroups = navigationLayout.getJSONObject(configType).getJSONArray("itemGroups");
                } else {
                    configType = getDefaultConfigType();
                    if (navigationLayout.has(configType)){
                        navigationItemGroups = navigationLayout.getJSONObject(configType).getJSONArray("itemGroups");
                    }
                }
            }
            return navigationItemGroups;
        } catch (Exception e) {
            Timber.e("Error parsing navigation object: " + e.toString());
        }
        return null;
    }

    /**
     * Exact, case-sensitive search for a name among the raw side-menu items, without building
     * NavigationObjects; a null or empty name gives false before any config is read.
     */
    private boolean hasNavigationItem(String name) {
        if(TextUtils.isEmpty(name)) {
            return false;
        }
        if (jObject == null) {
            readConfigurationFile();
        }
        JSONArray navigationItemGroups = getNavigationItemGroups(jObject);
        if (navigationItemGroups == null) {
            return false;
        }
        JSONArray items;
        for (int i = 0; i < navigationItemGroups.length(); i++) {

            try {
                items = ((JSONObject) navigationItemGroups.get(i)).getJSONArray("items");

                for (int j = 0; j < items.length(); j++) {
                    if(name.equals(items.getString(j))){
                        return true;
                    }
                }
            } catch (Exception e) {
                Timber.e("Error parsing navigation items: " + e.toString());
            }
        }
        return false;
    }

    public boolean hasPlaceNotificationsNavigationItem() {
        return hasNavigationItem(PLACE_NOTIFICATIONS_NAVIGATION);
    }

    /**
     * smartDrive.autoSendFailedTrips, default false.
     */
    public boolean isAutoSendFailedTrips() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if(jObject.has("smartDrive") &&
                    jObject.getJSONObject("smartDrive").has("autoSendFailedTrips")) {
                return jObject.getJSONObject("smartDrive").getBoolean("autoSendFailedTrips");
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file isAutoSendFailedTrips: " + e.toString());
        }

        return false;
    }

    /**
     * smartDrive.tripStopTimeThreshold narrowed to float; -1 means not configured, whether the
     * smartDrive section or the key is missing or the value cannot be read as a number.
     */
    public float getTripStopTimeThreshold() {
        JSONObject smartDriveSettings = getSmartDriveSettings();
        float id = -1;
        if (smartDriveSettings != null) {
            try {
                if (smartDriveSettings.has("tripStopTimeThreshold")) {
                    id = (float) smartDriveSettings.getDouble("tripStopTimeThreshold");
                }
            } catch (JSONException e) {
                Timber.e("Error parsing config file getTripStopTimeThreshold: " + e.toString());
                e.printStackTrace();
            }
        }

        return id;
    }

    /**
     * Searches smartDrive.settings.layout.itemGroups for the autostop threshold item and returns
     * its max as a float. If several items match, the last one read wins; -1 means none was found.
     * An item without a string id stops the search, keeping whatever max had been found before it.
     */
    public float getAutostopThresholdMax() {
        JSONObject smartDriveSettings = getSmartDriveSettings();
        float max = -1;

        if (smartDriveSettings != null) {

            try {
                JSONArray itemGroups = smartDriveSettings
                        .getJSONObject("settings")
                        .getJSONObject("layout")
                        .getJSONArray("itemGroups");
                for (int i = 0; i < itemGroups.length(); i++) {
                    JSONArray items = itemGroups.getJSONObject(i).getJSONArray("items");
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject item = items.getJSONObject(j);
                        if (SETTINGS_ITEM_SMARTDRIVE_AUTOSTOP_THRESHOLD.equals(item.getString("id"))) {
                            max = (float) item.getDouble("max");
                        }
                    }
                }
            } catch (JSONException e) {
                Timber.e("Error parsing config file getAutostopThresholdMax: " + e.toString());
                e.printStackTrace();
            }

        }

        return max;
    }

    /**
     * True when some item in screens.ScreenAllNotifications.layout.items has the given id; equals
     * is called on the stored value, so a stored id that is not a String never matches the String
     * argument.
     */
    public boolean isNotificationEnabled(String id) {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.getJSONObject("screens").has("ScreenAllNotifications")) {
                JSONArray notifications = jObject
                        .getJSONObject("screens")
                        .getJSONObject("ScreenAllNotifications")
                        .getJSONObject("layout")
                        .getJSONArray("items");
                for (int i = 0; i < notifications.length(); i++) {
                    JSONObject notification = notifications.getJSONObject(i);
                    if (notification.get("id").equals(id)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file isDrivingExceptionsEnabled: " + e.toString());
        }

        return false;
    }

    /**
     * Sums a weight for each configured notification: 3 for DrivingExceptions, 2 for SmartDrive or
     * MBeacons, 1 for anything else. For example items [DrivingExceptions, SmartDrive, Place] give
     * 3 + 2 + 1 = 6. Returns 0 when the screen is absent; an item without an id stops the loop and
     * the sum so far is returned.
     */
    public int getEnabledNotificationsCount() {
        if (jObject == null) {
            readConfigurationFile();
        }

        int result = 0;
        try {
            if (jObject.getJSONObject("screens").has("ScreenAllNotifications")) {
                JSONArray notifications = jObject
                        .getJSONObject("screens")
                        .getJSONObject("ScreenAllNotifications")
                        .getJSONObject("layout")
                        .getJSONArray("items");
                for (int i = 0; i < notifications.length(); i++) {
                    JSONObject notification = notifications.getJSONObject(i);
                    Object id = notification.get("id");
                    if (ConfigurationHelper.NOTIFICATIONS_DRIVING_EXCEPTIONS.equals(id)) {
                        result += 3;
                    } else if (ConfigurationHelper.NOTIFICATIONS_SMART_DRIVE.equals(id)
                            || ConfigurationHelper.NOTIFICATIONS_MBEACONS.equals(id)) {
                        result += 2;
                    } else {
                        result += 1;
                    }
                }
            }
        } catch (Exception e) {
            Timber.e("Error parsing config file isDrivingExceptionsEnabled: " + e.toString());
        }

        return result;
    }

    /**
     * Top-level notificationLifetime as an int, 30 when absent or unreadable.
     */
    public int getNotificationLifetime() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if (jObject.has("notificationLifetime")) {
                return jObject.getInt("notificationLifetime");
            }
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return 30;
    }

    /**
     * Maps tab names to day counts from the ScreenLogbook2 layout's tabs array, keeping config
     * order through the LinkedHashMap. A repeated name keeps its first position but takes the
     * later day count. A tab missing name or numberOfDays stops the loop, and the tabs read so far
     * are returned.
     */
    public Map<String, Integer> getLogbook2Tabs() {
        Map<String, Integer> tabs = new LinkedHashMap<>();

        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            JSONObject logbookConfig = getLayoutForScreen(LOGBOOK_2_NAVIGATION);
            if (logbookConfig == null) {
                return tabs;
            }
            JSONArray tabsConfig = logbookConfig.getJSONObject("layout").getJSONArray("tabs");

            for(int i=0; i<tabsConfig.length(); i++) {
                JSONObject tabConfig = tabsConfig.getJSONObject(i);
                String tabName = tabConfig.getString("name");
                int daysCount = tabConfig.getInt("numberOfDays");

                tabs.put(tabName, daysCount);
            }

        } catch (JSONException e) {
            Timber.e("Error parsing config getLogbook2Tabs: " + e.toString());
            e.printStackTrace();
        }
        return tabs;
    }

    /**
     * showButtons on ScreenUpcomingServices; the buttons are shown unless the flag is present and
     * false.
     */
    public boolean showUpcomingServiceButtons() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.getJSONObject("screens").getJSONObject("ScreenUpcomingServices").getBoolean("showButtons");
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return true;
    }

    /**
     * showButtons on ScreenServiceHistory, with the same default of true.
     */
    public boolean showHistoryServiceButtons() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.getJSONObject("screens").getJSONObject("ScreenServiceHistory").getBoolean("showButtons");
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return true;
    }

    /**
     * clickableItems on ScreenDrivingExceptions, default true.
     */
    public boolean driverExceptionsClickable() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.getJSONObject("screens").getJSONObject("ScreenDrivingExceptions").getBoolean("clickableItems");
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }

        return true;
    }

    /**
     * Builds ExceptionItems from smartDrive.exceptions, each entry needing id, name and a numeric
     * threshold. A malformed entry stops the loop, so only the entries before it are returned.
     */
    public List<ExceptionItem> getExceptionsToDetect() {
        List<ExceptionItem> exceptionList = new ArrayList<>();
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            if(jObject.has("smartDrive") &&
                    jObject.getJSONObject("smartDrive").has("exceptions")) {
                JSONArray exceptions = jObject.getJSONObject("smartDrive").getJSONArray("exceptions");
                for (int i = 0; i < exceptions.length(); i++) {
                    JSONObject exception = exceptions.getJSONObject(i);

                    ExceptionItem exceptionItem = new ExceptionItem(exception.getString("id"),
                            exception.getString("name"),
                            (float)exception.getDouble("threshold"));

                    exceptionList.add(exceptionItem);
                }
            }
        } catch (JSONException e) {
            Timber.e("Error parsing config file in getExceptionsToDetect: " + e.toString());
        }

        return exceptionList;
    }

    /**
     * Decides whether one kind of exception is detected. Without a smartDrive.exceptions list
     * every kind is detected; with one, only ids present in it are. For example a list holding
     * only accelerationException makes detectAcceleration true and detectBraking and
     * detectCornering false.
     */
    private boolean detectExceptions(String id) {
        if (jObject == null) {
            readConfigurationFile();
        }

        boolean detectAcceleration = true;
        try {
            if(jObject.has("smartDrive") &&
                    jObject.getJSONObject("smartDrive").has("exceptions")) {
                // getExceptionsToDetect catches its own parse errors, so an entry it could not
                // read counts as not listed.
                List<ExceptionItem> exceptionItems = getExceptionsToDetect();
                detectAcceleration = false;
                for (ExceptionItem item : exceptionItems) {
                    if(id.equals(item.id)) {
                        detectAcceleration = true;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            Timber.e("Error parsing config file in detectExceptions: " + e.toString());
        }

        return detectAcceleration;
    }

    public boolean detectAcceleration() {
        return detectExceptions(ExceptionItem.ACCELERATION);
    }

    public boolean detectBraking() {
        return detectExceptions(ExceptionItem.BRAKING);
    }

    public boolean detectCornering() {
        return detectExceptions(ExceptionItem.CORNERING);
    }

    /**
     * One configured exception: id is compared against the three constants below by
     * detectExceptions, while name and threshold are copied from the config entry, with threshold
     * narrowed to float.
     */
    public static class ExceptionItem {
        public static final String ACCELERATION = "accelerationException";
        public static final String BRAKING = "breakingException";
        public static final String CORNERING = "corneringException";
        public String id;
        public String name;
        public float threshold;

        public ExceptionItem(String id, String name, float threshold) {
            this.id = id;
            this.name = name;
            this.threshold = threshold;
        }
    }

    /**
     * The email string under screens.Claim; null when the Claim screen or its email is absent.
     */
    public String getClaimEmail() {
        if (jObject == null) {
            readConfigurationFile();
        }

        try {
            return jObject.getJSONObject("screens").getJSONObject(CLAIM_NAVIGATION).getString("email");
        } catch (Exception e) {
            Timber.e("Error parsing JSON: " + e.toString());
        }
        return null;
    }
}
