/*
 * Shows one recorded trip on a map for debugging, together with its mode-of-transport check
 * results. onCreate reads the trip's id from the intent, reloads the trip from the database and
 * requests the map. Once the map is ready, the map callback draws the route and its pins, then
 * configureMOT adds report markers and the percentage texts, and configureGridView fills the image
 * grid. Marker alpha tags each marker's kind: 1 for trip pins, 0.8 for static map reports and 0.9
 * for aircraft reports. CustomInfoWindowAdapter reads that tag, and mHashMapReverse links each
 * report marker back to its report.
 */
package com.veldevan.aftermarket.mhub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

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
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity;
import com.veldevan.aftermarket.utils.ColorHelper;
import com.veldevan.mhub.dal.DatabaseHelper;
import com.veldevan.mhub.enums.RequestType;
import com.veldevan.mhub.models.Event;
import com.veldevan.mhub.models.MOTAircraftReport;
import com.veldevan.mhub.models.MOTStaticMapReport;
import com.veldevan.mhub.models.Trip;
import com.veldevan.mhub.mprofiler.EventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordedTripDebugActivity extends CustomTransitionActionBarActivity{
    private static final String TAG = RecordedTripDebugActivity.class.getSimpleName();

    /**
     * Intent extra key for the serialized Trip. Only that trip's id is used, because onCreate
     * reloads the record from the database.
     */
    public static final String TRIP_EXTRA = "com.veldevan.app.CustomTransitionActionBarActivity.TRIP_EXTRA";

    private Trip mTrip;
    private GoogleMap mMap;
    /**
     * Kept in step with mHashMapReverse: report id to marker here, marker to report id there.
     * Only static map reports are kept here; aircraft markers are only in mHashMapReverse.
     */
    private HashMap<Integer, Marker> mHashMap = new HashMap<Integer, Marker>();
    private HashMap<Marker, Integer> mHashMapReverse = new HashMap<Marker, Integer>();

    /**
     * Route pins (start, end and exception events), all drawn with alpha 1 so the custom info
     * window adapter leaves them to the default window.
     */
    private ArrayList<Marker> mPlottedTripMarkers;
    private Polyline mPlottedTrip;
    private GridView mGridView;
    /**
     * The reports the grid currently shows. The grid adapter and the click handler both index into
     * this list by position, so each must be replaced together with a new adapter (see
     * showItemsWithType).
     */
    private ArrayList<MOTStaticMapReport> mCurrentImageList;

    /**
     * Filled in step with capturedRawLocations from the same events, but with the web-services
     * LatLng type. Only the Android map type is used to draw the route.
     */
    private List<LatLng> capturedLocations;
    private List<com.google.android.gms.maps.model.LatLng> capturedRawLocations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recorded_trip_debug);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            mTrip = (Trip)extras.getSerializable(TRIP_EXTRA);
        }

        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        // Replaces the passed trip with the stored record by id, so events and motReport come from
        // the database rather than from the serialized copy.
        mTrip = databaseHelper.getTripWithId(mTrip.id);

        // Everything that touches the map is deferred until the asynchronous map callback.
        configureMap();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the getHelper call in onCreate. The trip's report lists load lazily through
        // the helper, so it stays open while the screen is shown.
        OpenHelperManager.releaseHelper();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs the exit animation after the default back handling has finished the activity.
        slideOutTransition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            slideOutTransition();
            return true;
        }

        // Returning false leaves unhandled menu items to other handlers.
        return false;
    }

    private void configureMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.trip_map);
        // The callback runs once the map is ready. Route drawing, the report markers and the grid
        // setup all start from here, in that order.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;

                if (mMap == null) {
                    Toast.makeText(RecordedTripDebugActivity.this, R.string.toast_google_maps_not_available, Toast.LENGTH_LONG).show();
                    return;
                }

                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                mMap.getUiSettings().setZoomControlsEnabled(false);
                mMap.getUiSettings().setCompassEnabled(false);

                capturedLocations = new ArrayList<LatLng>();
                capturedRawLocations = new ArrayList<com.google.android.gms.maps.model.LatLng>();

                // Worked example: events (48.1, 11.5) then (48.3, 11.2). The first sets both
                // corners to (48.1, 11.5), and the second lowers minLon to 11.2 and raises maxLat
                // to 48.3, giving SW (48.1, 11.2) and NE (48.3, 11.5). With no events, both
                // corners stay at (0, 0).
                double minLon = 0.0, maxLon = 0.0, minLat = 0.0, maxLat = 0.0;

                for (Event event : mTrip.events) {
                    capturedLocations.add(new LatLng(event.latitude, event.longitude));
                    capturedRawLocations.add(new com.google.android.gms.maps.model.LatLng(event.latitude, event.longitude));

                    // bounds are (re)initialized whenever the minimum corner is still at the origin
                    if (minLat == 0.0 && minLon == 0.0) {
                        maxLon = event.longitude;
                        maxLat = event.latitude;
                        minLat = maxLat;
                        minLon = maxLon;
                    } else {
                        if (minLon > event.longitude) {
                            minLon = event.longitude;
                        }
                        if (maxLon < event.longitude) {
                            maxLon = event.longitude;
                        }
                        if (minLat > event.latitude) {
                            minLat = event.latitude;
                        }

                        if (maxLat < event.latitude) {
                            maxLat = event.latitude;
                        }
                    }
                }

                // South-west corner first and north-east second. The min/max tracking guarantees
                // south latitude is not above north latitude, as LatLngBounds requires.
                final LatLngBounds bounds = new LatLngBounds(new com.google.android.gms.maps.model.LatLng(minLat, minLon), new com.google.android.gms.maps.model.LatLng(maxLat, maxLon));

                // Fits the route with 100 px padding on the first camera change, then removes the
                // listener so later user pans are not undone. Waiting for a camera change means
                // the map has a size, which newLatLngBounds with padding needs.
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                        mMap.setOnCameraChangeListener(null);
                    }
                });
                // Order matters: configureMOT installs the final info window adapter, replacing
                // the one set while the route pins are drawn.
                loadRawTrip();
                configureMOT();
            }
        });
    }

    /**
     * Builds a 20 px polyline from capturedRawLocations. The line and all pins are added only when
     * the trip has at least two events, so a one-event trip shows no route. Start and end pins
     * come from tripStart and tripEnd. Every event whose type is not one of the four routine types
     * gets an exception pin.
     */
    private void loadRawTrip() {
        PolylineOptions rawTrip = new PolylineOptions();

        rawTrip.color(getResources().getColor(R.color.polyline_color));
        rawTrip.width(20);

        for (com.google.android.gms.maps.model.LatLng location : capturedRawLocations) {
            rawTrip.add(location);
        }

        if (mTrip.events.size() >= 2) {
            mPlottedTrip = mMap.addPolyline(rawTrip);
            mPlottedTripMarkers = new ArrayList<Marker>();

            ColorHelper cH = ColorHelper.getInstance();
            Bitmap startPinBitmap = cH.tintedBitmap(this, R.drawable.ic_pin, R.color.start_pin_color);

            MarkerOptions startMarkerOptions = new MarkerOptions().
                    position(new com.google.android.gms.maps.model.LatLng(mTrip.tripStart.latitude, mTrip.tripStart.longitude)).
                    snippet(mTrip.tripStart.type.getEventName()).
                    icon(BitmapDescriptorFactory.fromBitmap(startPinBitmap));

            startMarkerOptions.alpha(1f);
            mPlottedTripMarkers.add(mMap.addMarker(startMarkerOptions));

            // Each call installs a new map-wide adapter, replacing the previous one. Marker
            // options are not bound to it.
            formatMarkerText(startMarkerOptions);

            cH = ColorHelper.getInstance();
            Bitmap endPinBitmap = cH.tintedBitmap(this, R.drawable.ic_pin, R.color.end_pin_color);

            MarkerOptions endMarkerOptions = new MarkerOptions().
                    position(new com.google.android.gms.maps.model.LatLng(mTrip.tripEnd.latitude, mTrip.tripEnd.longitude)).
                    snippet(mTrip.tripEnd.type.getEventName()).
                    icon(BitmapDescriptorFactory.fromBitmap(endPinBitmap));

            endMarkerOptions.alpha(1f);

            mPlottedTripMarkers.add(mMap.addMarker(endMarkerOptions));

            formatMarkerText(endMarkerOptions);

            // Regular positions, tachograph data, startup and shutdown are skipped. Every other
            // event type is drawn as an exception pin at the event's position.
            for (Event e : mTrip.events) {
                if (e.type != EventType.RegularPosition &&
                        e.type != EventType.TachographData &&
                        e.type != EventType.TripStartup &&
                        e.type != EventType.TripShutdown) {

                    cH = ColorHelper.getInstance();
                    Bitmap exceptionBitmap = cH.tintedBitmap(this, R.drawable.ic_pin, R.color.exceprion_pin_color);

                    MarkerOptions exceptionMarkerOptions = new MarkerOptions().
                            position(new com.google.android.gms.maps.model.LatLng(e.latitude, e.longitude)).
                            snippet(e.type.getEventName()).
                            icon(BitmapDescriptorFactory.fromBitmap(exceptionBitmap));

                    exceptionMarkerOptions.alpha(1f);
                    mPlottedTripMarkers.add(mMap.addMarker(exceptionMarkerOptions));
                }
            }
        }
    }

    /**
     * Installs a single map-wide InfoWindowAdapter. Because getInfoWindow returns null, the map
     * keeps its default frame and puts the gray snippet text from getInfoContents inside it.
     */
    private void formatMarkerText(MarkerOptions markerOptions) {
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) { return null; }

            @Override
            public View getInfoContents(Marker marker) {
                LinearLayout info = new LinearLayout(RecordedTripDebugActivity.this);
                info.setOrientation(LinearLayout.VERTICAL);

                TextView snippet = new TextView(RecordedTripDebugActivity.this);
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());

                info.addView(snippet);

                return info;
            }
        });
    }

    /**
     * Wires the three titles to filter the image grid, writes the four percentages and adds one
     * marker per report. Percentages are the value times 100 joined as text, so 0.25 shows as
     * "25.0%".
     */
    private void configureMOT() {
        final TextView motImageTitleTextView = (TextView)findViewById(R.id.mot_image_title);
        TextView waterTitleTextView = (TextView)findViewById(R.id.water_title_TextView);


        waterTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                motImageTitleTextView.setText("Water Check Images:");
                // Water and railway checks share one request type, so both titles load the same
                // set of images.
                showItemsWithType(RequestType.WaterAndRailway);
            }
        });


        TextView railTitleTextView = (TextView)findViewById(R.id.rail_title_TextView);
        railTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                motImageTitleTextView.setText("Railway Check Images:");
                showItemsWithType(RequestType.WaterAndRailway);
            }
        });


        TextView publicTitleTextView = (TextView)findViewById(R.id.public_title_TextView);
        publicTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                motImageTitleTextView.setText("Public Transport Stop Check Images:");
                showItemsWithType(RequestType.Stop);
            }
        });

        final TextView waterTextView = (TextView)findViewById(R.id.waterTextView);
        final TextView railTextView = (TextView)findViewById(R.id.railTextView);
        final TextView airplaneTextView = (TextView)findViewById(R.id.airplaneTextView);
        final TextView publicTransportTextView = (TextView)findViewById(R.id.publicTextView);

        waterTextView.setText(mTrip.motReport.getCurrentWaterTripPossibility() * 100f + "%");
        railTextView.setText(mTrip.motReport.getCurrentRailwayTripPossibility() * 100f + "%");
        airplaneTextView.setText(mTrip.motReport.getCurrentAirplaneTripPossibility() * 100f + "%");
        publicTransportTextView.setText(mTrip.motReport.getCurrentPublicTransportationPossibility() * 100f + "%");

        // Every static map report gets a marker: Stop requests use the railway color and all
        // others the water color. Alpha 0.8 tags these markers for the info window adapter.
        for (MOTStaticMapReport report : mTrip.motReport.staticMapReports) {
            ColorHelper cH = ColorHelper.getInstance();

            Bitmap markerBitmap = cH.tintedBitmap(this, R.drawable.ic_pin, R.color.water_range_end_color);

            if (report.requestType == RequestType.Stop) {
                cH = ColorHelper.getInstance();
                markerBitmap = cH.tintedBitmap(this, R.drawable.ic_pin, R.color.railway_range_end_color);
            }

            MarkerOptions reportMarkerOptions = new MarkerOptions().
                                position(new com.google.android.gms.maps.model.LatLng(report.location.latitude, report.location.longitude)).
                                snippet(report.requestType.toString()).
                                icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));

            reportMarkerOptions.alpha(0.8f);

            Marker marker = mMap.addMarker(reportMarkerOptions);
            // The marker is stored under the report id in both maps. The grid click handler finds
            // it by id, and render finds the report by marker.
            mHashMap.put(report.id, marker);
            mHashMapReverse.put(mHashMap.get(report.id), report.id);
        }

        for (MOTAircraftReport report : mTrip.motReport.aircraftReports) {
            // Only successful aircraft requests that have a location are plotted. They are tagged
            // with alpha 0.9 and kept only in the reverse map, so the grid cannot open them.
            if (report.requestSuccessful == true && report.location != null) {
                ColorHelper cH = ColorHelper.getInstance();
                Bitmap markerBitmap = cH.tintedBitmap(this, R.drawable.ic_pin, R.color.caldroid_sky_blue);

                MarkerOptions reportMarkerOptions = new MarkerOptions().
                        position(new com.google.android.gms.maps.model.LatLng(report.location.latitude, report.location.longitude)).
                        snippet("Aircraft Report").
                        icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));

                reportMarkerOptions.alpha(0.9f);

                Marker marker = mMap.addMarker(reportMarkerOptions);

                mHashMapReverse.put(marker, report.id);
            }
        }

        // This adapter now serves every marker. For alpha-1 route pins it returns null from both
        // methods, so those pins get the map's default window.
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        configureGridView();
    }

    private void configureGridView() {
        // A copy, so a later filtered list replaces only this field and never touches the trip's
        // own collection.
        mCurrentImageList = new ArrayList<MOTStaticMapReport>(mTrip.motReport.staticMapReports);
        mGridView = (GridView) findViewById(R.id.gridview);

        if (mGridView != null) {
            mGridView.setAdapter(new ImageAdapter(this));

            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Position indexes the same list the current adapter displays, because
                    // showItemsWithType swaps both together.
                    MOTStaticMapReport report = mCurrentImageList.get(position);

                    // Only static map reports are in mHashMap. When no marker is found, the click
                    // does nothing.
                    Marker reportMarker = mHashMap.get(report.id);
                    if (reportMarker != null) {
                        reportMarker.showInfoWindow();
                    }
                }
            });
        }
    }

    /**
     * Reads mCurrentImageList each time the grid asks, so a fresh adapter is set whenever that
     * list is replaced. Clicks do not use getItem or getItemId: the click handler indexes the list
     * directly.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return mCurrentImageList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(mContext);
                // GridView.LayoutParams takes pixels, so tiles are 85 by 85 px regardless of
                // screen density.
                imageView.setLayoutParams(new GridView.LayoutParams(85, 85));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(8, 8, 8, 8);
            } else {
                // A recycled view keeps its size and padding, and only its bitmap is replaced
                // below.
                imageView = (ImageView) convertView;
            }

            MOTStaticMapReport report = mCurrentImageList.get(position);

            byte[] byteArray = report.imageBytes;
            // The image is decoded from the stored bytes on every getView call. BitmapFactory
            // returns null for bytes it cannot decode, which leaves the tile empty.
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length));

            return imageView;
        }
    }


    /**
     * Reuses the two inflated views for every marker, so render must overwrite each field it uses.
     * When getInfoWindow returns a view, the map uses it as the whole window and does not ask
     * getInfoContents.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View mWindow;

        private final View mContents;

        public CustomInfoWindowAdapter() {
            mWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);
            mContents = getLayoutInflater().inflate(R.layout.custom_info_contents, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Alpha 1f is stored exactly, so route pins compare equal to 1.0 and fall through to
            // null, meaning the default window.
            if (marker.getAlpha() != 1.0) {
                render(marker, mWindow);
                return mWindow;
            }

            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            if (marker.getAlpha() != 1.0) {
                render(marker, mContents);
                return mContents;
            }

            return null;
        }

        /**
         * Chooses the content by the alpha tag: 0.9 for aircraft and 0.8 for static map reports.
         * Exact float equality holds because getAlpha returns the value that was set. The report
         * is found by a linear search on the id from mHashMapReverse, and the last match wins.
         */
        private void render(Marker marker, View view) {
            if (marker.getAlpha() == 0.9f) {
                int id = mHashMapReverse.get(marker);

                MOTAircraftReport report = null;
                for(MOTAircraftReport aircraftReport : mTrip.motReport.aircraftReports){
                    if (id == aircraftReport.id){
                        report = aircraftReport;
                    }
                }

                if(report != null){
                    TextView titleUi = ((TextView) view.findViewById(R.id.title));
                    // Because the view is reused, the badge and snippets are cleared here so that
                    // no static map data remains from an earlier marker.
                    titleUi.setText("relative altitude:" + report.relativeAltitude);
                    ((ImageView) view.findViewById(R.id.badge)).setImageBitmap(null);
                    ((TextView) view.findViewById(R.id.snippet1)).setText("");
                    ((TextView) view.findViewById(R.id.snippet2)).setText("");
                }
            } else {
                if (marker.getAlpha() == 0.8f) {
                    int id = mHashMapReverse.get(marker);

                    MOTStaticMapReport report = null;
                    for(MOTStaticMapReport motReport : mTrip.motReport.staticMapReports){
                        if (id == motReport.id){
                            report = motReport;
                        }
                    }

                    if(report != null){
                        byte[] byteArray = report.imageBytes;
                        Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                        ((ImageView) view.findViewById(R.id.badge)).setImageBitmap(bmp);

                        TextView titleUi = ((TextView) view.findViewById(R.id.title));
                        titleUi.setText(report.requestType.toString());

                        TextView snippet1 = ((TextView) view.findViewById(R.id.snippet1));
                        TextView snippet2 = (TextView) view.findViewById(R.id.snippet2);

                        if((report.requestType == RequestType.WaterAndRailway)){
                            // The cast makes this a float division. For example, 300 of 600 pixels
                            // (0.5) is positive and 299 of 600 is negative. A zero total gives NaN
                            // for zero water pixels, which tests negative, and Infinity otherwise,
                            // which tests positive.
                            if(((float)report.waterPixels / report.totalPixels) >= .5f){
                                snippet1.setText("WaterTest: positive");
                            } else {
                                snippet1.setText("WaterTest: negative");
                            }

                            // A single railway pixel is enough for a positive result.
                            if(report.railwayPixels >= 1){
                                snippet2.setText("RailwayTest: positive");
                            } else {
                                snippet2.setText("RailwayTest: negative");
                            }
                        } else {
                            if((report.requestType == RequestType.Stop)){
                                // Stop reports have one test result, so the second line is
                                // blanked.
                                snippet2.setText("");

                                if(report.publicTransportPixels >= 1){
                                    snippet1.setText("PulicTest: positive");
                                } else {
                                    snippet1.setText("PulicTest: negative");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first key whose value is the same object (reference comparison with ==, not
     * equals), following the map's iteration order. Returns null when no value matches.
     */
    private static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value == entry.getValue()) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Keeps only the static map reports of the given type. It replaces mCurrentImageList and sets
     * a new adapter so the grid redraws, and the click positions then index the filtered list. It
     * relies on mGridView having been set by configureGridView.
     */
    private void showItemsWithType(RequestType requestType){
        ArrayList<MOTStaticMapReport> imageList = new ArrayList<MOTStaticMapReport>();

        for(MOTStaticMapReport report : mTrip.motReport.staticMapReports){
            if(report.requestType == requestType){
                imageList.add(report);
            }
        }

        mCurrentImageList = imageList;
        mGridView.setAdapter(new ImageAdapter(this));
    }
}
