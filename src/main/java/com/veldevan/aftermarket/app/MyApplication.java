/*
 * Sets up crash reporting, optional analytics, file logging, custom fonts, the portal API client
 * and feature-dependent broadcast receivers when the process starts, then acts as a facade over
 * the default SharedPreferences for user, vehicle, timezone, parking timer and score settings.
 * onCreate assigns the static singleton before initPortalApiClient runs, because that method
 * reaches the context through getInstance and singleton. Every preference helper also reads
 * singleton, so none of them may be called before onCreate. The vehicle getters read preferences
 * first and fall back to the PortalApiClient selection. logOut clears session state across the
 * portal client, the helpers and the stored preferences.
 */
package com.veldevan.aftermarket.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.diagnostics.RDManager;
import com.veldevan.aftermarket.dal.InsuredVehicleTable;
import com.veldevan.aftermarket.models.DistanceMeasure;
import com.veldevan.aftermarket.utils.BaiduHelper;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.CustomFontInterceptor;
import com.veldevan.aftermarket.utils.FileLoggingTree;
import com.veldevan.aftermarket.utils.FontView;
import com.veldevan.aftermarket.utils.NewUtilsKt;
import com.veldevan.aftermarket.utils.SmartDriveHelper;
import com.veldevan.aftermarket.utils.keystore.KeyStoreManager;
import com.veldevan.lizy.VoiceMessageGroup;
import com.veldevan.lizy.VoiceMessagesManager;
import com.veldevan.portalapiclient.PortalApiClient;
import com.veldevan.portalapiclient.PortalClientConfiguration;
import com.veldevan.portalapiclient.models.InsuredPerson;
import com.veldevan.portalapiclient.models.InsuredVehicle;

import io.fabric.sdk.android.Fabric;
import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import timber.log.Timber;

public class MyApplication extends MultiDexApplication {

	/**
	 * Holds the running application; it is null until onCreate reaches its assignment.
	 */
	private static MyApplication singleton;
	/**
	 * Registered with LocalBroadcastManager only when SmartDrive is enabled. On the foreground
	 * trip-start approval broadcast it produces a trip-start approval voice message, but only if
	 * the APP_START voice message group is enabled.
	 */
	private BroadcastReceiver mLizyForegroundBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(VoiceMessagesManager.Companion.isVoiceMessagesGroupEnabled(getApplicationContext(), VoiceMessageGroup.APP_START))
				SmartDriveHelper.INSTANCE.lizyGenerateTripStartApprovalMessage(getApplicationContext());
		}
	};
	/**
	 * Registered globally only when iBeacon activities are enabled. It forwards the broadcast to
	 * MainActivity, passing the broadcast action as EXTRA_TYPE and copying the missing-beacons
	 * text.
	 */
	private BroadcastReceiver mIBeaconsActivityNotificationClickBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Intent i = new Intent(MyApplication.this, MainActivity.class);
			// Android requires this flag when an activity is started from a non-Activity context
			// such as the application.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("EXTRA_TYPE", intent.getAction());
			i.putExtra("EXTRA_MISSING_BEACONS_TEXT", intent.getStringExtra("EXTRA_MISSING_BEACONS_TEXT"));
			MyApplication.this.startActivity(i);
		}
	};
	/**
	 * Set only when SmartDrive is enabled and otherwise stays null, which onTerminate checks
	 * before unregistering.
	 */
	private BroadcastReceiver mOnNotificationClickReceiver;
	/**
	 * Clears RDManager's cancellation-in-progress flag when the remote diagnostics cancellation
	 * broadcast arrives; it is registered only when remote diagnostics are enabled.
	 */
	private BroadcastReceiver mRDRequestCancellationFinishedBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RDManager.INSTANCE.setCancellationInProgress(false);
		}
	};

	/**
	 * Returns a fixed host and path without a scheme, which is a different form from the https
	 * base URL given to the portal client.
	 */
	public String getServer() {
		return "portal.example/v1/";
	}

	public static MyApplication getInstance() {
		return singleton;
	}

	@Override
	public final void onCreate() {
		super.onCreate();

		// Crashlytics is started first, so failures in the startup steps below can be reported.
		Fabric.with(this, new Crashlytics());

		BaiduHelper.initializeBaiduIfAvailable(this);

		// Flurry is set up only when the configuration enables it, with verbose logging and
		// capture of uncaught exceptions.
		if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
			new FlurryAgent.Builder()
					.withLogEnabled(true)
					.withCaptureUncaughtExceptions(true)
					.withContinueSessionMillis(10)
					.withLogLevel(Log.VERBOSE)
					.build(this, "NO_KEY");
			FlurryAgent.setVersionName("1.0.0");
		}

		// Each log file gets the device description as its header, and old log files are then
		// removed.
		Timber.plant(new FileLoggingTree(this.getApplicationContext(), getDeviceDescription()));
		FileLoggingTree.checkForObsoleteLogFiles(this.getApplicationContext());

		singleton = this;

		// When custom fonts are used, Calligraphy supplies the regular font as the default and
		// maps the fontPath attribute and FontView style, and CustomFontInterceptor runs after it.
		if (NewUtilsKt.appUsesCustomFonts()) {
			ViewPump.init(ViewPump.builder()
					.addInterceptor(new CalligraphyInterceptor(
							new CalligraphyConfig.Builder()
									.setDefaultFontPath(getString(R.string.font_path_regular))
									.setFontAttrId(R.attr.fontPath)
									.addCustomStyle(FontView.class, R.attr.fontViewStyle)
									.build()))
					.addInterceptor(new CustomFontInterceptor())
					.build());
		}

		initPortalApiClient();

		// SmartDrive is configured unconditionally; only the receivers below depend on the
		// configuration flag.
		SmartDriveHelper.INSTANCE.configureSmartDrive(getApplicationContext());

		if (ConfigurationHelper.getInstance(this).isSmartDriveEnabledInConfig()) {
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mLizyForegroundBroadcast, new IntentFilter("com.veldevan.android.FOREGROUND_TRIP_START_APPROVED"));
			// Kept in a field so that onTerminate unregisters it only when it was actually
			// registered.
			mOnNotificationClickReceiver = SmartDriveHelper.INSTANCE.getGetOnNotificationClickReceiver();
			// Uses Context.registerReceiver, a system-wide registration, whereas the Lizy receiver
			// above uses the in-process LocalBroadcastManager.
			this.registerReceiver(mOnNotificationClickReceiver, new IntentFilter("com.veldevan.android.ACTION_CALL_CURRENT_TRIP_ACTIVITY"));
		}

		BeaconsHelper.INSTANCE.configure(this);

		ConfigurationHelper.getInstance(this).setVoiceMessageGroupsDefaultValues();

		if(ConfigurationHelper.getInstance(this).isIBeaconActivitiesEnabled())
			this.registerReceiver(mIBeaconsActivityNotificationClickBroadcast, new IntentFilter("com.veldevan.mhub.app.IBEACONS_NOTIFICATION"));

		if(ConfigurationHelper.getInstance(this).isRemoteDiagnosticsEnabled())
			LocalBroadcastManager.getInstance(this).registerReceiver(mRDRequestCancellationFinishedBroadcast, new IntentFilter("com.veldevan.RD_CANCELLATION_FINISHED_BROADCAST"));

		KeyStoreManager.init(this);
	}

	/**
	 * Builds the portal configuration with the SmartDriveHelper app prefix as appId and a fixed
	 * version name; it depends on singleton already being set.
	 */
	private static void initPortalApiClient() {
		PortalClientConfiguration configuration =
				(new PortalClientConfiguration.Builder()).baseUrl("https://portal.example/").appId(SmartDriveHelper.INSTANCE.getAppPrefix(getInstance().getApplicationContext())).versionName("1.0.0").build();

		PortalApiClient.init(singleton.getApplicationContext(), configuration);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		// LocalBroadcastManager ignores receivers that were never registered, so these two are
		// removed without checking which feature flags were on. Android does not call onTerminate
		// on production devices, so none of this cleanup runs there.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mLizyForegroundBroadcast);
		// Context.unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, so this call is guarded by the same flag used at registration.
		if(ConfigurationHelper.getInstance(this).isIBeaconActivitiesEnabled())
			this.unregisterReceiver(mIBeaconsActivityNotificationClickBroadcast);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRDRequestCancellationFinishedBroadcast);

		SmartDriveHelper.INSTANCE.onAppTerminate(getApplicationContext());

		BeaconsHelper.INSTANCE.onAppTerminate(this);

		// Only registered when SmartDrive is enabled
		if (mOnNotificationClickReceiver != null)
			this.unregisterReceiver(mOnNotificationClickReceiver);
	}

	/**
	 * Builds the log header from the device id, manufacturer, model, fixed app version, SDK level
	 * and app id, ending with a blank line.
	 */
	private String getDeviceDescription() {

		String deviceDescription = "DEVICE ID:" + getDeviceId_2() + "\n" +
				"DEVICE MANUFACTURER:" + Build.MANUFACTURER + "," + "DEVICE MODEL:" + Build.MODEL + "\n" +
				"APP VERSION:1.0.0(11)\n" +
				"ANDROID:" + Build.VERSION.SDK_INT + "\n" +
				"APP ID:com.veldevan.surabraJac\n\n";

		return deviceDescription;
	}

	/**
	 * Sets the user id to -1, not the default 0, and clears the portal token and username before
	 * calling portal logout. setInsuredVehicle(null) stores vehicle id 0 and null name and type,
	 * and the timezone offset is reset to 0.
	 */
	public void logOut() {

		setAppUserId(-1);
		PortalApiClient.getInstance().setAuthToken(null);
		PortalApiClient.getInstance().setUsername(null);
		PortalApiClient.getInstance().logout();
		BeaconsFragment.logout(getApplicationContext());
		SmartDriveHelper.INSTANCE.logout(getApplicationContext());
		setInsuredVehicle(null);
		setDistanceMeasure(null);
		setFluidMeasure(null);
		setTimezoneMinutes(0);
	}

	/**
	 * Both a non-empty auth token and a vehicle id above 0 are required, so after logOut this
	 * returns false as long as the portal fallback in getInsuredVehicleId gives no positive id.
	 */
	public boolean isLoggedIn() {
		return !TextUtils.isEmpty(PortalApiClient.getInstance().getAuthToken()) && getInsuredVehicleId() > 0;
	}

	/**
	 * The value 0 means no date is stored, and in that case the start of today in the default zone
	 * is returned. Because of this, a stored instant of exactly epoch 0 would also read as unset.
	 */
	public DateTime getSelectedDate() {
		long selectedDateMillis = getLongPreference("SelectedDate", 0);

		if (selectedDateMillis == 0){
			return DateTime.now().withTimeAtStartOfDay();
		}
		else{
			return new DateTime(selectedDateMillis);
		}
	}

	public void setSelectedDate(DateTime value) {
		// Passing null stores 0, which clears the selection.
		setLongPreference("SelectedDate", value == null ? 0 : value.getMillis());
	}

	/**
	 * Updates the portal client's selection, with the id converted to a string, and the three
	 * preference keys in a single apply.
	 */
	public void setInsuredVehicle(int id, String friendlyName, String unitType) {

		PortalApiClient.getInstance().selectInsuredVehicle(String.valueOf(id), friendlyName, unitType);
		PreferenceManager.getDefaultSharedPreferences(MyApplication.singleton).edit()
				.putInt("VehicleId", id)
				.putString("VehicleDescription", friendlyName)
				.putString("VehicleType", unitType)
				.apply();
	}

	/**
	 * A null vehicle stores id 0 with a null name and type. SmartDrive vehicles also record their
	 * unit serial number.
	 */
	public void setInsuredVehicle(InsuredVehicle vehicle) {

		if (vehicle == null)
			setInsuredVehicle(0, null, null);
		else {
			setInsuredVehicle(vehicle.getPolicyVehicleUnitId(), vehicle.getFullFriendlyName(), vehicle.getUnitType());
			if (vehicle.isSmartDriveVehicle())
				SmartDriveHelper.INSTANCE.setLastSelectedUnitSerialNumber(vehicle.getUnitSerialNumber(), getApplicationContext());
		}
	}

	public String getAppName() {
		return SmartDriveHelper.INSTANCE.getAppPrefix(getApplicationContext());
	}

	public String getAppVersion() {
		return "1.0.0";
	}

	public String getDeviceId_2() {
		return SmartDriveHelper.INSTANCE.getDeviceId(getApplicationContext());
	}

	public String getFcmToken() {
		return getStringPreference("GcmRegistrationToken");
	}

	public void setFcmToken(String value) {
		setStringPreference("GcmRegistrationToken", value);
	}

	/**
	 * Reads the preference first; a stored 0 falls back to the portal's selected id string.
	 * Integer.valueOf throws NumberFormatException if that string is not numeric, and unlike the
	 * description and type, the fallback id is not written back.
	 */
	public int getInsuredVehicleId() {
		int id = getIntPreference("VehicleId", 0);

		if (id == 0) {

			String pId = PortalApiClient.getSelectedVehicleId();

			if (pId != null) {
				id = Integer.valueOf(pId);
			}
		}

		return id;
	}

	/**
	 * A portal fallback value is cached in preferences only when it is non-null, so a null name is
	 * looked up again on every call.
	 */
	public String getInsuredVehicleDescription() {

		String value = getStringPreference("VehicleDescription");

		if (value == null && PortalApiClient.getInstance().getSelectedVehicle() != null) {

			value = PortalApiClient.getInstance().getSelectedVehicle().getFullFriendlyName();

			if (value != null)
				setStringPreference("VehicleDescription", value);
		}

		return value;
	}

	public String getInsuredVehicleType() {
		String value = getStringPreference("VehicleType");

		if (value == null && PortalApiClient.getInstance().getSelectedVehicle() != null) {

			value = PortalApiClient.getInstance().getSelectedVehicle().getUnitType();

			if (value != null)
				setStringPreference("VehicleType", value);
		}

		return value;
	}

	/**
	 * The types "Soft" and "Virtual" count as SmartDrive; a null type gives false.
	 */
	public boolean insuredVehicleIsSmartDrive() {
		String type = getInsuredVehicleType();
		return "Soft".equals(type) || "Virtual".equals(type);
	}

	public boolean userHasAtLeastOneSmartDriveUnit() {

		// The table is disposed before the loop, so the loop iterates only over the returned
		// array; an empty array gives false.
		InsuredVehicleTable table = new InsuredVehicleTable(MyApplication.getInstance());
		InsuredVehicle vehicles[] = table.getAll();
		table.dispose();

		for (InsuredVehicle vehicle : vehicles)
			if (vehicle.isSmartDriveVehicle())
				return true;
		return false;
	}

	public int getAppUserId() {
		// Returns 0 when nothing has been stored and -1 after logOut.
		return getIntPreference("user_id", 0);
	}

	public void setAppUserId(int value) {
		setIntPreference("user_id", value);
	}

	public void setEmail(String value) {
		setStringPreference("SCPMobileAppSettingsScreenItemEmail", value);
	}

	public String getEmail() {
		return getStringPreference("SCPMobileAppSettingsScreenItemEmail");
	}

	public void setPhone(String value) {
		setStringPreference("SCPMobileAppSettingsScreenItemPhone", value);
	}

	public String getPhone() {
		return getStringPreference("SCPMobileAppSettingsScreenItemPhone");
	}

	public void markUserAsUsed() {
		// The key is per username. A null username yields "com.veldevan.null", so every user without
		// a name shares that flag.
		setBooleanPreference("com.veldevan." + PortalApiClient.getInstance().getUsername(), true);
	}

	public boolean userHasAlreadyBeenUsed() {
		// Reads the per-username flag written by markUserAsUsed, defaulting to false.
		return getBooleanPreference("com.veldevan." + PortalApiClient.getInstance().getUsername(), false);
	}

	public void setFluidMeasure(String measure) {

		setStringPreference(
				"FluidMeasurementUnit",
				measure
		);
	}

	public DistanceMeasure getDistanceMeasure() {

		// Wraps the stored unit string, which is null after logOut or before it is first set.
		return new DistanceMeasure(getStringPreference("DistanceMeasurementUnit"));
	}

	public void setDistanceMeasure(String measure) {

		setStringPreference(
				"DistanceMeasurementUnit",
				measure
		);
	}

	public void setTimezoneMinutes(int minutes) {
		setIntPreference("TimezoneUtcOffset", minutes);
	}

	/**
	 * Daylight-saving start and end are stored as millis, with 0 when the person has none.
	 */
	public void setTimezone(InsuredPerson person) {

		setIntPreference("TimezoneUtcOffset", person.getUtcOffsetInMinutes());
		setIntPreference("TimezoneDaylightSavingUtcOffset", person.getUtcDaylightSavingOffsetInMinutes());
		setLongPreference("TimezoneDaylightSavingStart", person.getUtcDaylightSavingStart() == null ? 0 : person.getUtcDaylightSavingStart().getMillis());
		setLongPreference("TimezoneDaylightSavingEnd", person.getUtcDaylightSavingEnd() == null ? 0 : person.getUtcDaylightSavingEnd().getMillis());
	}

	/**
	 * Computed from the device's default zone at the current instant, not from stored preferences.
	 * For example, UTC+5:30 gives 19,800,000 ms, which becomes 330 minutes. Integer division
	 * truncates toward zero.
	 */
	public int getTimezoneMinutes() {
		DateTime now = new DateTime();
		long instant = now.getMillis();
		int offsetInMillis = DateTimeZone.getDefault().getOffset(instant);
		int offsetInMinutes = (offsetInMillis / 1000) / 60;
		return offsetInMinutes;
	}

	/**
	 * For example, -330 gives absMinutes 330, hours 5 and minutes 30, which formats as "GMT
	 * -05:30"; an offset of 0 gives "GMT +00:00".
	 */
	public String getTimezoneString() {

		long timezoneMinutes = getTimezoneMinutes();
		long absMinutes = Math.abs(timezoneMinutes);
		long hours = TimeUnit.MINUTES.toHours(absMinutes);
		long minutes = absMinutes - TimeUnit.HOURS.toMinutes(hours);

		return String.format(Locale.US,"GMT %s%02d:%02d", timezoneMinutes < 0 ? "-" : "+", hours, minutes);
	}

	/**
	 * Minutes default to 30 and hours to 0, so the default duration is 30; 2 hours and 15 minutes
	 * gives 135.
	 */
	public int getParkingTimerDuration() {
		int duration = getIntPreference("ParkingMeter.minute", 30);
		return duration + (getIntPreference("ParkingMeter.hour", 0) * 60);
	}

	public int getParkingTimerMinutes() {
		return getIntPreference("ParkingMeter.minute", 30);
	}

	public int getParkingTimerHours(){
		return getIntPreference("ParkingMeter.hour", 0);
	}

	/**
	 * Hours and minutes are stored separately and not normalised, so minutes above 59 are kept as
	 * given.
	 */
	public void setParkingMeterDuration(int hour, int minutes) {
		setIntPreference("ParkingMeter.hour", hour);
		setIntPreference("ParkingMeter.minute", minutes);
	}

	public int getDefaultScore() {
		// Defaults to 100 when no score is stored.
		return getIntPreference("DefaultScore", 100);
	}

	public void setDefaultScore(int value) {
		setIntPreference("DefaultScore", value);
	}

	/**
	 * All preference helpers use the default SharedPreferences of singleton. Strings default to
	 * null.
	 */
	public String getStringPreference(String name) {
		return PreferenceManager.getDefaultSharedPreferences(MyApplication.singleton).getString(name, null);
	}

	public void setStringPreference(String name, String value) {
		// apply updates the in-memory preferences at once and writes to disk asynchronously, so a
		// read right after a write sees the new value.
		PreferenceManager.getDefaultSharedPreferences(MyApplication.singleton).edit().putString(name, value).apply();
	}

	public int getIntPreference(String name, int defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(MyApplication.singleton).getInt(name, defaultValue);
	}

	public void setIntPreference(String name, int value) {
		PreferenceManager.getDefaultSharedPreferences(MyApplication.singleton).edit().putInt(name, value).apply();
	}

	/**
	 * Used only for the selected date and the daylight-saving bounds.
	 */
	private long getLongPreference(String name, long defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(MyApplication.singleton).getLong(name, defaultValue);
	}

	private void setLongPreference(String name, long value) {
		PreferenceManager.getDefaultSharedPreferences(MyApplication.singleton).edit().putLong(name, value).apply();
	}

	public boolean getBooleanPreference(String name, boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(MyApplication.singleton).getBoolean(name, defaultValue);
	}

	public void setBooleanPreference(String name, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(MyApplication.singleton).edit().putBoolean(name, value).apply();
	}
}
