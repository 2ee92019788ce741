/*
 * Shows one trip, passed in through the intent, on a map. It draws the route as a polyline with
 * start and end pins, adds pins for the event codes the configuration lists, and fills a
 * horizontally paged overlay of trip statistics. onCreate waits for the map to load
 * asynchronously; once it is ready, it wires the buttons and the switch, builds the overlay pages
 * (setupOverlay), collects the route points and bounds (setupMap), and then draws either the raw
 * or the road-snapped route. Snapped drawing takes two calls: the first asks GoogleRoadsApi to
 * snap capturedLocations, and the result comes back through callback, which stores mSnappedPoints
 * and draws again. Both drawing paths end in plotExceptions, which writes its counts into the
 * overlay views that setupOverlay gave ids to, so the overlay must exist before any route is
 * drawn.
 */
package com.veldevan.aftermarket.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.model.LatLng;
import com.google.maps.model.SnappedPoint;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.GoogleRoadsApi;
import com.veldevan.aftermarket.apiclient.GoogleRoadsApiLister;
import com.veldevan.aftermarket.models.Trip;
import com.veldevan.aftermarket.models.TripEvent;
import com.veldevan.aftermarket.utils.ColorHelper;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.MapHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements GoogleRoadsApiLister so the roads client can hand snapped points back through
 * callback, which then redraws the route.
 */
public class TripDetailsActivity extends CustomTransitionActionBarActivity
        implements GoogleRoadsApiLister {

    /**
     * Stays null until onMapReady assigns it; every drawing method dereferences it, so drawing
     * only starts from that callback or later.
     */
    private GoogleMap mMap;
    /**
     * Deserialized from the "trip" extra in onCreate; its positions, locations and events feed
     * every drawing and overlay method.
     */
    private Trip mTrip;

    /**
     * Assigned only inside onMapReady, so checkPage and hideButtons work only after the map has
     * loaded.
     */
    private Button leftButton, rightButton;
    private Switch snapToRoadsSwitch;
    /**
     * Built by setupMap from the same positions and in the same order: the Maps SDK LatLng list is
     * drawn directly as the raw polyline, and the client-library LatLng list is what gets sent for
     * road snapping.
     */
    List<com.google.android.gms.maps.model.LatLng> capturedRawLocations;
    List<com.google.maps.model.LatLng> capturedLocations;

    /**
     * The polyline and pins from the latest draw, kept so clearMap can take them off the map
     * before a redraw; plotExceptions appends event pins to the same list.
     */
    private Polyline mPlottedTrip;
    private ArrayList<Marker> mPlottedTripMarkers;

    /**
     * currentIndex is the overlay page now shown, set by scrollTo and by the pager's switch
     * listener; pageCount is the number of pages read from configuration in setupOverlay.
     */
    private int currentIndex = 0;
    private int pageCount = 0;

    /**
     * Created only when snap-on-roads is enabled in configuration.
     */
    private GoogleRoadsApi mGoogleRoadsApi;
    /**
     * Null until callback delivers a result; loadSnappedTrip treats null as "not fetched yet" and
     * starts a request instead of drawing.
     */
    List<SnappedPoint> mSnappedPoints;

    /**
     * Shown while a snap request is in flight and hidden again in callback.
     */
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_details);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The trip must be Serializable because it arrives as an intent extra.
        mTrip = (Trip) this.getIntent().getSerializableExtra("trip");

        // Overlay page to open on; 0 (also the default) leaves the pager on its first page,
        // because scrollTo does nothing for 0.
        int scrollTo = getIntent().getIntExtra("scroll_to_overlay", 0);
        scrollTo(scrollTo);

        // The map arrives asynchronously, so all setup that needs mMap or the views wired below
        // runs inside onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.trip_map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
                mMap = googleMap;

                // Without a map there is nothing to draw, so the screen only shows a toast and
                // skips the rest of setup.
                if (mMap == null) {
                    Toast.makeText(TripDetailsActivity.this, R.string.toast_google_maps_not_available, Toast.LENGTH_LONG).show();
                    return;
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TripDetailsActivity.this.getApplication());
                // The map type is read from default shared preferences under "MapType", falling
                // back to 1 when unset.
                mMap.setMapType(prefs.getInt("MapType", 1));
                mMap.getUiSettings().setZoomControlsEnabled(false);
                mMap.getUiSettings().setCompassEnabled(false);

                leftButton = (Button) findViewById(R.id.left_button);
                leftButton.setOnClickListener(leftButtonListener);

                rightButton = (Button) findViewById(R.id.right_button);
                rightButton.setOnClickListener(rightButtonListener);

                mProgressBar = (ProgressBar) findViewById(com.veldevan.surabraJac.R.id.ProgressBar);

                snapToRoadsSwitch = (Switch) findViewById(R.id.snapToRoadsSwitch);
                snapToRoadsSwitch.setOnCheckedChangeListener(snapToRoadsSwitchListener);

                // setup the overlays.
                setupOverlay();
                // Must run before either load method, because it fills capturedRawLocations and
                // capturedLocations, which both drawing paths read.
                setupMap();

                // There are three outcomes: snapping disabled hides the switch and draws raw;
                // snapping enabled with a user-hidden switch forces it on; snapping enabled with a
                // visible switch restores the saved state.
                ConfigurationHelper config = ConfigurationHelper.getInstance(TripDetailsActivity.this);
                if (config.isSnapOnRoadsEnabled()) {
                    mGoogleRoadsApi = new GoogleRoadsApi(TripDetailsActivity.this);
                    // Change visibility
                    if (!config.isSnapOnRoadsSwitchEnabled()) {
                        // The listener attached above is already active, so changing the checked
                        // state here also runs its handler.
                        snapToRoadsSwitch.setChecked(true);
                        snapToRoadsSwitch.setVisibility(View.GONE);
                        // The raw route is drawn right away; because the switch is checked, the
                        // following branch then starts the snap request, and callback redraws when
                        // points arrive.
                        loadRawTrip();
                    } else {
                        snapToRoadsSwitch.setChecked(config.isSnapOnRoadsStateEnabled());
                        snapToRoadsSwitch.setVisibility(View.VISIBLE);
                    }

                    // When the switch is on, the first loadSnappedTrip only requests snapping
                    // (mSnappedPoints is still null); nothing snapped is drawn until callback.
                    if (snapToRoadsSwitch.isChecked()) {
                        loadSnappedTrip();
                    } else {
                        loadRawTrip();
                    }
                } else {
                    snapToRoadsSwitch.setVisibility(View.GONE);
                    loadRawTrip();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trip_details, menu);

        // The map-type icon is tinted at runtime; the null check keeps this working if the
        // inflated menu lacks that item.
        MenuItem item = menu.findItem(R.id.action_change_map_type);
        if (null != item) {
            item.setIcon(ColorHelper.tintedDrawable(this, R.drawable.ic_action_map_type, R.color.actionbar_button_tint_color));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                // back button
                finish();
                slideOutTransition();
                return true;
            case R.id.action_change_map_type:
                // Cycles the map type through MapHelper.
                MapHelper.changeMapType(mMap);
                return true;
            case R.id.action_settings:
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        ConfigurationHelper config = ConfigurationHelper.getInstance(TripDetailsActivity.this);
        if (config.isFlurryEnabled()) {
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Trip Details Screen", true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        ConfigurationHelper config = ConfigurationHelper.getInstance(TripDetailsActivity.this);
        if (config.isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Trip Details Screen");
        }
    }

    @Override
    public void callback(List<SnappedPoint> snappedPoints) {
        mSnappedPoints = snappedPoints;
        loadSnappedTrip();
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Reads the switch itself rather than isChecked; both give the same state. After the first
     * fetch, loadSnappedTrip reuses mSnappedPoints, so toggling back and forth draws from the
     * cache without another request.
     */
    CompoundButton.OnCheckedChangeListener snapToRoadsSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (snapToRoadsSwitch.isChecked()) {
                loadSnappedTrip();
            } else {
                loadRawTrip();
            }
        }
    };

    /**
     * Moves one page back, only when not already on the first page. currentIndex is not changed
     * here; the pager's screen-switch listener updates it and calls checkPage, which brings the
     * buttons back.
     */
    View.OnClickListener leftButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final HorizontalPager scrollView = (HorizontalPager) findViewById(R.id.transparent_overlay);
            if (currentIndex > 0) {
                scrollView.setCurrentScreen(currentIndex - 1, true);
                hideButtons();
            }
        }
    };

    /**
     * Mirror of the left button, bounded by the last page index, pageCount - 1.
     */
    View.OnClickListener rightButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final HorizontalPager scrollView = (HorizontalPager) findViewById(R.id.transparent_overlay);
            if (currentIndex < pageCount - 1) {
                scrollView.setCurrentScreen(currentIndex + 1, true);
                hideButtons();
            }
        }
    };


    /**
     * Keeps currentIndex in step with the pager, whether the change came from a swipe or a button,
     * and refreshes arrow visibility.
     */
    HorizontalPager.OnScreenSwitchListener screenSwitchListener
            = new HorizontalPager.OnScreenSwitchListener() {

        @Override
        public void onScreenSwitched(int screen) {
            currentIndex = screen;
            checkPage();
        }
    };

    /**
     * Hides the arrows while the user touches the pager; returning false leaves the touch
     * unconsumed so the pager still handles the swipe.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hideButtons();
            return false;
        }
    };


    /**
     * currentIndex is set at once so the checkPage call at the end of setupOverlay shows the right
     * arrows. The actual jump waits for a layout pass in which the pager has children, since pages
     * are only added later in onMapReady. The listener removes itself after that first pass, and
     * the post runs the jump after the current layout finishes.
     */
    private void scrollTo(final int index) {
        if (index != 0) {
            currentIndex = index;

            final HorizontalPager scrollView = (HorizontalPager) findViewById(R.id.transparent_overlay);
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (scrollView.getChildCount() == 0) {
                                return;
                            }
                            scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.setCurrentScreen(index, false);
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Removes whatever the previous draw put on the map; both fields are null before the first
     * draw, hence the checks.
     */
    private void clearMap() {
        if (null != mPlottedTrip) {
            mPlottedTrip.remove();
        }

        if (null != mPlottedTripMarkers) {
            for (Marker m : mPlottedTripMarkers) {
                m.remove();
            }
        }
    }

    /**
     * Has two phases: with no snapped points yet it shows the progress bar and sends
     * capturedLocations to the roads API; callback later stores the result and calls back in here
     * to draw.
     */
    private void loadSnappedTrip() {
        if (mSnappedPoints == null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mGoogleRoadsApi.snapToRoad(capturedLocations);
        } else {
            // The map is cleared unless snapping is enabled and testing mode is on. For example,
            // enabled with testing gives !true || !true = false, so the raw route stays underneath
            // the snapped one for comparison; enabled without testing gives true, so the map is
            // cleared.
            if (!ConfigurationHelper.getInstance(this).isSnapOnRoadsEnabled() || !ConfigurationHelper.getInstance(this).isSnapOnRoadsTestingMode()) {
                clearMap();
            }

            // Draw polyline
            PolylineOptions options = new PolylineOptions();
            options.color(getResources().getColor(R.color.polyline_color));
            // Polyline width is in screen pixels.
            options.width(20);
            for (SnappedPoint point : mSnappedPoints) {
                options.add(new com.google.android.gms.maps.model.LatLng(point.location.lat, point.location.lng));
            }

            // Fewer than two snapped points draws nothing here, and unlike the raw path no error
            // overlay is shown.
            if (mSnappedPoints.size() >= 2) {
                mPlottedTrip = mMap.addPolyline(options);

                mPlottedTripMarkers = new ArrayList<Marker>();

                // add start marker
                SnappedPoint startPoint = mSnappedPoints.get(0);
                // add end marker
                SnappedPoint endPoint = mSnappedPoints.get(mSnappedPoints.size() - 1);

                // Pins are the same drawable tinted with separate start and end colors; the
                // snippet falls back to an empty string when the trip has no start location name.
                Bitmap pinBitmap = ColorHelper.tintedBitmap(this, R.drawable.ic_pin, R.color.start_pin_color);
                MarkerOptions startPosition = new MarkerOptions()
                        .position(new com.google.android.gms.maps.model.LatLng(startPoint.location.lat, startPoint.location.lng))
                        .snippet(TextUtils.isEmpty(mTrip.StartLocation) ? "" : mTrip.StartLocation)
                        .icon(BitmapDescriptorFactory.fromBitmap(pinBitmap));
                // The info window adapter applies to the whole map, so calling this before or
                // after addMarker gives the same result.
                formatMarkerText(startPosition);

                Marker startMarker = mMap.addMarker(startPosition);
                mPlottedTripMarkers.add(startMarker);

                Bitmap pinBitmap2 = ColorHelper.tintedBitmap(this, R.drawable.ic_pin, R.color.end_pin_color);
                MarkerOptions endPosition = new MarkerOptions().position(new com.google.android.gms.maps.model.LatLng(endPoint.location.lat, endPoint.location.lng))
                        .snippet(!TextUtils.isEmpty(mTrip.EndLocation) ? mTrip.EndLocation : "")
                        .icon(BitmapDescriptorFactory.fromBitmap(pinBitmap2));
                formatMarkerText(endPosition);

                Marker endMarker = mMap.addMarker(endPosition);
                mPlottedTripMarkers.add(endMarker);

                // plot exceptions
                if (mTrip.TripEvent != null) {
                    plotExceptions(mTrip.getExceptions(), mSnappedPoints);
                }
            }
        }
    }

    private void loadRawTrip() {
        // Same clearing rule as the snapped path: in snapping testing mode, earlier drawings are
        // kept on the map.
        if (!ConfigurationHelper.getInstance(this).isSnapOnRoadsEnabled() || !ConfigurationHelper.getInstance(this).isSnapOnRoadsTestingMode()) {
            clearMap();
        }

        PolylineOptions options = new PolylineOptions();
        options.color(getResources().getColor(R.color.polyline_color));
        options.width(20);
        for (com.google.android.gms.maps.model.LatLng latLng : capturedRawLocations) {
            options.add(latLng);
        }

        // Needs at least two stored trip positions for a route; otherwise the error overlay takes
        // the place of the path.
        if (mTrip.getTotalPositions().size() >= 2) {
            mPlottedTrip = mMap.addPolyline(options);

            mPlottedTripMarkers = new ArrayList<Marker>();

            Bitmap pinBitmap = ColorHelper.tintedBitmap(this, R.drawable.ic_pin, R.color.start_pin_color);
            // Trip coordinates are stored as [longitude, latitude], so index 1 goes in the
            // latitude slot; setupMap reads positions the same way.
            MarkerOptions startPosition = new MarkerOptions()
                    .position(new com.google.android.gms.maps.model.LatLng(mTrip.StartPosition[1], mTrip.StartPosition[0]))
                    .snippet(TextUtils.isEmpty(mTrip.StartLocation) ? "" : mTrip.StartLocation)
                    .icon(BitmapDescriptorFactory.fromBitmap(pinBitmap));
            Marker startMarker = mMap.addMarker(startPosition);
            mPlottedTripMarkers.add(startMarker);
            formatMarkerText(startPosition);

            Bitmap pinBitmap2 = ColorHelper.tintedBitmap(this, R.drawable.ic_pin, R.color.end_pin_color);
            MarkerOptions endPosition = new MarkerOptions()
                    .position(new com.google.android.gms.maps.model.LatLng(mTrip.EndPosition[1], mTrip.EndPosition[0]))
                    .snippet(!TextUtils.isEmpty(mTrip.EndLocation) ? mTrip.EndLocation : "")
                    .icon(BitmapDescriptorFactory.fromBitmap(pinBitmap2));
            Marker endMarker = mMap.addMarker(endPosition);
            mPlottedTripMarkers.add(endMarker);
            formatMarkerText(endPosition);
            // plot exceptions
            plotExceptions(mTrip.getExceptions(), null);
        } else {
            // if we don't show trip path on map, then show error screen instead.
            findViewById(R.id.error_overlay).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Installs an adapter on the whole map, so every marker, including event pins, shows its info
     * in this form, and each call replaces the previous identical adapter. Returning null from
     * getInfoWindow keeps the default window frame and fills it from getInfoContents, which shows
     * only the marker's snippet in gray; the title is not displayed.
     */
    private void formatMarkerText(MarkerOptions options) {
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                // return null as we populate the info contents below
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                LinearLayout content = new LinearLayout(TripDetailsActivity.this);
                content.setOrientation(LinearLayout.VERTICAL);

                TextView textView = new TextView(TripDetailsActivity.this);
                textView.setTextColor(Color.GRAY);
                textView.setText(marker.getSnippet());
                content.addView(textView);

                return content;
            }
        });
    }

    private void setupOverlay() {
        // The configuration gives an array of pages, each an array of item keys. For example,
        // [["distance","duration"],["maxSpeed"]] makes two pages, the first with two cells side by
        // side. A missing configuration becomes an empty array, so there are zero pages.
        JSONArray jsonArray = ConfigurationHelper.getInstance(this).getTripDetailsItems();
        if (jsonArray == null) {
            jsonArray = new JSONArray();
        }
        LinearLayout.LayoutParams layoutParams;
        final HorizontalPager scrollView = (HorizontalPager) findViewById(R.id.transparent_overlay);
        scrollView.setOnScreenSwitchListener(screenSwitchListener);
        scrollView.setOnTouchListener(touchListener);
        // pageCount must be set before the loop and before checkPage, which uses it to decide
        // whether the right arrow is shown.
        pageCount = jsonArray.length();

        for (int i = 0; i < jsonArray.length(); i++) {
            // add a scroll view
            FrameLayout.LayoutParams viewParms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Each page is one ScrollView child of the pager holding a single horizontal row of
            // cells.
            ScrollView sv = new ScrollView(this);
            sv.setLayoutParams(viewParms);
            scrollView.addView(sv);

            // horizontal layout holding the items of this page
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            LinearLayout supperLinearlyout = new LinearLayout(this);
            supperLinearlyout.setLayoutParams(layoutParams);
            supperLinearlyout.setOrientation(LinearLayout.HORIZONTAL);
            supperLinearlyout.setBackgroundColor(getResources().getColor(R.color.primary_color_transparent));
            sv.addView(supperLinearlyout);

            // One density-independent pixel converted to pixels, used as the width of the white
            // divider lines.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams borderParams = new LinearLayout.LayoutParams(px, LinearLayout.LayoutParams.MATCH_PARENT);

            // Every page after the first starts with a divider on its leading edge.
            if (i != 0) {
                View borderView = new View(this);
                borderView.setLayoutParams(borderParams);
                borderView.setBackgroundColor(getResources().getColor(R.color.transparent_white));
                supperLinearlyout.addView(borderView);
            }
            try {
                JSONArray temp = jsonArray.getJSONArray(i);
                if (temp != null) {

                    for (int j = 0; j < temp.length(); j++) {

                        // here too, a border view
                        if (j != 0) {
                            View borderView = new View(this);
                            borderView.setLayoutParams(borderParams);
                            borderView.setBackgroundColor(getResources().getColor(R.color.transparent_white));
                            supperLinearlyout.addView(borderView);
                        }

                        // Each cell is 100dp tall with width 0 and weight 1, so the cells split
                        // the row evenly; with three items each gets a third of the width left
                        // after the 1dp dividers.
                        int px100 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                        layoutParams = new LinearLayout.LayoutParams(0, px100, 1);

                        LinearLayout linearlyout = new LinearLayout(TripDetailsActivity.this);
                        linearlyout.setLayoutParams(layoutParams);
                        linearlyout.setOrientation(LinearLayout.VERTICAL);
                        linearlyout.setGravity(Gravity.CENTER_VERTICAL);
                        supperLinearlyout.addView(linearlyout);

                        // One params object is shared by the value and title views, both centered
                        // horizontally in their cell.
                        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

                        CustomFontTextView valueTextView = new CustomFontTextView(this);
                        valueTextView.setLayoutParams(layoutParams);
                        valueTextView.setTextAppearance(this, R.style.MapOverlayText);
                        valueTextView.selectCustomFont(getString(R.string.default_regular_font));
                        valueTextView.setSingleLine(true);
                        valueTextView.setGravity(Gravity.CENTER);

                        linearlyout.addView(valueTextView);

                        CustomFontTextView titleTextView = new CustomFontTextView(this);
                        titleTextView.setLayoutParams(layoutParams);
                        titleTextView.setTextAppearance(this, R.style.MapOverlayTitle);
                        titleTextView.selectCustomFont(getString(R.string.default_bold_font));
                        titleTextView.setGravity(Gravity.CENTER);
                        titleTextView.setSingleLine(true);
                        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
                        linearlyout.addView(titleTextView);

                        // The key decides which id the value view gets and what the title says. A
                        // key not matched below leaves a cell with an empty title and no id, so
                        // populateDetailsOverlay never fills it.
                        String title = temp.getString(j);

                        // These ids are exactly what populateDetailsOverlay looks up, so adding a
                        // new key here also needs a matching lookup there.
                        switch (title) {
                            case "breaking":
                                valueTextView.setId(R.id.breakingValueTextView);
                                titleTextView.setText(getResources().getString(R.string.overlay_braking));
                                break;
                            case "maxSpeed":
                                valueTextView.setId(R.id.maxSpeedValueTextView);
                                titleTextView.setText(getResources().getString(R.string.overlay_max_speed));
                                break;
                            case "accelerating":
                                valueTextView.setId(R.id.acceleratingValueTextView);
                                titleTextView.setText(getResources().getString(R.string.overlay_accel));
                                break;
                            case "idling":
                                valueTextView.setId(R.id.idlingValueTextView);
                                titleTextView.setText(getResources().getString(R.string.overlay_idle));
                                break;
                            case "cornering":
                                valueTextView.setId(R.id.corneringValueTextView);
                                titleTextView.setText(getResources().getString(R.string.overlay_cornering));
                                break;
                            case "speeding":
                                valueTextView.setId(R.id.speedingValueTextView);
                                titleTextView.setText(getResources().getString(R.string.overlay_speeding));
                                break;
                            case "duration":
                                valueTextView.setId(R.id.durationValueTextView);
                                titleTextView.setText(getResources().getString(R.string.overlay_duration));
                                break;
                            case "distance":
                                valueTextView.setId(R.id.distanceValueTextView);
                                titleTextView.setText(getResources().getString(R.string.overlay_distance));
                                break;
                        }
                    }
                }

            } catch (JSONException e) {
                // A page entry that is not an array, or an item that is not a string, stops
                // filling that page; cells already added stay, and the loop goes on to the next
                // page.
                e.printStackTrace();
            }

        }

        // Relies on leftButton and rightButton already being assigned, which onMapReady does
        // before calling setupOverlay.
        checkPage();
    }

    /**
     * Example with pageCount 3: index 0 hides left and shows right, index 1 shows both, and index
     * 2 shows left and hides right. With 0 or 1 pages both arrows stay hidden.
     */
    private void checkPage() {
        if (currentIndex == 0) {
            leftButton.setVisibility(View.GONE);
        } else {
            leftButton.setVisibility(View.VISIBLE);
        }

        if (currentIndex < pageCount - 1) {
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
        }
    }

    /**
     * Used during touches and animated page changes; checkPage restores the right arrows once the
     * pager reports the new screen.
     */
    private void hideButtons() {
        leftButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);
    }

    private void setupMap() {

        // Floats because trip positions are Float pairs; they stay 0 when no position has
        // coordinates.
        float minLong = 0;
        float minLat = 0;
        float maxLong = 0;
        float maxLat = 0;

        // Collect locations and compute the bounds of the trip
        capturedLocations = new ArrayList<>();
        capturedRawLocations = new ArrayList<>();
        // Positions with a null longitude or latitude are dropped from both lists and from the
        // bounds.
        for (Float[] coordinatePosition : mTrip.getTotalPositions()) {
            // skip positions without coordinates
            if (coordinatePosition[0] != null && coordinatePosition[1] != null) {
                capturedLocations.add(new LatLng(coordinatePosition[1], coordinatePosition[0]));
                capturedRawLocations.add(new com.google.android.gms.maps.model.LatLng(coordinatePosition[1], coordinatePosition[0]));

                // Min and max are seeded by the first position that has coordinates; every
                // later entry only widens the box. With no positions at all, both corners of the
                // bounds stay at 0,0.
                if (capturedRawLocations.size() == 1) {
                    minLong = maxLong = coordinatePosition[0];
                    minLat = maxLat = coordinatePosition[1];
                } else {
                    // Example: positions [10.0, 50.0], [10.5, 49.8] and [9.9, 50.2] give a seed of
                    // 10.0/50.0; the second widens maxLong to 10.5 and minLat to 49.8, and the
                    // third widens minLong to 9.9 and maxLat to 50.2, so the bounds run from
                    // (49.8, 9.9) to (50.2, 10.5).
                    if (minLong > coordinatePosition[0]) {
                        minLong = coordinatePosition[0];
                    }
                    if (maxLong < coordinatePosition[0]) {
                        maxLong = coordinatePosition[0];
                    }
                    if (minLat > coordinatePosition[1]) {
                        minLat = coordinatePosition[1];
                    }
                    if (maxLat < coordinatePosition[1]) {
                        maxLat = coordinatePosition[1];
                    }
                }
            }
        }

        final LatLngBounds bounds = new LatLngBounds(new com.google.android.gms.maps.model.LatLng(minLat, minLong),
                new com.google.android.gms.maps.model.LatLng(maxLat, maxLong));

        // Fitting the bounds waits for the first camera change, by which point the map has been
        // laid out and has a size for a bounds-with-padding update; the 100 is padding in pixels
        // around the trip.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Move camera.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                // Remove listener to prevent position reset on camera move.
                mMap.setOnCameraChangeListener(null);
            }
        });
    }

    /**
     * Each value is written only if setupOverlay created a view with that id. Event counts are
     * shown as plain integers, while duration, distance and maximum speed come preformatted from
     * the trip.
     */
    private void populateDetailsOverlay(Trip trip, int accel, int brake, int cornering, int idling, int speeding) {
        if (findViewById(R.id.breakingValueTextView) != null) {
            TextView v = (TextView) findViewById(R.id.breakingValueTextView);
            v.setText(Integer.toString(brake));
        }

        if (findViewById(R.id.acceleratingValueTextView) != null) {
            TextView v = (TextView) findViewById(R.id.acceleratingValueTextView);
            v.setText(Integer.toString(accel));
        }

        if (findViewById(R.id.corneringValueTextView) != null) {
            TextView v = (TextView) findViewById(R.id.corneringValueTextView);
            v.setText(Integer.toString(cornering));
        }

        if (findViewById(R.id.idlingValueTextView) != null) {
            TextView v = (TextView) findViewById(R.id.idlingValueTextView);
            v.setText(Integer.toString(idling));
        }

        if (findViewById(R.id.speedingValueTextView) != null) {
            TextView v = (TextView) findViewById(R.id.speedingValueTextView);
            v.setText(Integer.toString(speeding));
        }

        if (findViewById(R.id.durationValueTextView) != null) {
            TextView v = (TextView) findViewById(R.id.durationValueTextView);
            v.setText(trip.formatedDurationTillMinutes());
        }

        if (findViewById(R.id.distanceValueTextView) != null) {
            TextView v = (TextView) findViewById(R.id.distanceValueTextView);
            v.setText(trip.formatedDistance());
        }

        if (findViewById(R.id.maxSpeedValueTextView) != null) {
            TextView v = (TextView) findViewById(R.id.maxSpeedValueTextView);
            v.setText(trip.formatedSpeed());
        }
    }

    /**
     * Counts need only an event with both coordinates, while pins also need the event code to be
     * in the configured list. For example, three located events with codes 55, 55 and 50, none
     * configured, add no pins but give brake 2 and speeding 1. Events missing a coordinate are
     * neither plotted nor counted.
     */
    private void plotExceptions(ArrayList<TripEvent> exceptions, List<SnappedPoint> snappedPoints) {
        int accel = 0;
        int brake = 0;
        int cornering = 0;
        int idling = 0;
        int speeding = 0;

        // plot the exceptions on the map
        for (int i = 0; i < exceptions.size(); i++) {
            TripEvent e = exceptions.get(i);
            if (e.P[0] != null && e.P[1] != null) {
                if (plottingIsRequired(e.E)) {

                    // The snapped placement is used only when snapping is enabled and a snapped
                    // list was passed, which happens only from loadSnappedTrip.
                    if (ConfigurationHelper.getInstance(this).isSnapOnRoadsEnabled() && snappedPoints != null) {
                        // Looks up the snapped point for this event from its list position and
                        // recorded coordinates; a null result is handled below.
                        SnappedPoint point = GoogleRoadsApi.findPointInSnappedArray(snappedPoints, i, e.P);

                        // In testing mode both pins are drawn: a dark gray one at the snapped
                        // point when a match exists, and the usual exception pin at the recorded
                        // position.
                        if (ConfigurationHelper.getInstance(this).isSnapOnRoadsTestingMode()) {

                            if (point != null) {
                                Bitmap pinBitmapRaw = ColorHelper.tintedBitmap(this, R.drawable.ic_pin, R.color.dark_gray);
                                MarkerOptions exceptionPositionRaw = new MarkerOptions()
                                        .position(new com.google.android.gms.maps.model.LatLng(point.location.lat, point.location.lng))
                                        .snippet(e.getEventDescription())
                                        .icon(BitmapDescriptorFactory.fromBitmap(pinBitmapRaw));
                                Marker exceptionMarkerRaw = mMap.addMarker(exceptionPositionRaw);
                                mPlottedTripMarkers.add(exceptionMarkerRaw);
                            }

                            Bitmap pinBitmap = ColorHelper.tintedBitmap(this, R.drawable.ic_pin, R.color.exceprion_pin_color);
                            MarkerOptions exceptionPosition = new MarkerOptions()
                                    .position(new com.google.android.gms.maps.model.LatLng(e.P[1], e.P[0]))
                                    .snippet(e.getEventDescription())
                                    .icon(BitmapDescriptorFactory.fromBitmap(pinBitmap));
                            Marker exceptionMarker = mMap.addMarker(exceptionPosition);
                            mPlottedTripMarkers.add(exceptionMarker);

                        } else if (point != null) {
                            Bitmap pinBitmap = ColorHelper.tintedBitmap(this, R.drawable.ic_pin, R.color.exceprion_pin_color);
                            MarkerOptions exceptionPosition = new MarkerOptions()
                                    .position(new com.google.android.gms.maps.model.LatLng(point.location.lat, point.location.lng))
                                    .snippet(e.getEventDescription())
                                    .icon(BitmapDescriptorFactory.fromBitmap(pinBitmap));
                            Marker exceptionMarker = mMap.addMarker(exceptionPosition);
                            mPlottedTripMarkers.add(exceptionMarker);
                        }

                    } else {
                        // Without snapping, the pin sits at the recorded position, read as
                        // [longitude, latitude] like the trip positions.
                        Bitmap pinBitmap = ColorHelper.tintedBitmap(this, R.drawable.ic_pin, R.color.exceprion_pin_color);
                        MarkerOptions exceptionPosition = new MarkerOptions()
                                .position(new com.google.android.gms.maps.model.LatLng(e.P[1], e.P[0]))
                                .snippet(e.getEventDescription())
                                .icon(BitmapDescriptorFactory.fromBitmap(pinBitmap));
                        Marker exceptionMarker = mMap.addMarker(exceptionPosition);
                        mPlottedTripMarkers.add(exceptionMarker);
                    }
                }

                // Codes 55, 54, 56, 52 and 50 feed the braking, acceleration, cornering, idling
                // and speeding counters in that order; any other code is counted nowhere.
                if (e.E == 55) {
                    brake++;
                }
                if (e.E == 54) {
                    accel++;
                }
                if (e.E == 56) {
                    cornering++;
                }
                if (e.E == 52) {
                    idling++;
                }
                if (e.E == 50) {
                    speeding++;
                }
            }
        }

        // Counts reach the overlay only at the end, after all events have been scanned.
        populateDetailsOverlay(mTrip, accel, brake, cornering, idling, speeding);
    }

    /**
     * Splits a snapped list into batches by detecting where originalIndex drops below the previous
     * entry's, and returns the list index where the requested batch starts. Batch 0 always starts
     * at 0. For example, originalIndex values 0,1,2,0,1,0 mark batch 1 at index 3 and batch 2 at
     * index 5; asking for batch 3 returns null.
     */
    private Integer findStartOfBatchInList(int targetBatchNumber, List<SnappedPoint> snappedPoints) {

        if (targetBatchNumber == 0) { // shortcut
            Log.d("index", "found batch " + targetBatchNumber + " match at index: " + 0);
            return 0;
        }

        int currentBatchNumber = 1;
        int previousIndex = 0;

        for (int i = 0; i < snappedPoints.size(); i++) {

            SnappedPoint sp = snappedPoints.get(i);
            // Entries with a negative originalIndex are not checked for a batch start but still
            // become the previous index for the next entry.
            if (sp.originalIndex >= 0) {
                if (sp.originalIndex < previousIndex) { // first occurance of this new batch.
                    if (targetBatchNumber == currentBatchNumber) {
                        // we found the batch we want.
                        Log.d("index", "found batch " + targetBatchNumber + " match at index:" + i);
                        return i;
                    }

                    currentBatchNumber++;
                }
            }
            previousIndex = sp.originalIndex;
        }

        // never found a match
        return null;
    }

    /**
     * Linear search of the configured exception IDs; an empty configured list means no event gets
     * a pin. The configuration is fetched again on every call, once per event.
     */
    private boolean plottingIsRequired(int eventCode) {
        for (Integer exceptionId : ConfigurationHelper.getInstance(this).getExceptionIDs()) {
            if (exceptionId.intValue() == eventCode) {
                return true;
            }
        }

        return false;
    }

}
