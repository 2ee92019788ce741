/*
 * Shows the details of the app's insured vehicle and lets the user edit its friendly name and
 * odometer. `onCreate` makes the configured fields visible, then starts `VehicleDetailsTask`. That
 * task fetches the vehicle and then its odometer, and on the UI thread it stores the result in
 * `data`, fills the views and wires the save button. Saving reads the edited fields, records which
 * ones changed in two flags, rejects an odometer lower than the stored one, stamps the odometer
 * date, starts `UpdateVehicleTask` and closes the screen. The update reply logs analytics events
 * for the changed fields, clears the flags and keeps the app-wide friendly name in step. The
 * shared state between these steps is `data` and the two flags.
 */
package com.veldevan.aftermarket.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ResponseMode;
import com.veldevan.aftermarket.apiclient.ServiceError;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.models.Odometer;
import com.veldevan.aftermarket.models.PolicyVehicleUnitUser;
import com.veldevan.aftermarket.models.VehicleDetailsItem;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class VehicleDetailsActivity extends CustomTransitionActionBarActivity {
    private Context mContext;
    /**
     * Kept so that `onDestroy` can cancel the load if it was started.
     */
    private VehicleDetailsTask mAsyncTask = null;
    /**
     * Stays `null` until a load succeeds. The save button is wired only in `populateDetails`, so
     * `updateDetails` never runs before this is set.
     */
    private PolicyVehicleUnitUser data;
    /**
     * These flags are set by a save and cleared only by a successful update reply. After a failed
     * update they stay set, so the next save is sent even if nothing new was edited.
     */
    private boolean odometerChanged = false;
    private boolean friendlyNameChanged = false;

    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_vehicle);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The inner tasks use this to look up configuration.
        mContext = this;

        mProgressBar = findViewById(com.veldevan.surabraJac.R.id.ProgressBar);

        // Runs before the load starts, so the configured fields are visible, though still empty,
        // while the spinner shows.
        configureViews();

        // The insured vehicle id is passed as the `policyVehicleUnitId` for both the details
        // request and the odometer request.
        int insuredVehicleId = MyApplication.getInstance().getInsuredVehicleId();
        int userId = MyApplication.getInstance().getAppUserId();

        // Get vehicle details
        mAsyncTask = new VehicleDetailsTask(userId, insuredVehicleId);
        mAsyncTask.execute();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starts a timed event under the same name that `onStop` ends.
        if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Vehicle Details Screen", true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Vehicle Details Screen");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mAsyncTask != null) {
            // Requests cancellation of the load task and interrupts its thread if it is running.
            mAsyncTask.cancel(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        slideOutTransition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button closes the screen with the same slide-out as Back.
            case android.R.id.home:
                finish();
                slideOutTransition();
                return true;
        }
        // Any other menu item is left unhandled.
        return false;
    }

    private void populateDetails(PolicyVehicleUnitUser data) {
        TextView tv = findViewById(R.id.value_friendly_name);
        tv.setText(data.FriendlyName);

        tv = findViewById(R.id.value_model);

        // A space is added only after a non-null make. For example, make "Ford" and model "Focus"
        // give "Ford Focus"; a null make gives "Focus"; both null give "".
        String make = data.Make == null ? "" : data.Make + " ";
        String model = data.Model != null ? data.Model : "";
        tv.setText(make + model);

        tv = findViewById(R.id.value_license);
        tv.setText(data.LicensePlate);

        tv = findViewById(R.id.value_vin);
        tv.setText(data.VIN);

        tv = findViewById(R.id.value_odometer);
        // `%d` needs `CurrentOdometer` to be an integral value; 12345 shows as "12345".
        tv.setText(String.format("%d", data.CurrentOdometer));

        // 0 marks "no unit resource". A unit code other than 1 (km) or 2 (miles) leaves the unit
        // text as the layout sets it.
        int odometerUnit = 0;
        switch (data.OdometerUnit) {
            case 1:
                odometerUnit = R.string.vehicle_details_km;
                break;

            case 2:
                odometerUnit = R.string.vehicle_details_miles;
                break;
        }
        if (odometerUnit != 0) {
            tv = findViewById(R.id.value_odometer_unit);
            tv.setText(odometerUnit);
        }

        // Wired only after a successful load, which guarantees that `data` is set when saving.
        findViewById(R.id.button_save).setOnClickListener(saveListener);
    }

    private void configureViews() {
        // Show the fields enabled in the configuration
        ConfigurationHelper configurationHelper = ConfigurationHelper.getInstance(this);
        // Each configured identifier reveals its matching layout. Unknown identifiers are ignored,
        // and layouts that are not listed keep their layout-defined visibility.
        for (VehicleDetailsItem item : configurationHelper.getVehicleDetailsItems()) {
            if (item.identifier.equals("VehicleDetailsFriendlyNameItem")) {
                findViewById(R.id.friendly_name_layout).setVisibility(View.VISIBLE);
            }
            else {
                if (item.identifier.equals("VehicleDetailsModelItem")) {
                    findViewById(R.id.model_layout).setVisibility(View.VISIBLE);
                }
                else {
                    if (item.identifier.equals("VehicleDetailsLicenseItem")) {
                        findViewById(R.id.license_plate_layout).setVisibility(View.VISIBLE);
                    }
                    else {
                        if (item.identifier.equals("VehicleDetailsVinItem")) {
                            findViewById(R.id.vin_layout).setVisibility(View.VISIBLE);
                        }
                        else {
                            if (item.identifier.equals("VehicleDetailsOdometerItem")) {
                                findViewById(R.id.odometer_layout).setVisibility(View.VISIBLE);

                                EditText et = findViewById(R.id.value_odometer);
                                if (et != null) {
                                    // The odometer field stays editable unless the configured type
                                    // is exactly "ReadOnly".
                                    et.setEnabled(!item.type.equals("ReadOnly"));
                                }
                            }
                        }
                    }
                }
            }
        }

        // Tapping a label shows its description toast only when the configuration enables this.
        if (ConfigurationHelper.getInstance(this).showDescriptionToasts()) {
            setIconOnClickListeners();
        }
    }

    private View.OnClickListener iconClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The tapped view is compared with each label in turn. For any other view `text` stays
            // `null` and no toast is shown.
            String text = null;
            if (view.equals(findViewById(R.id.label_friendly_name))) {
                text = getString(R.string.vehicle_details_friendly_name_description);
            }
            else {
                if (view.equals(findViewById(R.id.label_model))) {
                    text = getString(R.string.vehicle_details_model_description);
                }
                else {
                    if (view.equals(findViewById(R.id.label_license))) {
                        text = getString(R.string.vehicle_details_license_description);
                    }
                    else {
                        if (view.equals(findViewById(R.id.label_vin))) {
                            text = getString(R.string.vehicle_details_vin_description);
                        }
                        else {
                            if (view.equals(findViewById(R.id.label_odometer))) {
                                text = getString(R.string.vehicle_details_odometer_description);
                            }
                        }
                    }
                }
            }

            if (text != null) {
                Toast toast = Toast.makeText(VehicleDetailsActivity.this, "", Toast.LENGTH_SHORT);
                toast.setText(text);
                toast.show();
            }
        }
    };

    private void setIconOnClickListeners() {
        findViewById(R.id.label_friendly_name).setOnClickListener(iconClickListener);
        findViewById(R.id.label_model).setOnClickListener(iconClickListener);
        findViewById(R.id.label_license).setOnClickListener(iconClickListener);
        findViewById(R.id.label_vin).setOnClickListener(iconClickListener);
        findViewById(R.id.label_odometer).setOnClickListener(iconClickListener);
    }

    View.OnClickListener saveListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            updateDetails();
        }
    };

    /**
     * Only the friendly name and the odometer are read back from the screen; every other field is
     * sent as it was loaded.
     */
    private void updateDetails() {
        TextView tv = findViewById(R.id.value_friendly_name);
        String updatedFriendlyName = tv.getText().toString();

        // This only sets the flag. A flag left over from an earlier save that failed stays set.
        if (!updatedFriendlyName.equals(data.FriendlyName)) {
            friendlyNameChanged = true;
        }
        data.FriendlyName = updatedFriendlyName;

        // With an empty odometer field nothing is saved or validated, even if the name was edited.
        if (((TextView) findViewById(R.id.value_odometer)).getText().length() > 0) {
            Float odometerFloat;
            try {
                // Parsed as a float, so decimals are accepted. "12345.7" parses to 12345.7, and
                // its `intValue` is 12345.
                odometerFloat =
                        Float.parseFloat(((TextView) findViewById(R.id.value_odometer)).getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.toast_update_failed), Toast.LENGTH_SHORT).show();
                return;
            }
            // The comparison uses the truncated value. With a stored 12345, an entry of "12345.9"
            // is not counted as a change.
            if (odometerFloat.intValue() != data.CurrentOdometer) {
                odometerChanged = true;
            }

            // The float is compared with the stored integer. With 12345 stored, "12344.5" shows
            // this dialog and nothing is saved; "12345.5" passes.
            if (odometerFloat < data.CurrentOdometer) {
                // Updated odometer must not be lower than the current one.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error))
                        .setMessage(getString(R.string.odometer_value_less_than_current))
                        .setPositiveButton(getString(R.string.button_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .create();
                dialog.show();
            }
            else {
                // When neither field changed, no request is sent and the screen stays open.
                if (friendlyNameChanged || odometerChanged) {
                    // also set the odometer date to the current time
                    data.CurrentOdometer = odometerFloat.intValue();
                    // Joda's `Z` pattern prints the local offset without a colon, after the local
                    // date and time.
                    DateTimeFormatter fmt =
                            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
                    data.CurrentOdometerDate = new DateTime().toString(fmt);

                    // The screen closes right after the request starts. The reply is handled while
                    // the activity is finishing, which is why its toast uses the application
                    // context.
                    new UpdateVehicleTask().execute(data);
                    closeActivityWithAnimation();
                }
            }
        }
    }

    private class UpdateVehicleTask extends AsyncTask<PolicyVehicleUnitUser, Void, Void> implements ResponseListener {
        @Override
        protected Void doInBackground(PolicyVehicleUnitUser... params) {
            PortalApi portalApi = new PortalApi();
            // The outcome arrives through `responseReceived`; `doInBackground` always returns
            // `null`.
            portalApi.updateVehicleDetails(params[0], this);

            return null;
        }

        @Override
        public void responseReceived(final ServiceResponse response) {
            // Moved to the UI thread because the change flags and `data` are also read and written
            // there by `updateDetails`.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // As with the load, a `NO_DATA` error is treated as a successful save.
                    if (response.isSuccess() || response.error == ServiceError.NO_DATA) {
                        // Each changed field is logged once per successful save, and then its flag
                        // is cleared.
                        if (friendlyNameChanged) {
                            if (ConfigurationHelper.getInstance(mContext).isFlurryEnabled()) {
                                FlurryAgent.logEvent("Vehicle Friendly Name Change Event");
                            }
                            friendlyNameChanged = false;
                        }

                        if (odometerChanged) {
                            if (ConfigurationHelper.getInstance(mContext).isFlurryEnabled()) {
                                FlurryAgent.logEvent("Odometer Manual Change Event");
                            }
                            odometerChanged = false;
                        }

                        // Store the updated friendly name for the insured vehicle
                        if (data != null && data.PolicyVehicleUnitId == MyApplication.getInstance().getInsuredVehicleId()) {
                            // This keeps the app-wide friendly name in step with the saved one,
                            // reusing the stored id and type, while the saved vehicle is still the
                            // insured one.
                            int insuredVehicleId = MyApplication.getInstance().getInsuredVehicleId();
                            String insuredVehicleType = MyApplication.getInstance().getInsuredVehicleType();
                            MyApplication.getInstance().setInsuredVehicle(insuredVehicleId, data.FriendlyName, insuredVehicleType);
                        }

                    }
                    else {
                        // On failure the flags stay set and the app-wide name is left untouched.
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_update_failed), Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }
    }

    /**
     * Loads the vehicle in two chained requests: details first, then the odometer, which is
     * fetched only when the details succeed with a non-null vehicle. Every path ends in a single
     * call to `finishedWithVehicle`.
     */
    public class VehicleDetailsTask extends AsyncTask<Void, Void, Void> {

        private int userId;
        private int policyVehicleUnitId;

        VehicleDetailsTask(int userId, int policyVehicleUnitId) {
            this.userId = userId;
            this.policyVehicleUnitId = policyVehicleUnitId;
        }

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... aVoid) {
            PortalApi portalApi = new PortalApi();
            // `FORCE_REFRESH` is used here and for the odometer request.
            portalApi.getVehicleDetails(userId, policyVehicleUnitId, ResponseMode.FORCE_REFRESH, new ResponseListener() {
                @Override
                public void responseReceived(ServiceResponse response) {
                    // A failed request or a null vehicle ends with `finishedWithVehicle(null)`,
                    // which shows the connection-error toast.
                    if (response.isSuccess()) {
                        final PolicyVehicleUnitUser vehicle = (PolicyVehicleUnitUser) response.result;
                        if (vehicle != null) {
                            PortalApi portalApi = new PortalApi();
                            portalApi.getOdometer(policyVehicleUnitId, ResponseMode.FORCE_REFRESH, new ResponseListener() {
                                @Override
                                public void responseReceived(ServiceResponse innerResponse) {
                                    // A null or empty odometer reply still shows the vehicle,
                                    // keeping the `CurrentOdometer` from the details response.
                                    if (innerResponse != null) {
                                        Odometer odometer = (Odometer) innerResponse.result;
                                        if (odometer != null) {
                                            // The vehicle reading takes precedence over the
                                            // adjustment reading. For example, a null
                                            // `VehicleOdometer` with an `AdjustmentOdometer` of
                                            // 15000 shows 15000.
                                            if (odometer.VehicleOdometer != null) {
                                                vehicle.CurrentOdometer = odometer.VehicleOdometer;
                                            }
                                            else if (odometer.AdjustmentOdometer != null) {
                                                vehicle.CurrentOdometer = odometer.AdjustmentOdometer;
                                            }
                                        }
                                    }

                                    finishedWithVehicle(vehicle);
                                }
                            });
                        }
                        else {
                            finishedWithVehicle(null);
                        }
                    } else {
                        finishedWithVehicle(null);
                    }
                }
            });

            return null;
        }

        /**
         * Funnels every outcome into one UI-thread step that hides the spinner on both the success
         * path and the error path.
         */
        private void finishedWithVehicle(final PolicyVehicleUnitUser vehicle) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (vehicle != null) {
                        data = vehicle;
                        populateDetails(data);
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.server_connection_error), Toast.LENGTH_SHORT).show();
                    }

                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }
}
