/*
 * Runs a screen for creating or editing a place notification: a named map point with a radius in
 * meters, one vehicle, leaving and arriving rules and a push flag. onCreate starts a background
 * read that looks the place up by the KEY_ID extra, used as its name, and also loads all vehicles.
 * The map is requested only after the overlay circle has drawn once. Whichever of the read and the
 * map finishes last fills the form. The circle's fixed pixel radius, the camera zoom and the
 * latitude together give the radius in meters, so the seek bar drives the zoom and camera moves
 * drive the seek bar. Save inserts a new place with two rules or updates the loaded one, then
 * closes the screen.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.dialogs.ListDialog;
import com.veldevan.aftermarket.app.poi.Rule;
import com.veldevan.aftermarket.app.poi.db.PNDatabase;
import com.veldevan.aftermarket.app.poi.db.daos.PNRuleDao;
import com.veldevan.aftermarket.app.poi.db.entities.PNLocation;
import com.veldevan.aftermarket.app.poi.db.entities.PNRule;
import com.veldevan.aftermarket.app.poi.db.relations.PNLocationWithRules;
import com.veldevan.aftermarket.app.view.TrackingSeekBar;
import com.veldevan.aftermarket.dal.InsuredVehicleTable;
import com.veldevan.aftermarket.utils.AddressFromLatLngTask;
import com.veldevan.aftermarket.utils.AddressFromNameTask;
import com.veldevan.portalapiclient.models.InsuredVehicle;

import java.util.ArrayList;
import java.util.List;

public class PoiDetailsActivity extends CustomTransitionActionBarActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener, ListDialog.Listener {
    /**
     * Intent extra whose string is passed to the database as the location name; when it is missing
     * or empty nothing is looked up and the screen starts as a new place.
     */
    public static final String KEY_ID = "KEY_ID";

    /**
     * Radius in meters used to frame the camera around the device's last known location when no
     * place center is set yet.
     */
    private static final int DEFAULT_RADIUS = 100;
    /**
     * Fragment tag of the vehicle picker; onItemClicked switches on it to know which dialog
     * answered.
     */
    private static final String DLG_VEHICLES = "DLG_VEHICLES";

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * used only to debounce reverse geocoding.
     */
    private Handler mHandler = new Handler();
    private GoogleMap mMap;
    /**
     * Set in onMapReady so the database read's onPostExecute knows whether it may fill the form
     * itself or must leave that to onMapReady.
     */
    private boolean isMapReady = false;
    private CircleView mCircleView;
    private AutoCompleteTextView mSearchTextView;
    private TextView mVehicleTextView;
    private EditText mNameTextView;
    private TextView mRadiusTextView;
    private TrackingSeekBar mRadiusSeekBar;
    private Switch mLeavingSwitch;
    private Switch mArrivingSwitch;
    private Switch mNotificationSwitch;
    private SupportMapFragment mMapFragment;
    private GoogleApiClient mGoogleApiClient;
    private InsuredVehicle[] mVehicles;
    /**
     * Loaded place with its rules, or null for a new place; null makes Save insert instead of
     * update.
     */
    private PNLocationWithRules mPNLocation;
    /**
     * Each task field is non-null only while its task runs and is reset in onPostExecute or
     * onCancelled, and onClick and savePlaceNotification use these fields to avoid starting a
     * second save.
     */
    private SavePlaceNotificationTask mSavePlaceNotificationTask = null;
    private UpdatePlaceNotificationTask mUpdatePlaceNotificationTask = null;
    private QueryDataFromDbTask mQueryDataFromDbTask = null;
    private AddressFromLatLngTask mAddressFromLatLngTask;
    private AddressFromNameTask mAddressFromNameTask;
    /**
     * Current center of the geofence, written by invalidateMap and by camera moves; it stays null
     * until a place, a tap or the last known location sets it, and the camera listener does
     * nothing while it is null.
     */
    private LatLng mCenter;
    /**
     * Vehicle whose getPolicyVehicleUnitId is written into both rules; it is set from the dialog
     * or preselected from the loaded place's first rule.
     */
    private InsuredVehicle selectedVehicle;

    /**
     * Reverse geocodes the current center and writes the result into the search box; an empty
     * result leaves the existing text alone.
     */
    private Runnable mUpdateAddressRunnable = new Runnable() {
        @Override
        public void run() {
            // A pending lookup for an older center is cancelled so a slow earlier answer cannot
            // overwrite the text for the newer center.
            if (mAddressFromLatLngTask != null) {
                mAddressFromLatLngTask.cancel(true);
            }
            mAddressFromLatLngTask = new AddressFromLatLngTask(PoiDetailsActivity.this, new AddressFromLatLngTask.Listener() {
                @Override
                public void onAddressReceived(String address) {
                    // Setting the text runs mSearchTextChangedListener. That watcher starts a
                    // suggestion lookup only when the new text differs from the old by a single
                    // character added or removed at the end.
                    if (!TextUtils.isEmpty(address)) {
                        mSearchTextView.setText(address);
                    }
                }
            });
            // mCenter is read when the runnable runs, after the debounce delay, not when it was
            // scheduled.
            mAddressFromLatLngTask.execute(mCenter);
        }
    };

    /**
     * A tap moves only the center and keeps the current zoom, so the radius in meters shown by the
     * circle changes only with latitude.
     */
    private GoogleMap.OnMapClickListener mOnMapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            invalidateMap(latLng);
            requestAddressDelayed();
        }
    };

    /**
     * Every camera move, whether by gesture or by moveCamera, derives the radius again from the
     * circle's pixel radius at the new zoom and center. This is skipped while the user drags the
     * seek bar, because the drag is then setting the zoom and feeding it back would fight the
     * drag.
     */
    private GoogleMap.OnCameraChangeListener mCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            if (mCenter != null && !mRadiusSeekBar.isTracking()) {
                mCenter = cameraPosition.target;
                // Reads the zoom from mMap rather than from cameraPosition; both describe the
                // camera that has just moved.
                invalidateRadiusSeekBar(pixelsToMeters(mCircleView.getRadius(), mMap.getCameraPosition().zoom, mCenter));
                requestAddressDelayed();
            }
        }
    };

    /**
     * Only user drags are handled here. The bar picks a zoom at which the circle's pixel radius
     * equals progress meters, and programmatic progress changes from invalidateRadiusSeekBar are
     * ignored so they do not move the camera again.
     */
    private SeekBar.OnSeekBarChangeListener mRadiusChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                invalidateMap(mCenter, calculateZoom(mCircleView.getRadius(), progress, mCenter));
                mRadiusTextView.setText(getString(R.string.poi_label_radius_value, progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release the bar's own getMyProgress is passed back through
            // invalidateRadiusSeekBar so the bar and label are set from one value once tracking
            // ends.
            invalidateRadiusSeekBar(((TrackingSeekBar)seekBar).getMyProgress());
        }
    };

    /**
     * Watches the search box to move the map when a suggestion is picked, and to request new
     * suggestions as the user types.
     */
    private TextWatcher mSearchTextChangedListener = new TextWatcher() {
        // Holds the text as it was just before the current edit, and afterTextChanged compares
        // against it.
        private String mTextBefore;
        // Suggestions from the latest lookup; it is cleared on every edit, so a pick can only
        // match the list shown just before it.
        private List<Suggestion> mLastSuggestions = new ArrayList<>();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mTextBefore = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            boolean moveMapCenter = false;
            // Picking from the dropdown writes the Suggestion's toString, its name, into the box.
            // Matching that name moves the map to the address while keeping the current radius in
            // meters. The loop does not stop at a match, so with duplicate names the last one sets
            // the camera.
            for (int i = 0; i < mLastSuggestions.size(); i++) {
                Suggestion suggestion = mLastSuggestions.get(i);
                if (suggestion.getName().equals(text)) {
                    hideKeyboard();
                    moveMapCenter = true;
                    Address address = suggestion.getAddress();
                    LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                    invalidateMap(latLng, calculateZoom(mCircleView.getRadius(), mRadiusSeekBar.getMyProgress(), latLng));
                }
            }
            mLastSuggestions.clear();
            // Any lookup still running is cancelled so its results cannot fill the list after this
            // edit.
            if (mAddressFromNameTask != null) {
                mAddressFromNameTask.cancel(true);
            }
            // Only look up suggestions when the user typed or deleted a single character
            if (!moveMapCenter
                    && (text.startsWith(mTextBefore) || mTextBefore.startsWith(text))
                    && Math.abs(text.length() - mTextBefore.length()) == 1) {
                // For example "Mai" to "Main" or "Main" to "Mai" starts a lookup, while pasting
                // "Main St" into an empty box (length change 7) or picking a suggestion does not.
                mAddressFromNameTask = new AddressFromNameTask(PoiDetailsActivity.this, new AddressFromNameTask.Listener() {
                    @Override
                    public void onAddressesReceived(List<Address> addresses) {
                        // Each address is shown as its first two lines joined by a comma when it
                        // has more than one line, or as its single line. Addresses with no lines
                        // (max index -1) or with empty text are left out.
                        for (Address address : addresses) {
                            String addressText = null;
                            int maxIndex = address.getMaxAddressLineIndex();
                            if (maxIndex > 0) {
                                addressText = address.getAddressLine(0) + ", " + address.getAddressLine(1);
                            } else if (maxIndex == 0) {
                                addressText = address.getAddressLine(0);
                            }
                            if (!TextUtils.isEmpty(addressText)) {
                                mLastSuggestions.add(new Suggestion(address, addressText));
                            }
                        }
                        // Shows the suggestions at once; Suggestion.toString supplies each row's
                        // text.
                        ArrayAdapter<Suggestion> adapter = new ArrayAdapter<>(PoiDetailsActivity.this, android.R.layout.simple_dropdown_item_1line, mLastSuggestions);
                        mSearchTextView.setAdapter(adapter);
                        mSearchTextView.showDropDown();
                    }
                });
                mAddressFromNameTask.execute(s.toString());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getIntent().getStringExtra(KEY_ID);
        mQueryDataFromDbTask = new QueryDataFromDbTask();
        mQueryDataFromDbTask.execute(key);
        setContentView(R.layout.activity_poi_details);
        // The client is built here but connected only in onMapReady, because onConnected uses
        // mMap.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mCircleView = (CircleView) findViewById(R.id.circle);
        // The map is requested only once the circle has drawn, because every zoom and meter
        // conversion uses getRadius, which is 0 before the first onDraw.
        mCircleView.setOnFirstDrawListener(new CircleView.OnFirstDrawListener() {
            @Override
            public void onFirstDraw() {
                mMapFragment.getMapAsync(PoiDetailsActivity.this);
            }
        });
        mSearchTextView = (AutoCompleteTextView)findViewById(com.veldevan.surabraJac.R.id.etext_search);
        mSearchTextView.addTextChangedListener(mSearchTextChangedListener);
        mVehicleTextView = (TextView)findViewById(R.id.tv_vehicle);
        mVehicleTextView.setOnClickListener(this);
        mNameTextView = (EditText)findViewById(com.veldevan.surabraJac.R.id.etext_name);
        mRadiusSeekBar = (TrackingSeekBar) findViewById(com.veldevan.surabraJac.R.id.seekbar_radius);
        mRadiusSeekBar.setOnSeekBarChangeListener(mRadiusChangeListener);
        mRadiusTextView = (TextView)findViewById(com.veldevan.surabraJac.R.id.tv_radius_value);
        mLeavingSwitch = (Switch)findViewById(R.id.switch_leaving);
        mArrivingSwitch = (Switch)findViewById(R.id.switch_arriving);
        mNotificationSwitch = (Switch)findViewById(R.id.switch_notification);
        Button saveButton = (Button)findViewById(com.veldevan.surabraJac.R.id.btn_save);
        saveButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAddressFromNameTask != null) {
            mAddressFromNameTask.cancel(true);
        }
        if (mAddressFromLatLngTask != null) {
            mAddressFromLatLngTask.cancel(true);
        }
        if (mSavePlaceNotificationTask != null) {
            mSavePlaceNotificationTask.cancel(true);
        }
        if (mQueryDataFromDbTask != null) {
            mQueryDataFromDbTask.cancel(true);
        }
    }

    @Override
    protected void onStop() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                slideOutTransition();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        isMapReady = true;
        mMap = googleMap;
        mMap.setOnCameraChangeListener(mCameraChangeListener);
        mMap.setOnMapClickListener(mOnMapClickListener);
        if (mPNLocation != null) {
            invalidatePoiDetails();
            mRadiusSeekBar.setAbsMin(pixelsToMeters(mCircleView.getRadius(), mMap.getMaxZoomLevel(), mCenter));
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(PoiDetailsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(PoiDetailsActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (mCenter == null) {
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (lastLocation == null) {
                return;
            }
            LatLng currentLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            mRadiusSeekBar.setAbsMin(pixelsToMeters(mCircleView.getRadius(), mMap.getMaxZoomLevel(), currentLocation));
            invalidateMap(currentLocation, calculateZoom(mCircleView.getRadius(), DEFAULT_RADIUS, currentLocation));
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == com.veldevan.surabraJac.R.id.btn_save) {
            if (checkData()) {
                if (mPNLocation == null) {
                    savePlaceNotification(R.string.toast_poi_updated);
                } else if (mUpdatePlaceNotificationTask == null && mSavePlaceNotificationTask == null) {
                    PNLocation location = mPNLocation.location;
                    location.name = mNameTextView.getText().toString();
                    location.latitude = mCenter.latitude;
                    location.longitude = mCenter.longitude;
                    location.address = mSearchTextView.getText().toString();
                    // The radius saved is the seek bar's value in meters, not anything read from
                    // the camera.
                    location.radius = mRadiusSeekBar.getMyProgress();
                    mUpdatePlaceNotificationTask = new UpdatePlaceNotificationTask(
                            mLeavingSwitch.isChecked(),
                            mArrivingSwitch.isChecked(),
                            mNotificationSwitch.isChecked(),
                            selectedVehicle.getPolicyVehicleUnitId(),
                            location,
                            R.string.toast_poi_updated);
                    mUpdatePlaceNotificationTask.execute();
                }
            }
        } else if (id == R.id.tv_vehicle) {
            // Names are added in mVehicles order, so the index the dialog returns maps straight
            // back into mVehicles.
            ArrayList<String> vehicles = new ArrayList<>();
            for (InsuredVehicle vehicle : mVehicles) {
                vehicles.add(vehicle.getFullFriendlyName());
            }
            showVehiclesDialog(vehicles);
        }
    }

    /**
     * Builds a new place from the form plus one arriving and one leaving rule, both with the same
     * push flag and vehicle, each enabled by its own switch. The location and rule ids are left
     * for the task to fill after the insert. The whole method does nothing while a save is
     * running.
     */
    private void savePlaceNotification(int successMsg) {
        if (mSavePlaceNotificationTask == null) {
            mPNLocation = new PNLocationWithRules();
            mPNLocation.location = new PNLocation();
            mPNLocation.location.name = mNameTextView.getText().toString();
            mPNLocation.location.latitude = mCenter.latitude;
            mPNLocation.location.longitude = mCenter.longitude;
            mPNLocation.location.address = mSearchTextView.getText().toString();
            mPNLocation.location.radius = mRadiusSeekBar.getMyProgress();
            mPNLocation.primaryRules = new ArrayList<>();
            PNRule arrivingRule = new PNRule();
            arrivingRule.ruleId = Rule.NOTIFY_WHEN_ARRIVING.getRuleEnumId();
            arrivingRule.pushEnabled = mNotificationSwitch.isChecked();
            arrivingRule.vehicleId = selectedVehicle.getPolicyVehicleUnitId();
            arrivingRule.enabled = mArrivingSwitch.isChecked();
            mPNLocation.primaryRules.add(arrivingRule);
            PNRule leaveRule = new PNRule();
            leaveRule.ruleId = Rule.NOTIFY_WHEN_LEAVING.getRuleEnumId();
            leaveRule.pushEnabled = mNotificationSwitch.isChecked();
            leaveRule.vehicleId = selectedVehicle.getPolicyVehicleUnitId();
            leaveRule.enabled = mLeavingSwitch.isChecked();
            mPNLocation.primaryRules.add(leaveRule);
            mSavePlaceNotificationTask = new SavePlaceNotificationTask(leaveRule, arrivingRule,
                    mPNLocation.location, successMsg);
            mSavePlaceNotificationTask.execute();
        }
    }

    @Override
    public void onItemClicked(String tag, int which) {
        switch (tag) {
            case DLG_VEHICLES:
                selectedVehicle = mVehicles[which];
                mVehicleTextView.setText(selectedVehicle.getFullFriendlyName());
                break;
        }
    }

    /**
     * Sets the switches from the rules: leaving and arriving come from the enabled flag of the
     * matching rule, and the last match wins if there are several. Notification is on if any rule
     * has push enabled. Then the camera moves to the saved center at a zoom where the circle spans
     * the saved radius.
     */
    private void invalidatePoiDetails() {
        boolean arrivingSwitchChecked = false;
        boolean leavingSwitchChecked = false;
        boolean notificationSwitchChecked = false;
        for (PNRule rule : mPNLocation.primaryRules) {
            if (rule.ruleId == Rule.NOTIFY_WHEN_LEAVING.getRuleEnumId()) {
                leavingSwitchChecked = rule.enabled;
            }
            if (rule.ruleId == Rule.NOTIFY_WHEN_ARRIVING.getRuleEnumId()) {
                arrivingSwitchChecked = rule.enabled;
            }
            if (rule.pushEnabled) {
                notificationSwitchChecked = true;
            }
        }
        mNameTextView.setText(mPNLocation.location.name);
        if (selectedVehicle != null) {
            mVehicleTextView.setText(selectedVehicle.getFullFriendlyName());
        }
        mLeavingSwitch.setChecked(leavingSwitchChecked);
        mArrivingSwitch.setChecked(arrivingSwitchChecked);
        mNotificationSwitch.setChecked(notificationSwitchChecked);
        mSearchTextView.setText(mPNLocation.location.address);
        LatLng center = new LatLng(mPNLocation.location.latitude, mPNLocation.location.longitude);
        invalidateMap(center, calculateZoom(mCircleView.getRadius(), mPNLocation.location.radius, center));
    }

    /**
     * Each call replaces the pending lookup and restarts the 500 ms wait, so a burst of camera
     * moves gives one reverse geocode for the last center.
     */
    private void requestAddressDelayed() {
        mHandler.removeCallbacks(mUpdateAddressRunnable);
        mHandler.postDelayed(mUpdateAddressRunnable, 500);
    }

    private void hideKeyboard() {
        // With no focused view there is no window token, so nothing is hidden.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The center is stored even when the map is not ready yet, so later zoom and minimum-radius
     * calculations have it.
     */
    private void invalidateMap(LatLng latLng, float zoom) {
        mCenter = latLng;
        if (mMap != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCenter, zoom));
        }
    }

    /**
     * Changes only the zoom and leaves mCenter as it is.
     */
    private void invalidateMap(float zoom) {
        if (mMap != null) {
            mMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        }
    }

    /**
     * Moves only the center and keeps the zoom.
     */
    private void invalidateMap(LatLng latLng) {
        mCenter = latLng;
        if (mMap != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(mCenter));
        }
    }

    private void invalidateRadiusSeekBar(int progress) {
        // The label is taken from getMyProgress after invalidate, so it shows whatever value the
        // bar ends up holding.
        mRadiusSeekBar.invalidate(progress);
        mRadiusTextView.setText(getString(R.string.poi_label_radius_value, mRadiusSeekBar.getMyProgress()));
    }

    // Map scale (ground meters per screen meter) at the given zoom level and latitude
    private double calculateScale(float zoom, LatLng latLng) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float dpi = (metrics.xdpi + metrics.ydpi) / 2;
        double scale = 2 * Math.cos(latLng.latitude * Math.PI / 180) * Math.PI * 6378137 * dpi / (256 * Math.pow(2, 1 + zoom) * 0.0254);
        return scale;
    }

    // Inverse of calculateScale: zoom level that yields the given scale
    private float calculateZoom(double radiusInMeters, LatLng latLng) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float dpi = (metrics.xdpi + metrics.ydpi) / 2;
        double scale = 256 * radiusInMeters * 0.0254 / (2 * Math.cos(latLng.latitude * Math.PI / 180) * Math.PI * 6378137 * dpi);
        float zoom = (float) (Math.log(1/scale) / Math.log(2));
        return zoom - 1;
    }

    /**
     * Despite its name, radiusInInches holds the circle's on-screen size in meters (pixels / xdpi
     * × 0.0254), so the quotient is the scale needed. Example: 240 px at 320 dpi is 0.01905 m, and
     * 100 m gives scale ≈ 5,249, which at the equator gives zoom ≈ 17.52. A zero pixel radius
     * gives a zoom of negative infinity, and zero meters gives positive infinity.
     */
    private float calculateZoom(float radiusInPixels, double radiusInMeters, LatLng latLng) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        double radiusInInches = radiusInPixels * 0.0254 / metrics.xdpi;
        double radiusInMetersNew = radiusInMeters / radiusInInches;
        return calculateZoom(radiusInMetersNew, latLng);
    }

    /**
     * Multiplies the circle's screen size in meters by the ground scale, then rounds to whole
     * meters. Example: 240 px at 320 dpi is 0.01905 m; at zoom 15 at the equator that is 0.01905 ×
     * 30,094 ≈ 573 m.
     */
    private int pixelsToMeters(float radiusInPixels, float zoom, LatLng latLng) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        double radiusInInches = radiusInPixels * 0.0254 / metrics.xdpi;
        double radiusInMeters = radiusInInches * calculateScale(zoom, latLng);
        return (int)Math.round(radiusInMeters);
    }

    private boolean checkData() {
        // The checks run in order: a non-empty name, a chosen vehicle, and at least one of leaving
        // or arriving. The first failure shows its toast and returns false. The push switch is not
        // required.
        if (TextUtils.isEmpty(mNameTextView.getText().toString())) {
            Toast.makeText(this, R.string.toast_empty_poi_name, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (selectedVehicle == null) {
            Toast.makeText(this, R.string.toast_empty_poi_vehicle, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!mLeavingSwitch.isChecked() && !mArrivingSwitch.isChecked()) {
            Toast.makeText(this, R.string.toast_empty_poi_rule, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void showVehiclesDialog(ArrayList<String> items) {
        // Shown under DLG_VEHICLES so onItemClicked can recognise the answer.
        ListDialog dialog = ListDialog.newInstance(R.string.dlg_vehicles_title, items);
        dialog.show(getSupportFragmentManager(), DLG_VEHICLES);
    }

    /**
     * Inserts the place first to get its generated id, then inserts each non-null rule pointing at
     * that id as both primary and secondary location. It closes the screen when done.
     */
    private class SavePlaceNotificationTask extends AsyncTask<Void, Void, Void> {
        private PNLocation mLocation;
        private PNRule mLeaveRule;
        private PNRule mArriveRule;
        private int mSuccessMsg;

        SavePlaceNotificationTask(PNRule leaveRule, PNRule arriveRule, PNLocation location, int successMsg) {
            mLeaveRule = leaveRule;
            mArriveRule = arriveRule;
            mLocation = location;
            mSuccessMsg = successMsg;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (mLocation != null) {
                // The id is written into the same PNLocation object the activity holds in
                // mPNLocation.location, so the activity's copy also has the stored id.
                mLocation.id = PNDatabase.getInstance(PoiDetailsActivity.this).getLocationDao().insert(mLocation);
                PNRuleDao ruleDao = PNDatabase.getInstance(PoiDetailsActivity.this).getRuleDao();
                if (mLeaveRule != null) {
                    mLeaveRule.primaryLocationId = mLocation.id;
                    mLeaveRule.secondaryLocationId = mLocation.id;
                    ruleDao.insert(mLeaveRule);
                }
                if (mArriveRule != null) {
                    mArriveRule.primaryLocationId = mLocation.id;
                    mArriveRule.secondaryLocationId = mLocation.id;
                    ruleDao.insert(mArriveRule);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The field is cleared before finish so the guards in onClick and
            // savePlaceNotification see no running save.
            mSavePlaceNotificationTask = null;
            Toast.makeText(PoiDetailsActivity.this, mSuccessMsg, Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mSavePlaceNotificationTask = null;
        }
    }

    /**
     * Updates the place row, then for each of the leaving and arriving rules either updates the
     * stored rule or inserts a new one. A place saved without one of them gets it created here.
     * Both rules get the same push flag and vehicle.
     */
    private class UpdatePlaceNotificationTask extends AsyncTask<Void, Void, Void> {
        private Boolean mLeaveRuleEnabled;
        private Boolean mArriveRuleEnabled;
        private Boolean mPushEnabled;
        private int mVehicleId;
        private PNLocation mLocation;
        private int mSuccessMsg;

        UpdatePlaceNotificationTask(Boolean leaveRuleEnabled, Boolean arriveRuleEnabled,
                                    Boolean pushEnabled, int vehicleId, PNLocation location,
                                    int successMsg) {
            mLeaveRuleEnabled = leaveRuleEnabled;
            mArriveRuleEnabled = arriveRuleEnabled;
            mPushEnabled = pushEnabled;
            mVehicleId = vehicleId;
            mLocation = location;
            mSuccessMsg = successMsg;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (mLocation != null) {
                PNDatabase.getInstance(PoiDetailsActivity.this).getLocationDao().update(mLocation);
                PNRuleDao ruleDao = PNDatabase.getInstance(PoiDetailsActivity.this).getRuleDao();
                // Rules are found by this location's id as primary location together with the rule
                // type id, so each type is resolved separately.
                PNRule leaveRule = ruleDao.getRuleWithPrimaryLocationAndRuleId(
                        mLocation.id, Rule.NOTIFY_WHEN_LEAVING.getRuleEnumId());
                PNRule arriveRule = ruleDao.getRuleWithPrimaryLocationAndRuleId(
                        mLocation.id, Rule.NOTIFY_WHEN_ARRIVING.getRuleEnumId());
                if (leaveRule != null) {
                    leaveRule.pushEnabled = mPushEnabled;
                    leaveRule.enabled = mLeaveRuleEnabled;
                    leaveRule.primaryLocationId = mLocation.id;
                    leaveRule.secondaryLocationId = mLocation.id;
                    leaveRule.vehicleId = mVehicleId;
                    ruleDao.update(leaveRule);
                } else {
                    leaveRule = new PNRule();
                    leaveRule.ruleId = Rule.NOTIFY_WHEN_LEAVING.getRuleEnumId();
                    leaveRule.pushEnabled = mPushEnabled;
                    leaveRule.enabled = mLeaveRuleEnabled;
                    leaveRule.primaryLocationId = mLocation.id;
                    leaveRule.secondaryLocationId = mLocation.id;
                    leaveRule.vehicleId = mVehicleId;
                    ruleDao.insert(leaveRule);
                }
                if (arriveRule != null) {
                    arriveRule.pushEnabled = mPushEnabled;
                    arriveRule.enabled = mArriveRuleEnabled;
                    arriveRule.primaryLocationId = mLocation.id;
                    arriveRule.secondaryLocationId = mLocation.id;
                    arriveRule.vehicleId = mVehicleId;
                    ruleDao.update(arriveRule);
                } else {
                    arriveRule = new PNRule();
                    arriveRule.ruleId = Rule.NOTIFY_WHEN_ARRIVING.getRuleEnumId();
                    arriveRule.pushEnabled = mPushEnabled;
                    arriveRule.enabled = mArriveRuleEnabled;
                    arriveRule.primaryLocationId = mLocation.id;
                    arriveRule.secondaryLocationId = mLocation.id;
                    arriveRule.vehicleId = mVehicleId;
                    ruleDao.insert(arriveRule);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mUpdatePlaceNotificationTask = null;
            Toast.makeText(PoiDetailsActivity.this, mSuccessMsg, Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mUpdatePlaceNotificationTask = null;
        }
    }

    private class QueryDataFromDbTask extends AsyncTask<String, Void, Result> {
        /**
         * A null or empty key skips the location lookup and leaves result.location null, which the
         * screen treats as a new place. The vehicle list is always read.
         */
        @Override
        protected Result doInBackground(String... strings) {
            String locationName = strings[0];
            Result result = new Result();
            if (!TextUtils.isEmpty(locationName)) {
                result.location = PNDatabase.getInstance(PoiDetailsActivity.this).getLocationWithRulesDao().getLocationWithName(locationName);
            }
            InsuredVehicleTable vehicleTable = new InsuredVehicleTable(MyApplication.getInstance());
            InsuredVehicle[] vehicles = vehicleTable.getAll();
            // The table is disposed right after the single getAll read.
            vehicleTable.dispose();
            result.vehicles = vehicles;
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            mPNLocation = result.location;
            mVehicles = result.vehicles;
            // The vehicle of the first rule is preselected. Rules saved from this screen share one
            // vehicle, so the first is enough. If no vehicle matches, selectedVehicle stays null
            // and checkData asks the user to pick one.
            if (mPNLocation != null && mPNLocation.primaryRules != null && mPNLocation.primaryRules.size() > 0) {
                for (InsuredVehicle vehicle : mVehicles) {
                    if (vehicle.getPolicyVehicleUnitId() == mPNLocation.primaryRules.get(0).vehicleId) {
                        selectedVehicle = vehicle;
                        break;
                    }
                }
            }
            // If the map is not ready yet, onMapReady fills the form instead, because the camera
            // and the minimum radius need mMap.
            if (mPNLocation != null && isMapReady) {
                invalidatePoiDetails();
                mRadiusSeekBar.setAbsMin(pixelsToMeters(mCircleView.getRadius(), mMap.getMaxZoomLevel(), mCenter));
            }
            mQueryDataFromDbTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mQueryDataFromDbTask = null;
        }
    }

    /**
     * Carries the database read's two results from the background thread to onPostExecute.
     */
    private class Result {
        PNLocationWithRules location;
        InsuredVehicle[] vehicles;
    }

    /**
     * Dropdown entry; toString returns the display name, which the adapter shows and the text box
     * receives on a pick, letting afterTextChanged match it back to its Address.
     */
    private class Suggestion {
        private Address mAddress;
        private String mName;

        Suggestion(Address address, String name) {
            mAddress = address;
            mName = name;
        }

        public Address getAddress() {
            return mAddress;
        }

        public String getName() {
            return mName;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * Overlay drawn over the map that stands for the geofence. The circle is stroked, centered,
     * with a radius of one third of the view's shorter side. The marker bitmap is placed with its
     * bottom center on the circle's center. The first-draw listener fires once and is then
     * cleared.
     */
    public static class CircleView extends View {
        public interface OnFirstDrawListener {
            void onFirstDraw();
        }

        private Paint mPaint = new Paint();
        private float mRadius;
        private OnFirstDrawListener mOnFirstDrawListener;

        public CircleView(Context context, AttributeSet attrs) {
            super(context, attrs);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.rgb(65, 95, 145));
            mPaint.setStrokeWidth(5);
        }

        public void setOnFirstDrawListener(OnFirstDrawListener listener) {
            mOnFirstDrawListener = listener;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            // The radius is recomputed on every draw, so it follows size changes; for example a
            // 1080 × 900 view gives 300 px.
            mRadius = Math.min(width, height) / 3;
            float centerX = width / 2f;
            float centerY = height / 2f;
            canvas.drawCircle(centerX, centerY, mRadius, mPaint);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker_green);
            canvas.drawBitmap(bitmap, centerX - bitmap.getWidth() / 2, centerY - bitmap.getHeight(), null);
            if (mOnFirstDrawListener != null) {
                mOnFirstDrawListener.onFirstDraw();
                mOnFirstDrawListener = null;
            }
        }

        public float getRadius() {
            // Returns 0 until the first onDraw, which is why the map is requested only from the
            // first-draw callback.
            return mRadius;
        }
    }
}
