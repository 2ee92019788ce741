/*
 * Builds the settings screen at runtime from a JSON layout supplied by ConfigurationHelper, then
 * appends extra groups from the SmartDrive settings JSON when SmartDrive is enabled. Each JSON
 * item id goes through createPreference, which chooses a switch or a plain preference and the key
 * it uses. setupPreference then gives it a title, icon, summary and click listener based on that
 * key. Values read while building, such as the support URL and the log email address, are kept in
 * fields and read later by the click listeners. A shared-preferences listener is registered in
 * onCreate and removed in onDestroy, and it reacts to changes of the Autostart switch.
 */
package com.veldevan.aftermarket.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.login2.Login2Activity;
import com.veldevan.aftermarket.app.sura.SuraLoginActivity;
import com.veldevan.aftermarket.app.voice_control.VoiceControlActivity;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.FileLoggingTree;
import com.veldevan.aftermarket.utils.FileUtils;
import com.veldevan.aftermarket.utils.PermissionUtil;
import com.veldevan.aftermarket.utils.SmartDriveHelper;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by a SettingsActivity: several click listeners cast getActivity() to that type to
 * start screens with its animated start methods, and any other host would throw ClassCastException
 * there.
 */
public class SettingsFragment extends PreferenceFragment {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Set from the value of the SettingsItemSupportUrl item while the layout is built, and read
     * only when that entry is clicked; it stays null if the layout has no such item.
     */
    private String SUPPORT_URL;

    // Email address for log feature
    private String mErrorEmail = null;
    /**
     * Both fields are filled from the SettingsItemSendLog item value in setupPreference; while
     * null, sendLogs sets no recipient and uses the default subject string.
     */
    private String mErrorEmailSubject = null;

    /**
     * Request code used when the mock location screen is started for a result; it is public so
     * code outside this class can match that result.
     */
    public static final int MOCK_LOCATION_ACTIVITY_REQUEST = 120;

    /**
     * Prefix of the zip file name built in sendLogs, followed by an underscore and a timestamp.
     */
    private static final String mlogFileName 						= "SCPLog";
    private static final String LOG_TAG                             =  PreferenceFragment.class.getSimpleName();
    /**
     * Splits a send-log value into an address and an optional subject, so "X=//=Y" gives address X
     * and subject Y. String.split treats this as a regular expression, but none of its characters
     * are special, so it matches literally.
     */
    private static final String VALUE_SEPARATOR = "=//=";
    /**
     * Static, so the tap count is shared by every instance in the process and survives the
     * fragment being recreated; versionListener resets it to zero when the threshold is reached.
     */
    private static int userClickedVersionTab = 0;
    private static final int showConfigurableTestingScreenThreshold = 5;

    /**
     * Request code for the CALL_PHONE permission, matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CALL = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load settings from JSON config
        JSONObject layourSettings = ConfigurationHelper.getInstance(getActivity()).getLayoutForScreen("ScreenSettings");
        // The static XML must be inflated first, because it gives getPreferenceScreen() a root
        // screen; loadSettings and loadSmartdriveSettings both add their entries to that root.
        addPreferencesFromResource(R.xml.settings);
        loadSettings(layourSettings);
        // The SmartDrive groups are added after the main layout, so they appear below it in the
        // list.
        if (ConfigurationHelper.getInstance(getActivity()).isSmartDriveEnabled()) {
            loadSmartdriveSettings();
        }

        SharedPreferences prefEntries = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // SharedPreferences keeps only a weak reference to registered listeners, so the listener
        // lives in a field of this fragment; onDestroy unregisters that same object.
        prefEntries.registerOnSharedPreferenceChangeListener(prefChangeListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Use the custom preference list layout if it is available
        try {
            // getLayout throws Resources.NotFoundException when the custom list layout is missing,
            // and that case falls through to the default PreferenceFragment view.
            XmlResourceParser parser = getResources().getLayout(R.layout.fragment_custom_preference_list);
            try {
                View view = inflater.inflate(parser, container, false);
                return view;
            } finally {
                // The parser is closed in finally whether inflation succeeds or throws.
                parser.close();
            }
        } catch (Resources.NotFoundException e) {
            // Just return the default view
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences prefEntries = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        prefEntries.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
    }

    /**
     * Walks layout.itemGroups. Each group becomes a titled category on the root screen, and its
     * items are added to the root right after it, so they show under that category. An item that
     * has its own itemGroups array becomes a nested PreferenceScreen with its own categories and
     * items. Nesting is handled one level deep only.
     */
    private void loadSettings(JSONObject screenSettings) {
        String category = "itemGroups";

        PreferenceScreen screen = getPreferenceScreen();

        // A missing key or a wrong type throws JSONException, which stops the whole walk. Entries
        // already added stay on screen, and the rest are skipped after a log line.
        try {
            JSONObject screenLayout = screenSettings.getJSONObject("layout");
            JSONArray itemgroups = screenLayout.getJSONArray(category);
            for (int i = 0; i < itemgroups.length(); i++) {
                JSONObject itemgroup = itemgroups.getJSONObject(i);

                String itemgroupname = itemgroup.getString("name");
                JSONArray items = itemgroup.getJSONArray("items");

                PreferenceCategory prefcategory = createPreferenceCategory(itemgroupname);
                prefcategory.setTitle(getLocalizedNameForPreferenceCategory(itemgroupname));
                screen.addPreference(prefcategory);

                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    // Plain items may carry a "value". Without one, the value defaults to a single
                    // space, which is not empty but has a trimmed length of zero, so the send-log
                    // and support URL cases in setupPreference treat it as having no value.
                    if (item.has(category) == false) {
                        String id = item.getString("id");
                        Preference preference = createPreference(id, R.layout.custom_preference);
                        String value = " ";
                        if (item.has("value")) {
                            value = item.getString("value");
                        }
                        // createPreference returns null for the feed-data id, so that item is
                        // dropped rather than added.
                        if (preference != null) {
                            setupPreference(preference, value);
                            screen.addPreference(preference);
                        }
                    }
                    else {
                        // Special case: Create a sub PreferenceScreen
                        JSONArray imtes1 = item.getJSONArray(category);
                        // The nested screen's key is the item id, so setupPreference titles it
                        // only if that id matches one of its cases; otherwise the entry shows no
                        // title or icon.
                        PreferenceScreen screen2 = getPreferenceManager().createPreferenceScreen(getActivity());
                        screen2.setKey(item.getString("id"));
                        screen2.setLayoutResource(R.layout.custom_preference);
                        setupPreference(screen2, " ");
                        for (int k = 0; k < imtes1.length(); k++) {
                            JSONObject item1 = imtes1.getJSONObject(k);
                            String itemgroupname2 = item1.getString("name");
                            PreferenceCategory prefcategory2 = createPreferenceCategory(itemgroupname2);
                            prefcategory2.setTitle(getLocalizedNameForPreferenceCategory(itemgroupname2));
                            screen2.addPreference(prefcategory2);
                            JSONArray items2 = item1.getJSONArray("items");
                            for (int m = 0; m < items2.length(); m++) {
                                JSONObject item2 = items2.getJSONObject(m);
                                String id2 = item2.getString("id");
                                Preference preference2 = createPreference(id2, R.layout.custom_preference);
                                if (preference2 != null) {
                                    // Nested items never pass a value, so a send-log or support
                                    // URL entry placed here gets only the blank default and
                                    // carries no address or link.
                                    setupPreference(preference2, " ");
                                    screen2.addPreference(preference2);
                                }
                            }
                        }
                        screen.addPreference(screen2);
                    }
                }
            }
        }
        catch (JSONException e) {
            Log.e("SURABRA_JAC_Android", "Error parsing layout: " + e.toString());
        }
    }

    /**
     * Same walk as the top level of loadSettings, but over settings.layout.itemGroups in the
     * SmartDrive JSON. It handles no nested screens and ignores item values. When the helper
     * returns no settings object, nothing is added.
     */
    private void loadSmartdriveSettings() {
        JSONObject smartDriveSettings = ConfigurationHelper.getInstance(getActivity()).getSmartDriveSettings();
        if (smartDriveSettings == null) {
            return;
        }

        PreferenceScreen screen = getPreferenceScreen();
        try {
            JSONObject smartDrive = smartDriveSettings.getJSONObject("settings");
            JSONObject smartDriveLayout = smartDrive.getJSONObject("layout");
            JSONArray itemgroups = smartDriveLayout.getJSONArray("itemGroups");
            for (int i = 0; i < itemgroups.length(); i++) {
                JSONObject itemgroup = itemgroups.getJSONObject(i);
                String itemgroupname = itemgroup.getString("name");
                PreferenceCategory prefcategory = createPreferenceCategory(itemgroupname);
                prefcategory.setTitle(getLocalizedNameForPreferenceCategory(itemgroupname));
                screen.addPreference(prefcategory);
                JSONArray items = itemgroup.getJSONArray("items");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    String id = item.getString("id");
                    Preference preference = createPreference(id, R.layout.custom_preference);
                    if (preference != null) {
                        setupPreference(preference, " ");
                        screen.addPreference(preference);
                    }
                }
            }
        }
        catch (JSONException e) {
            Log.e("SURABRA_JAC_Android", "Error parsing smartdrive settings: " + e.toString());
        }
    }

    /**
     * The category key is the raw group name; the caller sets the visible title separately through
     * getLocalizedNameForPreferenceCategory.
     */
    private PreferenceCategory createPreferenceCategory(String name) {
        PreferenceCategory category = new PreferenceCategory(getActivity());
        category.setKey(name);
        category.setLayoutResource(R.layout.custom_preference_category);
        return category;
    }

    /**
     * Maps the known group names to localized string resources; any other name is shown unchanged,
     * so a group called "Privacy" is titled "Privacy".
     */
    private String getLocalizedNameForPreferenceCategory(String name) {

        switch (name) {
            case "Account":
                return getResources().getString(R.string.title_account);
            case "General":
                return getResources().getString(R.string.title_general);
            case "Recording":
                return getResources().getString(R.string.mhub_settings);
            case "Assistance":
                return getResources().getString(R.string.title_assistance);
            case "Settings":
                return getResources().getString(R.string.title_settings);
            case "DriveProfiler":
                return getResources().getString(R.string.title_driveprofiler);
                default:
                    return name;
        }
    }

    /**
     * Turns a layout item id into a Preference and the key it stores under. setupPreference later
     * switches on that key, not on the id, so each special id here must map to a key that has a
     * case there; for example, SettingsItemTestVoiceRecognition becomes VoiceRecognitionPref. Any
     * other id is used directly as the key.
     */
    private Preference createPreference(String id, @LayoutRes int layoutResId) {
        if ("SettingsItemSmartDriveSpeech".equals(id)) {
            SwitchPreference preference = new SwitchPreference(getActivity());
            // The switch state is kept under this key in the default preferences. The stored value
            // is read to set the initial state, and it defaults to true when nothing has been
            // saved yet.
            preference.setKey("SpeechToTextEnabled");
            SharedPreferences prefEntries = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            boolean trackingEnabled = prefEntries.getBoolean("SpeechToTextEnabled", true);
            preference.setChecked(trackingEnabled);
            preference.setLayoutResource(layoutResId);
            return preference;
        }
        else if ("SettingsItemSmartDriveAutostart".equals(id)) {
            SwitchPreference preference = new SwitchPreference(getActivity());
            preference.setKey("Autostart");
            SharedPreferences prefEntries = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            boolean autostartEnabled = prefEntries.getBoolean("Autostart", true);
            preference.setChecked(autostartEnabled);
            preference.setLayoutResource(layoutResId);
            return preference;
        }
        else if ("SettingsItemSmartDriveTripAutoSending".equals(id)) {
            SwitchPreference preference = new SwitchPreference(getActivity());
            preference.setKey("com.veldevan.mhub.TRIP_AUTO_SENDING_PREF");
            final SharedPreferences prefEntries = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            final ConfigurationHelper config = ConfigurationHelper.getInstance(MyApplication.getInstance().getApplicationContext());
            // The default comes from the configuration, so until the user changes it the switch
            // follows the configured trip auto-sending setting.
            final boolean autosendingEnabled = prefEntries.getBoolean("com.veldevan.mhub.TRIP_AUTO_SENDING_PREF", config.isTripAutoSendingEnabled());
            preference.setChecked(autosendingEnabled);
            preference.setLayoutResource(layoutResId);
            return preference;
        }
        else if ("SettingsItemSmartDriveAutostopThreshold".equals(id)) {
            final ConfigurationHelper config = ConfigurationHelper.getInstance(MyApplication.getInstance().getApplicationContext());
            final float currentAutostopThresholdMax = config.getAutostopThresholdMax();
            // SmartDriveHelper builds this entry itself from the configured maximum threshold;
            // this method sets no key or listener on it.
            return SmartDriveHelper.INSTANCE.getTripStopPreference(getActivity(), layoutResId, currentAutostopThresholdMax);
        }
        else if ("SettingsItemSmartDriveFeedData".equals(id)) {
            // Returning null makes both loaders skip this item.
            return null;
        }
        else if ("SettingsItemTestVoiceRecognition".equals(id)) {
            Preference preference = new Preference(getActivity());
            preference.setKey("VoiceRecognitionPref");
            preference.setLayoutResource(layoutResId);
            return preference;
        }
        else if ("SettingsItemUserDefinedNotifications".equals(id)) {
            Preference preference = new Preference(getActivity());
            preference.setKey("SMART_DRIVE_VOICE_CONTROL_PREF");
            preference.setLayoutResource(layoutResId);
            return preference;
        }
        else {
            // Generic fallback case
            Preference preference = new Preference(getActivity());
            preference.setKey(id);
            preference.setLayoutResource(layoutResId);
            return preference;
        }
    }

    /**
     * Sets title, icon, summary and click listener based on the key. A key with no case here is
     * added without a title. Only the support URL and send-log cases read value; the others ignore
     * it.
     */
    private void setupPreference(Preference preference, String value) {
        switch (preference.getKey()) {
            case "SettingsItemAccount":
                preference.setTitle(R.string.action_account);
                preference.setIcon(R.drawable.ic_settings_account);
                break;
            case "VoiceRecognitionPref":
                preference.setTitle(R.string.pref_text_voice_recognition);
                preference.setIcon(R.drawable.ic_settings_voice_calibration);
                preference.setOnPreferenceClickListener(testVoiceRecognitionListener);
                break;
            case "SpeechToTextEnabled":
                preference.setTitle(R.string.pref_speech);
                preference.setIcon(R.drawable.ic_settings_speech);
                break;
            case "SMART_DRIVE_VOICE_CONTROL_PREF":
                preference.setTitle(R.string.pref_speech);
                preference.setIcon(R.drawable.ic_settings_speech);
                preference.setOnPreferenceClickListener(voiceControlListener);
                break;
            case "SettingsItemCallSupport":
                preference.setTitle(R.string.pref_support);
                preference.setIcon(R.drawable.ic_settings_support);
                preference.setSummary(getResources().getString(R.string.working_hours));
                preference.setOnPreferenceClickListener(supportListener);
                // Asks for CALL_PHONE while the screen is being built, so the permission may
                // already be granted when the user taps Call; the request is skipped if it is
                // already granted.
                requestCallPhonePermission();
                break;
            case "SettingsItemSupportUrl":
                preference.setTitle(R.string.pref_support_url);
                preference.setIcon(R.drawable.ic_settings_support);
                // Stored for supportUrlListener; if several items carry this id, the one built
                // last sets the URL.
                SUPPORT_URL = value;
                preference.setOnPreferenceClickListener(supportUrlListener);
                break;
            case "SettingsItemDistanceUnits":
                preference.setTitle(R.string.pref_distance_measurement_unit);
                preference.setSummary(MyApplication.getInstance().getDistanceMeasure().getDescription());
                break;
            case "SettingsItemUnitID":
                preference.setTitle(R.string.pref_unit_id);
                preference.setSummary(MyApplication.getInstance().getDeviceId_2());
                preference.setOnPreferenceClickListener(unitIdListener);
                break;
            case "SettingsItemVersion":
                preference.setTitle(R.string.version);
                preference.setIcon(R.drawable.ic_settings_version);
                preference.setOnPreferenceClickListener(versionListener);
                // The summary is the fixed text "1.0.0 (11)", built from literals.
                String packageVersion = "1.0.0" + " (" + 11 + ")";
                preference.setSummary(packageVersion);
                break;
            case "SettingsItemLegal":
                preference.setTitle(R.string.pref_impressum);
                preference.setIcon(R.drawable.ic_settings_legal);
                preference.setOnPreferenceClickListener(impressumListener);
                break;
            case "SettingsItemSendLog":
                preference.setTitle(R.string.pref_send_log);
                preference.setIcon(R.drawable.ic_settings_email);
                preference.setOnPreferenceClickListener(sendLogListener);
                // For example, "X=//=Y" sets address X and subject Y, while "X" alone sets only
                // the address and leaves the subject as it was.
                if (TextUtils.getTrimmedLength(value) > 0) {
                    String[] emails = value.split(VALUE_SEPARATOR);
                    mErrorEmail = emails[0];
                    if (emails.length > 1) {
                        mErrorEmailSubject = emails[1];
                    }
                }
                break;
            case "SettingsItemTimeZone":
                preference.setTitle(R.string.pref_timezone);
                preference.setSummary(MyApplication.getInstance().getTimezoneString());
                break;
            case "SettingsChangePassword":
                preference.setTitle(R.string.title_change_password);
                preference.setIcon(R.drawable.ic_settings_account);
                preference.setOnPreferenceClickListener(changePasswordListener);
                break;
            case "SettingsItemLogout":
                preference.setTitle(R.string.action_logout);
                preference.setIcon(R.drawable.ic_settings_logout);
                preference.setOnPreferenceClickListener(logoutListener);
                break;
            case "DataFeedPref":
                preference.setTitle(SmartDriveHelper.INSTANCE.getDataFeedPrefTitle());
                preference.setIcon(R.drawable.ic_settings_autostart);
                preference.setOnPreferenceClickListener(feedDataListener);
                break;
            case "Autostart":
                preference.setTitle(SmartDriveHelper.INSTANCE.getAutostartPrefTitle());
                preference.setIcon(R.drawable.ic_settings_autostart);
                break;
            case "com.veldevan.mhub.TRIP_AUTO_SENDING_PREF":
                preference.setTitle(SmartDriveHelper.INSTANCE.getTripAutosendPrefTitle());
                preference.setIcon(R.drawable.ic_settings_autostart);
                break;
            case "StopThreshold":
                preference.setTitle(SmartDriveHelper.INSTANCE.getTripStopPrefTitle());
                preference.setIcon(R.drawable.ic_settings_autostop_time);
                break;
        }
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it, typically a browser.
     */
    private void showURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * ACTION_CALL places the call directly and needs CALL_PHONE. Any exception from startActivity,
     * including a SecurityException when that permission is missing, ends in a toast instead.
     */
    private void callSupport() {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + "00000000"));
            startActivity(intent);
        }
        catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_call_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shares plain text through a chooser limited to message/rfc822 handlers, with no recipient
     * set; if nothing can handle the chooser, a toast is shown instead.
     */
    private void sendEmail(String text) {
        Intent sendTo = ShareCompat.IntentBuilder.from(getActivity())
                .setText(text)
                .setType("message/rfc822")
                .createChooserIntent();
        if (sendTo.resolveActivity(getActivity().getPackageManager())  != null) {
            startActivity(sendTo);
        }
        else {
            Toast.makeText(getActivity(), R.string.toast_email_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Logs out in MyApplication first, then picks the login screen from the configured type, using
     * LoginActivity for any other value. NEW_TASK together with CLEAR_TASK removes every activity
     * in the task, so Back cannot return to settings, and finish also ends the current host
     * activity.
     */
    private void logoutUser() {
        MyApplication.getInstance().logOut();
        Intent intent;
        String loginScreenType = ConfigurationHelper.getInstance(getActivity()).getLoginScreenType();
        switch (loginScreenType) {
            case "Login2":
                intent = new Intent(getActivity(), Login2Activity.class);
                break;
            case "Sura":
                intent = new Intent(getActivity(), SuraLoginActivity.class);
                break;
            default:
                intent = new Intent(getActivity(), LoginActivity.class);
                break;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Zips every file from the logging tree's directory into the cache folder. The zip is named
     * with the log prefix, an underscore and a yyyy-MM-dd-HH-mm-ss stamp, and is then attached to
     * an email chooser. FileProvider throws IllegalArgumentException unless the authority is
     * declared in the manifest and its paths cover this cache location.
     */
    private void sendLogs() {
        File logFolder = FileLoggingTree.getLogDirectory(getActivity());

        List<File> attachments = FileUtils.getFilesInDir(logFolder);

        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd-HH-mm-ss");
        File zipFile = new File(getActivity().getCacheDir(), "/ScopeTechnologyLogs/" + mlogFileName + "_" + formatter.print(DateTime.now()) + ".zip");
        FileUtils.writeZipFile(attachments, zipFile.getAbsolutePath());
        Log.i(TAG, attachments.toString());
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity()).setType("message/rfc822");

        // A recipient is set only when the layout supplied one through the send-log value.
        if (mErrorEmail != null) {
            builder.setEmailTo(new String[] {mErrorEmail});
        }

        if (attachments != null) {
            builder.setStream(FileProvider.getUriForFile(getActivity().getApplicationContext(),"com.veldevan.surabraJac.fileprovider",zipFile));
        }

        if (mErrorEmailSubject != null) {
            builder.setSubject(mErrorEmailSubject);
        }
        else {
            builder.setSubject(getString(R.string.advisor_email_subject));
        }

        Intent sendTo = builder.createChooserIntent()
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (sendTo.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(sendTo);
        }
        else {
            Toast.makeText(getActivity(), R.string.toast_email_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles only the Autostart key: switching it on starts the trip recording service through
     * SmartDriveHelper, and switching it off only writes a log line.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            switch (key) {
                case "Autostart":
                    // Defaults to true, the same default createPreference uses for the switch's
                    // initial state.
                    final boolean autostartEnabled = prefs.getBoolean(key, true);
                    if (autostartEnabled) {
                        SmartDriveHelper.INSTANCE.runRecordTripService(getActivity());
                    }
                    Log.d(LOG_TAG, "autostart:" + String.valueOf(autostartEnabled));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Opens the voice recognition screen named by SmartDriveHelper through the host's animated
     * start.
     */
    Preference.OnPreferenceClickListener testVoiceRecognitionListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final SettingsActivity activity = (SettingsActivity)getActivity();
            final Intent calibrationIntent = new Intent(activity, SmartDriveHelper.INSTANCE.getVoiceRecognitionActivityClass());
            activity.startActivityWithAnimation(calibrationIntent);
            return true;
        }
    };

    Preference.OnPreferenceClickListener voiceControlListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final SettingsActivity activity = (SettingsActivity)getActivity();
            final Intent calibrationIntent = new Intent(activity, VoiceControlActivity.class);
            activity.startActivityWithAnimation(calibrationIntent);
            return true;
        }
    };

    Preference.OnPreferenceClickListener sendLogListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            sendLogs();
            return true;
        }
    };

    /**
     * Starts the mock location screen for a result, tagged with MOCK_LOCATION_ACTIVITY_REQUEST.
     */
    Preference.OnPreferenceClickListener feedDataListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final SettingsActivity activity = (SettingsActivity)getActivity();
            Intent mockLocationActivityIntent = new Intent(activity, SmartDriveHelper.INSTANCE.getMockLocationActivityClass());
            activity.startActivityWithAnimationForResult(mockLocationActivityIntent, SettingsFragment.MOCK_LOCATION_ACTIVITY_REQUEST);
            return true;
        }
    };

    Preference.OnPreferenceClickListener changePasswordListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
            startActivity(intent);
            return true;
        }
    };

    /**
     * Asks for confirmation before calling. On Call, it dials only if CALL_PHONE is already
     * granted; otherwise it requests the permission. The result callback does not place the call,
     * so after granting the user must tap Call again. Cancel just closes the dialog.
     */
    Preference.OnPreferenceClickListener supportListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            AlertDialog dialog = builder.setMessage(R.string.title_support_popup)
                    .setTitle(R.string.pref_support)
                    .setPositiveButton(R.string.button_call, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE)
                                    == PackageManager.PERMISSION_GRANTED) {
                                // Permission previously granted
                                callSupport();
                            }
                            else {
                                // Request permission
                                requestCallPhonePermission();
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .create();
            dialog.show();
            return true;
        }
    };

    /**
     * Opens the stored URL only when it has non-blank text, so an item whose value was the
     * single-space default does nothing when tapped.
     */
    Preference.OnPreferenceClickListener supportUrlListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (TextUtils.getTrimmedLength(SUPPORT_URL) > 0) {
                showURL(SUPPORT_URL);
            }
            return true;
        }
    };

    /**
     * Shares text made of the unit id label, a colon and the device id through sendEmail.
     */
    Preference.OnPreferenceClickListener unitIdListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String messageText = getString(R.string.pref_unit_id) + ":" + MyApplication.getInstance().getDeviceId_2();
            sendEmail(messageText);
            return true;
        }
    };

    /**
     * Each tap increases the static counter. On the fifth tap (5 >= 5) the counter resets to 0 and
     * SmartDriveHelper's configurable screen opens, so taps one to four show nothing. Taps do not
     * have to be close together in time.
     */
    Preference.OnPreferenceClickListener versionListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Kick off configurable testing screen on 5 clicks
            userClickedVersionTab++;
            if (userClickedVersionTab >= showConfigurableTestingScreenThreshold) {
                userClickedVersionTab = 0;
                final SettingsActivity activity = (SettingsActivity)getActivity();
                Intent configurableActivityIntent = new Intent(activity, SmartDriveHelper.INSTANCE.getConfigurableActivity());
                activity.startActivityWithAnimation(configurableActivityIntent);
            }
            return true;
        }
    };

    /**
     * Opens a fixed document link through showURL.
     */
    Preference.OnPreferenceClickListener impressumListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            showURL("http://www.insurer.example/documentos/c-seguro/politica_gestao_dados.pdf");
            return true;
        }
    };

    /**
     * Logout runs only after the user confirms with Yes; Cancel just closes the dialog.
     */
    Preference.OnPreferenceClickListener logoutListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            AlertDialog dialog = builder.setMessage(R.string.logout_confirmation_question)
                    .setTitle(R.string.action_logout)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            logoutUser();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .create();
            dialog.show();
            return true;
        }
    };

    /**
     * Permission request
     */
    private void requestCallPhonePermission() {
        // Requests CALL_PHONE only when it is not already granted, using PERMISSION_REQUEST_CALL
        // as the request code.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),new String[]{android.Manifest
                            .permission.CALL_PHONE},
                    PERMISSION_REQUEST_CALL);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // For the call request, the grant results are only passed to PermissionUtil and no call is
        // started here; other request codes go to the superclass.
        if (requestCode == PERMISSION_REQUEST_CALL) {
            // Check if the only required permission has been granted
            PermissionUtil.verifyPermissions(grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
