/*
 * Shows the selected insured vehicle's last reported position on a Google map, refreshed every
 * minute by a background task that calls the portal API and draws a pin on the UI thread. The
 * device's own position comes from a Google Play services location client. That client is built
 * once the map is ready and connected only after fine-location permission is granted, and the
 * first location update enables the two overlay buttons. Those buttons move the camera between
 * vehicle and user, and request a walking route whose polyline and distance are drawn on success.
 * A local broadcast for a vehicle change resets route state and forces a refresh, while paired
 * lifecycle callbacks start and stop the timer, client and receiver.
 */
package com.veldevan.aftermarket.app;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ResponseMode;
import com.veldevan.aftermarket.apiclient.ServiceError;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.models.DistanceMeasure;
import com.veldevan.aftermarket.models.UnitLocation;
import com.veldevan.aftermarket.utils.ColorHelper;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.MapHelper;
import com.veldevan.aftermarket.utils.PermissionUtil;
import com.veldevan.aftermarket.utils.maps_utils.Route;
import com.veldevan.aftermarket.utils.maps_utils.Routing;
import com.veldevan.aftermarket.utils.maps_utils.RoutingListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Implements the connection, location and routing callbacks itself, so this fragment is passed as
 * the listener to the location client, the fused location updates and each Routing request.
 */
public class VehicleLocationFragment extends Fragment implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener,	RoutingListener {
	/**
	 * Request code matched in onRequestPermissionsResult; any other code is handed to the
	 * superclass.
	 */
	private static final int PERMISSION_REQUEST_LOCATION = 1;

	private final static int ACTIVE_TRACK_INTERVAL = 60;
	/**
	 * Non-null while a LocationTask is in flight, so refresh can skip overlapping requests; it is
	 * cleared when the response is handled on the UI thread or when the task is cancelled.
	 */
	private LocationTask mAsyncTask = null;

	private ProgressBar mProgressBar;

	private View mView;
	private GoogleMap mMap;
	/**
	 * True while the camera is on the vehicle, so the user button next moves to the device; it
	 * also gates the automatic zoom on the first vehicle fix.
	 */
	private boolean mShowVehicle = true;
    /**
     * Set only after a route is drawn; while true, each vehicle refresh recomputes the route from
     * the current device location.
     */
    private boolean mShowRoute = false;
    /**
     * Mirrors whether the overlay controls are enabled, so only the first location update enables
     * them and later updates are ignored.
     */
    private boolean mLocationFound = false;
    /**
     * Kept so the pin can be re-added after the map is cleared to remove a route.
     */
    private MarkerOptions mVehicleMarker;
    /**
     * Last drawn vehicle position; null means no fix yet, which makes the next valid fix zoom the
     * camera.
     */
    private LatLng mVehicleLocation;
	private InsuredVehicleChangedReceiver mInsuredVehicleChangedReceiver;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Updates from this request only signal that a device fix exists; onLocationChanged never
     * reads the location itself.
     */
    private LocationRequest mLocationRequest = LocationRequest.create()
            .setInterval(5 * 1000)        // 5 seconds, in milliseconds
            .setFastestInterval(1 * 1000) // 1 second, in milliseconds
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Needed for onCreateOptionsMenu to be called, so the map-type action appears.
		setHasOptionsMenu(true);

		try {
			// Inflate the layout for this fragment
			mView = inflater.inflate(R.layout.fragment_vehicle_location,
					container, false);
			
		} catch (InflateException e) {
			// On an inflate failure this returns whatever mView held before, which is null on the
			// first creation.
			return mView;
		}
		
		mProgressBar = (ProgressBar) mView.findViewById(com.veldevan.surabraJac.R.id.ProgressBar);
	

		// The map fragment is nested in this layout, so it is looked up through the child fragment
		// manager.
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
				.findFragmentById(R.id.map);

		if (mapFragment != null) {
			mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					mMap = googleMap;
					if (mMap == null) {
						Toast.makeText(getActivity(),
								R.string.toast_google_maps_not_available,
								Toast.LENGTH_LONG).show();
					}

					// Restores the map type stored under MapType, with the normal map as the
					// default.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());

                    mMap.setMapType(prefs.getInt("MapType", GoogleMap
                            .MAP_TYPE_NORMAL));
                    mMap.getUiSettings().setCompassEnabled(false);
                    mMap.getUiSettings().setZoomControlsEnabled(false);

                    // The client is first built here, after the map is ready; an onStart that ran
                    // earlier found no client, so the connection is started from this callback
                    // instead.
                    setupLocationClient();
					if (getActivity() != null) {
                        // Without the permission a request is issued, and connecting waits for
                        // onRequestPermissionsResult.
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            requestLocationPermission();
                        } else {
                            if (mGoogleApiClient != null) {
                                mGoogleApiClient.connect();
                            }
                            if (mMap != null) {
                                mMap.setMyLocationEnabled(true);
                                // The device-location layer is shown but its built-in button is
                                // hidden, because the custom overlay button handles moving to the
                                // user.
                                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                            }
                        }
                    }
				}
			});
		}

		return mView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Controls start disabled and stay so until the first location update arrives.
		setControlsEnabled(false);
	}

	@Override
	public void onStart() {
		super.onStart();

        if (getActivity() != null) {			
			// The permission is checked again on every start because onStop disconnects the
			// client.
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
            } else {
                if (mGoogleApiClient != null) {
                    mGoogleApiClient.connect();
                }
                if (mMap != null) {
                    mMap.setMyLocationEnabled(true);
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                }
            }
		}

		mProgressBar.setVisibility(View.VISIBLE);
		// Posts the first refresh immediately; the runnable then reschedules itself every minute
		// until onStop removes it.
		timerHandler.postDelayed(timerRunnable, 0);

        // Starts a timed analytics event that onStop ends.
        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Location Screen", true);
        }
	}

	@Override
	public void onStop() {
		super.onStop();

        if (mGoogleApiClient != null) {
            // Disconnecting stops the fused location updates requested in onConnected; onStart
            // reconnects.
            mGoogleApiClient.disconnect();
        }

		timerHandler.removeCallbacks(timerRunnable);

        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Location Screen");
        }
	}

	@Override
	public void onDestroy() {
		// Cancelling lets onCancelled clear mAsyncTask.
		if (mAsyncTask != null)
			mAsyncTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new receiver is created on each resume, and onPause unregisters that same instance, so
		// registrations stay paired.
		mInsuredVehicleChangedReceiver = new InsuredVehicleChangedReceiver();
		LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).registerReceiver(mInsuredVehicleChangedReceiver,
				new IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER")
		);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).unregisterReceiver(mInsuredVehicleChangedReceiver);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.map, menu);
		// Tints the map-type icon to the action bar button color when the item exists.
		MenuItem menuItem = menu.findItem(R.id.action_change_map_type);
		if (menuItem != null)
			menuItem.setIcon(
					ColorHelper.tintedDrawable(getActivity(),
						R.drawable.ic_action_map_type,
						R.color.actionbar_button_tint_color));

		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.action_change_map_type) {
			MapHelper.changeMapType(mMap);
			// Returns false, so the selection is not reported as consumed.
			return false;
		}

		return super.onOptionsItemSelected(item);
	}

	Handler timerHandler = new Handler();
	/**
	 * Each run triggers a refresh and schedules the next one 60 seconds later; refresh skips the
	 * run if a request is still pending, so slow responses do not stack.
	 */
	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			refresh();

			timerHandler.postDelayed(this, 60 * 1000);
		}
	};
	private void setupLocationClient(){
		// Built at most once per fragment instance, with this fragment receiving connection
		// callbacks and failures.
		if (mGoogleApiClient == null) {
            if (getActivity() != null) {				
				mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
						.addApi(LocationServices.API)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.build();
			}
		}
	}

	/**
	 * Disabled buttons keep a listener that shows a waiting-for-GPS toast instead of acting;
	 * nothing happens while the fragment is detached.
	 */
	private void setControlsEnabled(boolean enable) {
		if (getActivity() == null)
			return;

		Resources resources = getResources();

		View overlayItemUser = mView.findViewById(R.id.overlay_item_user);
		View overlayItemDirections = mView
				.findViewById(R.id.overlay_item_directions);

		if (enable) {
			overlayItemUser.setOnClickListener(showUserClickListener);
			overlayItemUser.setBackgroundColor(resources
					.getColor(R.color.location_tab));
			overlayItemDirections.setOnClickListener(routeClickListener);
			overlayItemDirections.setBackgroundColor(resources
					.getColor(R.color.location_tab));

			TextView labelUser = (TextView) mView.findViewById(R.id.label_user);
			labelUser.setTextColor(resources.getColor(R.color.background_light));

			TextView labelRoute = (TextView) mView.findViewById(R.id.text_route);
			labelRoute.setTextColor(resources.getColor(R.color.background_light));
		} else {
			overlayItemUser.setOnClickListener(disabledOverlayClickListener);
			overlayItemUser.setBackgroundColor(resources
					.getColor(R.color.primary_color_disabled));
			overlayItemDirections
					.setOnClickListener(disabledOverlayClickListener);
			overlayItemDirections.setBackgroundColor(resources
					.getColor(R.color.primary_color_disabled));

			TextView labelUser = (TextView) mView.findViewById(R.id.label_user);
			labelUser.setTextColor(resources.getColor(R.color.text_color_disabled));

			TextView labelRoute = (TextView) mView.findViewById(R.id.text_route);
			labelRoute.setTextColor(resources.getColor(R.color.text_color_disabled));
		}
		
		// Recorded so onLocationChanged enables only once; a connection failure or suspension
		// resets it, so the next update re-enables the controls.
		mLocationFound = enable;
	}

	private void refresh() {
		// Don't execute another task if one is already running
		if (mAsyncTask != null)
			return;

		// No request is made before the map is ready, since the result is drawn on mMap.
		if (mMap != null) {
            mAsyncTask = new LocationTask();
            mAsyncTask.execute();
        }
	}

	/**
	 * The argument names what the button offers next: true labels it to show the vehicle, with a
	 * transparent background and colored text and icon; false shows the user label with those
	 * colors swapped.
	 */
	private void showUserOverlayItem(boolean showVehicle) {
		TextView labelUser = (TextView) mView.findViewById(R.id.label_user);
		RelativeLayout overlayUser = (RelativeLayout) mView.findViewById(R.id.overlay_item_user);
		int color;

		if (showVehicle) {
			labelUser.setText(R.string.overlay_show_vehicle);

			overlayUser.setBackgroundColor(getResources().getColor(R.color.white_color_transparent));
			color = R.color.location_tab;
		} else {
			labelUser.setText(R.string.overlay_show_user);

			overlayUser.setBackgroundColor(getResources().getColor(R.color.location_tab));
			color = R.color.white_color_transparent;
		}

		labelUser.setCompoundDrawablesWithIntrinsicBounds(null, ColorHelper.tintedDrawable(getActivity(), R.drawable.ic_location, color), null, null);
		labelUser.setTextColor(getResources().getColor(color));
	}

	View.OnClickListener showUserClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Returning to the vehicle needs a known vehicle position; without one a toast reports
			// it and the state is unchanged.
			if (!mShowVehicle) {
				if (mVehicleLocation != null) {
					showUserOverlayItem(false);
					zoomToLocation(mVehicleLocation);

					mShowVehicle = true;
				} else {
                    if (getActivity() != null) {					
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.could_not_locate_vehicle_error), Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// Animate to current location
				LatLng currentLocation = getCurrentLocation();
				if (currentLocation != null) {
					// mShowVehicle is true here, so the label switches to offer showing the
					// vehicle.
					showUserOverlayItem(mShowVehicle);
					zoomToLocation(currentLocation);

					mShowVehicle = false;
				} else {
                    if (getActivity() != null) {						
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.could_not_locate_device_error), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	};

	private void zoomToLocation(LatLng latLng) {
		// Both vehicle and user use the fixed zoom level 13.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 13);
		if (mMap != null) {
			mMap.animateCamera(cameraUpdate);
		}
    }

	/**
	 * Returns null when the client is not connected, the fragment is detached, permission is
	 * missing (which also starts a request) or no last fix is cached.
	 */
	private LatLng getCurrentLocation() {
        if (mGoogleApiClient.isConnected()) {

			
			if (getActivity() == null)
				return null;			

            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
            } else {
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (lastLocation == null) {
                    return null;
                } else {
                    return new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
        }
		
		return null;
	}
	
	private void showVehicle(LatLng vehicleLocation, String title, String snippet, String location,
							 String date) {

		// A position at exactly latitude 0 and longitude 0 is treated as no fix and leaves the map
		// and mVehicleLocation unchanged.
		if (mMap != null && vehicleLocation != null
				&& (!(vehicleLocation.latitude == 0 && vehicleLocation.longitude == 0))) {
			// Clearing removes the previous pin and any route polyline, so the route is rebuilt
			// below when mShowRoute is set.
			mMap.clear();

			// Tint the vehicle pin
			if (getActivity() != null) {
				Bitmap bmp = ColorHelper.tintedBitmap(getActivity(),
                        R.drawable.ic_pin,
                        R.color.start_pin_color
                );

				
				
				mVehicleMarker = new MarkerOptions().position(vehicleLocation)
						.title(title).snippet(snippet)
						.icon(BitmapDescriptorFactory.fromBitmap(bmp));
				mMap.addMarker(mVehicleMarker);

				// Installs a map-wide info window adapter that shows the marker title above its
				// snippet.
				formatMarkerText(mVehicleMarker);
			}
			
			if (mShowRoute) {
                LatLng currentLocation = getCurrentLocation();
                if (currentLocation != null) {
                    getRoute(currentLocation, vehicleLocation);
                }
			}
			
			// Only on initial load.
	    	if (mVehicleLocation == null && mShowVehicle) {
				zoomToLocation(vehicleLocation);
	    	}
			// Stored after the zoom check, so the first fix, and the first fix after reset, is the
			// one that zooms.
			mVehicleLocation = vehicleLocation;
		}
	}

	private void formatMarkerText(MarkerOptions markerOptions) {
		// getInfoWindow returns null, so the default frame is kept and only the contents come from
		// getInfoContents.
		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			// Use default InfoWindow frame
			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}
	 
			// Defines the contents of the InfoWindow
			@Override
			public View getInfoContents(Marker marker) {
				 
				LinearLayout v = new LinearLayout(getActivity());
				v.setOrientation(LinearLayout.VERTICAL);
				 
				// Title line
				TextView title = new TextView(getActivity());
				title.setTextColor(Color.BLACK);
				title.setGravity(Gravity.CENTER);
				title.setTypeface(null, Typeface.BOLD);
				title.setText(marker.getTitle());
	 
				// Snippet line
				TextView description = new TextView(getActivity());
				description.setTextColor(Color.GRAY);
				description.setText(marker.getSnippet());
	 
				v.addView(title);
				v.addView(description);
				 
				// Returning the view containing InfoWindow contents
				return v;
				 
			}
	 
		});		
	}
	
	private void getRoute(LatLng start, LatLng dest) {
        mProgressBar.setVisibility(View.VISIBLE);
        // Walking directions are requested; the result arrives in onRoutingSuccess or
        // onRoutingFailure, both of which hide the progress bar again.
        Routing mRouting = new Routing(Routing.TravelMode.WALKING);
        mRouting.registerListener(this);
        mRouting.execute(start, dest);
    }
	
    /**
     * While a route is shown the distance panel is visible and the button offers to hide the
     * route, with inverted colors; otherwise the panel is gone and the button offers directions.
     */
    private void showRoutingOverlay(boolean showRoute) {
    	RelativeLayout overlayDirections = (RelativeLayout) mView.findViewById(R.id.overlay_item_directions);

		LinearLayout overlayDistance = (LinearLayout) mView.findViewById(R.id.overlay_item_distance);
		TextView labelRoute = (TextView) mView.findViewById(R.id.text_route);
    	int colorList = R.color.location_tab;
    	
    	if (showRoute) {
			overlayDistance.setVisibility(View.VISIBLE);

			labelRoute.setText(R.string.overlay_hide_route);
    		overlayDirections.setBackgroundColor(getResources().getColor(R.color.white_color_transparent));
			colorList = R.color.location_tab;
    	} else {
			overlayDistance.setVisibility(View.GONE);

			labelRoute.setText(R.string.overlay_take_me_there);
    		overlayDirections.setBackgroundColor(getResources().getColor(R.color.location_tab));
			colorList = R.color.white_color_transparent;
    	}
    	
    	labelRoute.setCompoundDrawablesWithIntrinsicBounds(null, ColorHelper.tintedDrawable(getActivity(), R.drawable.ic_route, colorList), null, null);
    	labelRoute.setTextColor(getResources().getColor(colorList));
    }

    /**
     * Meters are converted to kilometres and scaled by the selected measure's factor; with no
     * measure the factor is 1.0 and no unit is appended. For example, 2345 m at factor 1.0 gives
     * 2.345, shown as 2.3, while zero or less shows a dash.
     */
    private void showDistance(int meters) {
        TextView textView = (TextView) mView.findViewById(R.id.distance);
        
		if (meters > 0) {
			DistanceMeasure distanceMeasurement = MyApplication.getInstance()
					.getDistanceMeasure();
            double factor = (distanceMeasurement == null) ? 1.0
                    : distanceMeasurement.getFactor();
            double distance = (double) meters / 1000.0 * factor;

            DecimalFormat df = getNumberFormat();

            String text = getResources().getString(R.string.overlay_distance) +
                    ": " + df.format(distance) + " " + ((distanceMeasurement == null) ? "" :
                    distanceMeasurement.getAbbreviation());
            textView.setText(text);
        } else {
            String text = getResources().getString(R.string.overlay_distance) + ": --";
            textView.setText(text);
        }
    }

    /**
     * Allows at most one fraction digit and no grouping, so 12345678 m at factor 1.0 shows as
     * 12345.7, using the default locale's decimal separator.
     */
    private DecimalFormat getNumberFormat() {
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
        df.setMaximumFractionDigits(1);
        df.setGroupingUsed(false);
        return df;
    }
    
    /**
     * Forgetting the old position makes the next fix zoom again, and clearing the route flag and
     * overlay keeps refreshes from recomputing a route to the previous vehicle.
     */
    private void reset() {
    	// Reset
    	mVehicleLocation = null;
    	mShowRoute = false;
    	showRoutingOverlay(false);
    }
	
    /**
     * Registered in onResume for the vehicle picker action; each broadcast resets state and starts
     * a refresh, which is skipped if a request is already running.
     */
    public class InsuredVehicleChangedReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		reset();
    		
    		// Refresh
	    	refresh();
    	}
	}

    @Override
    public void onRoutingFailure() {
        mProgressBar.setVisibility(View.GONE);

        if (getActivity() != null) {			
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.could_not_find_route_error), Toast.LENGTH_LONG).show();
		}
    }

    @Override
    public void onRoutingStart() {
    }

    @Override
    public void
    onRoutingSuccess(Route route) {
        mProgressBar.setVisibility(View.GONE);
        
        if (getActivity() != null) {        	
            showRoutingOverlay(true);

            // The route length is passed to showDistance as meters.
            showDistance(route.getLength());

            PolylineOptions polyOptions = new PolylineOptions();
            polyOptions.color(getResources().getColor(R.color.polyline_color));
            polyOptions.width(20);

            // Points are added in route order, so the polyline follows the path.
            for (LatLng point : route.getPoints()) {
                polyOptions.add(point);
            }

            // Drawn over the existing pin; mShowRoute is set only after drawing, so later vehicle
            // refreshes redraw this route.
            mMap.addPolyline(polyOptions);
            
            mShowRoute = true;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    	if (!mLocationFound) {
    		setControlsEnabled(true);
    	}
    }
    
    View.OnClickListener disabledOverlayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Toast.makeText(getActivity(), R.string.overlay_waiting_gps, Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * The first tap requests a route from the device to the last vehicle fix and needs both
	 * positions. The second tap removes the route by clearing the map and re-adding the saved pin.
	 */
	View.OnClickListener routeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!mShowRoute) {
				LatLng currentLocation = getCurrentLocation();
				if (currentLocation != null && mVehicleLocation != null) {
					getRoute(currentLocation, mVehicleLocation);
				} else {
                    if (getActivity() != null) {						
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.could_not_find_route_error), Toast.LENGTH_LONG).show();
					}
				}
			} else {
				mMap.clear();
				
				if (mVehicleMarker != null)
					mMap.addMarker(mVehicleMarker);

				showRoutingOverlay(false);
				
				mShowRoute = false;
			}
		}
	};

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    	// A failed or suspended connection disables the controls until a later location update
    	// enables them again.
    	setControlsEnabled(false);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
		if (getActivity() != null) {			
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestLocationPermission();
			} else {
				// Updates are requested only with permission and stop when onStop disconnects the
				// client.
				LocationServices.FusedLocationApi.requestLocationUpdates(
						mGoogleApiClient, mLocationRequest, this);
			}
		}
	}

    @Override
    public void onConnectionSuspended(int cause) {
    	setControlsEnabled(false);
    }

    private void requestLocationPermission() {
		requestPermissions(new String[]{
				Manifest.permission.ACCESS_FINE_LOCATION
		}, PERMISSION_REQUEST_LOCATION);
	}
	
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			final String[] permissions,
			int[] grantResults
	) {
		if (requestCode == PERMISSION_REQUEST_LOCATION) {
			// Request for location permission.
			if (PermissionUtil.verifyPermissions(grantResults)) {
				// Permission has been granted. Connect the location client.
				if (mGoogleApiClient != null) {
                    mGoogleApiClient.connect();
                }

				// Permission is checked again here before setMyLocationEnabled is called.
				if (getActivity() != null) {
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        if (mMap != null) {
                            mMap.setMyLocationEnabled(true);
                            mMap.getUiSettings().setMyLocationButtonEnabled(false);
                        }
                    }
				}
				
			} else {
				// Permission request was denied.
				setControlsEnabled(false);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
	}
	

	
	/**
	 * Runs the portal request off the UI thread; the result comes back through responseReceived,
	 * which hands all drawing to the UI thread.
	 */
	public class LocationTask extends AsyncTask<Void, Void, Void> implements ResponseListener
	{
		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Reads the currently selected vehicle on every run, so a vehicle change is picked up
			// by the next refresh.
			int vehicleId = MyApplication.getInstance().getInsuredVehicleId();

			new PortalApi().getLastKnownPosition(vehicleId, ResponseMode.FORCE_REFRESH, this);
			return null;
		}
		
		@Override
		public void responseReceived(final ServiceResponse response)
		{
			// Get calling activity
			Activity activity = getActivity();
			// Nothing is drawn when the activity is gone or finishing.
			if (activity == null || activity.isFinishing())
				return;

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Cleared first on the UI thread so the next timer tick or broadcast can start
					// a new request.
					mAsyncTask = null;

					if (getActivity() == null)
						return;

					// NO_DATA takes the success path, so an empty result clears the map instead of
					// reporting an error.
					if (response.isSuccess() || response.error == ServiceError.NO_DATA) {
						UnitLocation obj = (UnitLocation) response.result;

						// Position holds longitude first, then latitude: {10.0, 20.0} gives
						// LatLng(20.0, 10.0). Fewer than two entries, like a null result, clears
						// the map.
						if (obj != null && obj.Position.length > 1) {
							LatLng vehicleLocation = new LatLng(obj.Position[1], obj.Position[0]);
							String title = getString(R.string.vehicle_location)
									+ " (" + obj.formatedTimestamp() + ")";

							// The location text also serves as the marker snippet.
							showVehicle(vehicleLocation, title, obj.Location, obj.Location,
									obj.formatedTimestamp());
						} else {
							mMap.clear();
						}
					} else {
						// Errors other than NO_DATA are passed to the hosting MainActivity's
						// handler.
						if (getActivity() == null)
							return;

						((MainActivity) getActivity()).handleServiceError(response.error);
					}

					// The progress bar is hidden after both outcomes.
					mProgressBar.setVisibility(View.GONE);
				}});
		}
		
		@Override
		protected void onCancelled() {
	        // Cleared so refresh can start a new task after cancellation.
	        mAsyncTask = null;
		}
	}
}
