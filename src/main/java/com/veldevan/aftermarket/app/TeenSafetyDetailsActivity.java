/*
 * Shows a single Event, passed in the intent under "event", as a tinted pin on a Google map. The
 * map type comes from shared preferences and can be changed from the action bar. The map arrives
 * asynchronously: mMap stays null until onMapReady, which configures the map and only then draws
 * the marker, so showMarker can rely on mMap being set. The action bar can also open settings or
 * return to MainActivity. When analytics are enabled, a Flurry timed event runs from onStart to
 * onStop.
 */
package com.veldevan.aftermarket.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.models.Event;
import com.veldevan.aftermarket.utils.ColorHelper;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.MapHelper;

public class TeenSafetyDetailsActivity extends AbsBaseActivity
{
    private Event mEvent;
    private GoogleMap mMap; // Null until the map is ready.

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_details);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_notifications);
        }

        // Event to show, passed in the intent
        mEvent = (Event) getIntent().getSerializableExtra("event");

        SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.notification_map));

        // If the layout has no map fragment, no map or marker is set up and mMap stays null.
        if(mapFragment == null)
        {
            return;
        }

        mapFragment.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                mMap = googleMap;
                if (mMap == null)
                {
                    Toast.makeText(TeenSafetyDetailsActivity.this, R.string.toast_google_maps_not_available, Toast.LENGTH_LONG).show();
                    return;
                }
                // The map type is stored under "MapType"; MAP_TYPE_NORMAL is used when nothing was
                // saved.
                SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplication());
                mMap.setMapType(preference.getInt("MapType", GoogleMap.MAP_TYPE_NORMAL));
                mMap.getUiSettings().setZoomControlsEnabled(false);
                showMarker(mEvent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.notification_map, menu);
        MenuItem menuItem = menu.findItem(R.id.action_change_map_type);
        if(menuItem != null)
            menuItem.setIcon(ColorHelper.tintedDrawable(this, R.drawable.ic_action_map_type,
                    R.color.actionbar_button_tint_color));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_change_map_type:
                MapHelper.changeMapType(mMap);
                return true;
            // Up navigation starts MainActivity with CLEAR_TOP, so activities above an existing
            // MainActivity are closed instead of a second one being stacked.
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
        }
        return false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Started and ended under the same event name in onStart and onStop, so both strings must
        // change together.
        if(ConfigurationHelper.getInstance(this).isFlurryEnabled())
        {
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Notification Details Screen", true);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if(ConfigurationHelper.getInstance(this).isFlurryEnabled())
        {
            FlurryAgent.endTimedEvent("Notification Details Screen");
        }
    }

    private void showMarker(Event e)
    {
        // Removes any earlier marker so only this event's pin is shown.
        mMap.clear();
        final Bitmap pinImage = ColorHelper.tintedBitmap(TeenSafetyDetailsActivity.this,
                R.drawable.ic_pin, R.color.exceprion_pin_color);

        // Position holds longitude at index 0 and latitude at index 1, so the order is swapped for
        // LatLng.
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(e.Position[1], e.Position[0]))
                .title(e.getEventDescription())
                .icon(BitmapDescriptorFactory.fromBitmap(pinImage));

        // For these two event type ids only, a speed line is added when formattedMaxSpeed is
        // non-empty; the label string is joined directly to it, so any space must come from the
        // resource.
        if (e.EventTypeId == 150 ||
                e.EventTypeId == 50)
        {
            String formattedMaxSpeed = e.formattedMaxSpeed();
            if(!TextUtils.isEmpty(formattedMaxSpeed))
            {
                markerOptions.snippet(getResources().getString(R.string.speed) + formattedMaxSpeed);
            }
        }

        // showInfoWindow opens the title and snippet bubble at once instead of waiting for a tap.
        mMap.addMarker(markerOptions).showInfoWindow();

        // Zoom level 13, centred on the same point as the pin.
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(e.Position[1],
                e.Position[0]), 13);
        mMap.animateCamera(cameraUpdate);
    }
}
