/*
 * Shows a map of the user's vehicles and assets, a search list over them, layer switching and a
 * per-marker options menu. On create it builds a location client and a presenter. The view setup
 * then loads the map asynchronously and, once fine location permission is held, connects the
 * client and asks the presenter for items. The presenter calls back through onLocationItemsLoaded,
 * which redraws markers, feeds the search adapter and zooms to the insured vehicle. Device
 * location updates only toggle the centre-on-me button. The layers panel, options menu and search
 * focus all share one clickable overlay that closes whichever is open.
 */
package com.veldevan.aftermarket.app.location

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.flurry.android.FlurryAgent
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MainActivity
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.ar.ARActivity
import com.veldevan.aftermarket.utils.ColorHelper
import com.veldevan.aftermarket.utils.ConfigurationHelper
import com.veldevan.aftermarket.utils.HardwareChecker
import com.veldevan.aftermarket.utils.PermissionUtil
import com.veldevan.portalapiclient.ServiceError

/**
 * Acts as the presenter's view, the location client's callbacks and the search list's click
 * target, so all of these call back into this fragment.
 */
class LocationFragment : Fragment(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, LocationScreenContract.View, SearchListClickListener {
    /**
     * Assigned and subscribed in onCreate, before any view or callback code can reach it.
     */
    private lateinit var presenter: LocationScreenContract.Presenter

    private var progressBar: View? = null

    /**
     * Created with the fragment so onSuggestionClicked receives taps; its data is replaced on
     * every item load.
     */
    private val searchAdapter: SearchListAdapter = SearchListAdapter(this)
    private var searchView: SearchView? = null
    private var searchList: RecyclerView? = null

    private var buttonsContainer: View? = null
    private var myLocationButton: View? = null
    private var layersButton: View? = null

    private var layersView: View? = null
    private var mapLayerView: View? = null
    private var satelliteLayerView: View? = null
    private var arLayerView: View? = null

    private var optionsMenu: View? = null
    private var optionsMenuAr: View? = null
    private var optionsMenuNavigation: View? = null
    private var optionsMenuCancel: View? = null

    /**
     * Sits over the map while a panel or the search field is active, so a tap anywhere outside
     * closes it.
     */
    private var clickableOverlay: View? = null

    private var googleMap: GoogleMap? = null
    private var googleApiClient: GoogleApiClient? = null
    /**
     * Null until the presenter delivers the first list; the AR launch checks it and refuses to
     * open without items.
     */
    private var locationItems: ArrayList<LocationItem>? = null

    /**
     * Asks for high-accuracy fixes about every 5000 ms, accepting them as often as every 1000 ms
     * when available.
     */
    private val mLocationRequest = LocationRequest.create().setInterval(5000).setFastestInterval(1000).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

    /**
     * The client is only built here; connecting waits until the map is ready and permission is
     * held, in startLocationsLoading.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenter = LocationPresenter()
        presenter.subscribe(this)

        setupLocationClient()
    }

    /**
     * Wires every control to its handler and finally starts map loading, so the listeners exist
     * before any map callback can fire.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_location, container, false)
        buttonsContainer = view.findViewById(R.id.buttons_container)

        myLocationButton = view.findViewById(R.id.my_location_button)
        myLocationButton?.setOnClickListener { onLocationButtonClick() }

        layersButton = view.findViewById(R.id.layers_button)
        layersButton?.setOnClickListener { onLayersButtonClick() }

        layersView = view.findViewById(R.id.layers_view)
        mapLayerView = view.findViewById(R.id.map_layer)
        mapLayerView?.setOnClickListener { onMapLayerSelected() }

        satelliteLayerView = view.findViewById(R.id.satellite_layer)
        satelliteLayerView?.setOnClickListener { onSatelliteLayerSelected() }

        arLayerView = view.findViewById(R.id.ar_layer)
        arLayerView?.setOnClickListener { onArLayerSelected() }

        progressBar = view.findViewById(com.veldevan.surabraJac.R.id.progress_bar)

        clickableOverlay = view.findViewById(R.id.clickable_overlay)
        // A tap outside closes the layers panel and options menu if open and drops search focus,
        // which in turn hides the suggestion list.
        clickableOverlay?.setOnClickListener {
            if (layersView?.visibility == View.VISIBLE)
                hideLayersView()

            if (optionsMenu?.visibility == View.VISIBLE)
                hideOptionsMenu()

            searchView?.clearFocus()
        }

        searchList = view.findViewById(R.id.recycler_view)
        searchView = view.findViewById(R.id.search_view)
        setupSearchFunctionality()

        optionsMenu = view.findViewById(R.id.options_menu)
        optionsMenuAr = view.findViewById(R.id.options_menu_ar)
        optionsMenuNavigation = view.findViewById(R.id.options_menu_navigation)
        optionsMenuCancel = view.findViewById(R.id.options_menu_cancel)
        optionsMenuCancel?.setOnClickListener {
            hideOptionsMenu()
        }

        // Must run after the views are found, because the map callback may call code that touches
        // the buttons and overlay.
        setupMapAndLoadData()

        return view
    }

    override fun onStart() {
        super.onStart()

        val configurationHelper = ConfigurationHelper.getInstance(activity)

        if (configurationHelper.isFlurryEnabled) {
            FlurryAgent.onPageView()
            FlurryAgent.logEvent("Location Screen", true)
        }

        // Resumes updates only when the client is already connected; on the first start it is not,
        // and onConnected makes the request instead.
        if (googleApiClient?.isConnected == true && ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this)
        }
    }

    override fun onStop() {
        super.onStop()

        val configurationHelper = ConfigurationHelper.getInstance(activity)

        if (configurationHelper.isFlurryEnabled) {
            FlurryAgent.endTimedEvent("Location Screen")
        }

        // Pairs with onStart so updates stop while the screen is not visible.
        if (googleApiClient?.isConnected == true) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this)
        }
    }

    /**
     * Clearing the map reference makes setupMapAndLoadData fetch a fresh map when the view is
     * recreated instead of reusing a dead one.
     */
    override fun onDestroyView() {
        googleMap = null
        super.onDestroyView()
    }

    /**
     * Unsubscribes first so the presenter stops delivering results before the client goes away.
     */
    override fun onDestroy() {
        presenter.unSubscribe()

        googleApiClient?.disconnect()

        super.onDestroy()
    }

    /**
     * Gives the search list its layout and adapter, filters as the user types and ties the list
     * and overlay to the field's focus.
     */
    private fun setupSearchFunctionality() {
        searchList?.layoutManager = LinearLayoutManager(context)
        searchList?.adapter = searchAdapter

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning true marks submit as handled, so pressing search does nothing beyond the
            // live filtering.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            // Each keystroke reruns the adapter filter; returning false leaves default handling in
            // place.
            override fun onQueryTextChange(newText: String?): Boolean {
                searchAdapter.filter.filter(newText)
                return false
            }
        })

        // On focus an empty filter shows every item and other panels close; on focus loss the
        // items and overlay are hidden again.
        searchView?.setOnQueryTextFocusChangeListener(object: View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus : Boolean) {
                if (hasFocus) {
                    searchAdapter.filter.filter("")
                    clickableOverlay?.visibility = View.VISIBLE

                    if (layersView?.visibility == View.VISIBLE)
                        hideLayersView()

                    hideOptionsMenu()
                }
                else {
                    searchAdapter.hideItems()
                    clickableOverlay?.visibility = View.GONE
                }
            }
        })

        // Expand the search view, then drop its focus
        searchView?.onActionViewExpanded()
        // Leaves the field expanded but in its unfocused state, so the list and overlay stay
        // hidden until the user taps it.
        searchView?.clearFocus()
    }

    /**
     * This method loads the GoogleMap map fragment and, upon finish loading, starts loading the locations.
     */
    private fun setupMapAndLoadData() {
        // With no map yet, items load only from inside the map callback, and only when permission
        // is already held; otherwise the permission result resumes the flow.
        if (googleMap == null) {
            val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment

            // Needs an attached activity for the permission check, since it is force-unwrapped.
            mapFragment.getMapAsync { googleMap ->
                this@LocationFragment.googleMap = googleMap

                if (this@LocationFragment.googleMap != null) {
                    if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        requestLocationPermission()
                    } else {
                        // Restores the layer last saved by the layer buttons, defaulting to the
                        // normal map; the built-in controls are turned off because the layout
                        // provides its own.
                        this@LocationFragment.googleMap?.mapType = PreferenceManager.getDefaultSharedPreferences(context).getInt(PREFERENCES_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL)

                        this@LocationFragment.googleMap?.uiSettings?.isCompassEnabled = false
                        this@LocationFragment.googleMap?.uiSettings?.isZoomControlsEnabled = false
                        this@LocationFragment.googleMap?.uiSettings?.isMapToolbarEnabled = false
                        this@LocationFragment.googleMap?.isMyLocationEnabled = true
                        this@LocationFragment.googleMap?.uiSettings?.isMyLocationButtonEnabled = false

                        startLocationsLoading()
                    }
                } else {
                    Toast.makeText(activity, R.string.toast_google_maps_not_available, Toast.LENGTH_LONG).show()
                }

            }
        }
        else {
            // The map survives from an earlier setup, so only the data load is repeated.
            startLocationsLoading()
        }
    }

    /**
     * Builds the client once per fragment; the null check keeps a second call from replacing it.
     */
    private fun setupLocationClient() {
        if (googleApiClient == null) {
            googleApiClient = GoogleApiClient.Builder(activity!!)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build()
        }
    }

    /**
     * Any received fix proves location works, so the centre-on-me button is shown.
     */
    override fun onLocationChanged(location: Location) {
        setControlsEnabled(true)
    }

    /**
     * Losing or failing the connection hides the centre-on-me button, since no position can be
     * read.
     */
    override fun onConnectionSuspended(cause: Int) {
        setControlsEnabled(false)
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        setControlsEnabled(false)
    }

    /**
     * Starts the update stream once connected, or asks for permission if it was revoked in the
     * meantime.
     */
    override fun onConnected(connectionHint: Bundle?) {
        if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission()
        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this)
        }
    }

    /**
     * Returns the last known position, or null when the client is not connected, permission is
     * missing (which also triggers a request), or no fix exists yet.
     */
    private fun getCurrentLocation(): LatLng? {
        if (googleApiClient != null && googleApiClient!!.isConnected) {
            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission()
            } else {
                val lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)

                if (lastLocation != null) {
                    return LatLng(lastLocation.latitude, lastLocation.longitude)
                }
            }
        }

        return null
    }

    /**
     * Connecting triggers onConnected, which starts updates, while the presenter loads items in
     * parallel.
     */
    private fun startLocationsLoading() {
        googleApiClient?.connect()

        presenter.loadItemLocations()
    }

    /**
     * Uses the fragment's own request so the result arrives in onRequestPermissionsResult with the
     * code checked there.
     */
    private fun requestLocationPermission() {
        val permissionList = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        requestPermissions(permissionList, PERMISSION_REQUEST_LOCATION)
    }

    /**
     * Matches the request code from requestLocationPermission; other codes go to the default
     * handling.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            if (PermissionUtil.verifyPermissions(grantResults)) {
                //Check again to make sure that the permission was granted
                if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Repeats the map setup from setupMapAndLoadData because that path stopped at
                    // the permission request.
                    googleMap?.mapType = PreferenceManager.getDefaultSharedPreferences(context).getInt(PREFERENCES_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL)
                    googleMap?.uiSettings?.isCompassEnabled = false
                    googleMap?.uiSettings?.isZoomControlsEnabled = false
                    googleMap?.uiSettings?.isMapToolbarEnabled = false
                    googleMap?.isMyLocationEnabled = true
                    googleMap?.uiSettings?.isMyLocationButtonEnabled = false

                    startLocationsLoading()
                }
            } else {
                // On denial the map still shows items, but the centre-on-me button is hidden and
                // the client is never connected.
                setControlsEnabled(false)
                presenter.loadItemLocations()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun onLayersButtonClick() {
        toggleLayersView()
    }

    private fun onLocationButtonClick() {
        // Center the map to the user's current position
        val location = getCurrentLocation()

        if (location != null) {
            zoomToLocation(location)
        } else {
            Toast.makeText(context, getString(R.string.could_not_locate_device_error), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Closes the panel, switches the map and saves the choice so setupMapAndLoadData restores it
     * next time; nothing changes if the map is not ready.
     */
    private fun onMapLayerSelected() {
        toggleLayersView()

        if (googleMap != null) {
            googleMap?.mapType = GoogleMap.MAP_TYPE_NORMAL

            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREFERENCES_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL).commit()
        }
    }

    private fun onSatelliteLayerSelected() {
        toggleLayersView()

        if (googleMap != null) {
            googleMap?.mapType = GoogleMap.MAP_TYPE_SATELLITE

            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREFERENCES_MAP_TYPE, GoogleMap.MAP_TYPE_SATELLITE).commit()
        }
    }

    private fun onArLayerSelected() {
        toggleLayersView()

        // Opens AR with the insured vehicle's id as the selected item.
        openAugmentedRealityScreen(MyApplication.getInstance().insuredVehicleId.toString())
    }

    /**
     * Hides the button with GONE so it also frees its place in the layout.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        // Show the button of center location only if locations are enabled
        myLocationButton?.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /**
     * Zoom level 13 is used for every centring, whether on the device, the insured vehicle or a
     * search result.
     */
    private fun zoomToLocation(coordinate: LatLng) {
        googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 13f))
    }

    private fun showLocationOnMap(locationItem: LocationItem) {
        // Items without a location ([0,0]) are not shown
        if (locationItem.position[0] == 0.0 && locationItem.position[1] == 0.0) {
            return
        }

        // Own vehicle and shared vehicle get the car icon in different tints; every other type
        // gets the tag icon.
        val vehicleIcon = when (locationItem.type) {
            LocationItem.Type.MY_CAR -> ColorHelper.tintedBitmap(context, R.drawable.ic_directions_car_white_48dp, R.color.location_own_vehicle)

            LocationItem.Type.SHARED_CAR -> ColorHelper.tintedBitmap(context, R.drawable.ic_directions_car_white_48dp, R.color.location_shared_vehicle)

            else -> ColorHelper.tintedBitmap(context, R.drawable.ic_local_offer_white_48dp, R.color.location_asset)
        }

        // Positions store longitude first: a position of [4.9, 52.3] becomes LatLng(52.3, 4.9);
        // the title appends the update time in parentheses.
        val markerOptions = MarkerOptions().position(LatLng(locationItem.position[1], locationItem.position[0]))
                .title(locationItem.itemName + " (" + locationItem.timeAddressUpdated + ")")
                .snippet(locationItem.address).icon(BitmapDescriptorFactory.fromBitmap(vehicleIcon))


        val marker = googleMap?.addMarker(markerOptions)
        // Tagging the marker with the item id lets the options menu hand that id to the AR screen.
        marker?.tag = locationItem.id
    }

    /**
     * Installs a custom info window body and makes a marker tap open the options menu.
     */
    private fun setupMarker() {
        googleMap?.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
            override fun getInfoContents(marker: Marker): View? {
                // Builds a new view on every call, filling title and snippet from the marker when
                // the layout has those fields.
                val layoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val windowView = layoutInflater.inflate(R.layout.location_marker_info, null, false)

                val titleView = windowView.findViewById<TextView>(R.id.title)

                if (titleView != null) {
                    titleView.text = marker.title
                }

                val snippetView = windowView.findViewById<TextView>(R.id.snippet)

                if (snippetView != null) {
                    snippetView.text = marker.snippet
                }

                return windowView
            }

            // Returning null keeps the default frame around the custom contents built above.
            override fun getInfoWindow(marker: Marker): View? = null
        })

        googleMap?.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker): Boolean {
                this@LocationFragment.showOptionsMenu(marker)
                // Returning false keeps the map's default reaction, centring on the marker and
                // showing its info window, alongside the menu.
                return false
            }

        })

    }

    /**
     * Shows the panel only when it is GONE; any other visibility is treated as shown and hides it.
     */
    private fun toggleLayersView() {
        if (layersView != null) {
            if (layersView!!.visibility == View.GONE)
                showLayersView()
            else
                hideLayersView()
        }
    }

    /**
     * Makes the panel and overlay visible, then slides the buttons up as the panel animates in.
     */
    private fun showLayersView() {
        layersView?.visibility = View.VISIBLE
        clickableOverlay?.visibility = View.VISIBLE

        val animation = AnimationUtils.loadAnimation(context, R.anim.location_layers_show)
        layersView?.startAnimation(animation)

        // Animates the buttons' bottom margin from 0 to the panel height, so they end up above the
        // panel instead of under it.
        val valueAnimator = ValueAnimator.ofInt(0, resources.getDimensionPixelSize(R.dimen.layers_view_height))

        valueAnimator.addUpdateListener { valueAnimator ->
            if (buttonsContainer != null) {
                val layoutParams = buttonsContainer!!.layoutParams as RelativeLayout.LayoutParams
                layoutParams.bottomMargin = valueAnimator.animatedValue as Int
                buttonsContainer!!.layoutParams = layoutParams
            }
        }

        valueAnimator.start()
    }

    /**
     * Runs the reverse of showLayersView: the panel animates out while the buttons' margin shrinks
     * back to 0.
     */
    private fun hideLayersView() {
        val animation = AnimationUtils.loadAnimation(context, R.anim.location_layers_hide)
        animation.setAnimationListener(object : Animation.AnimationListener {
            // Visibility turns GONE only when the animation ends, so the panel stays drawn while
            // it slides out.
            override fun onAnimationEnd(animation: Animation) {
                layersView?.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
            }
        })

        layersView?.startAnimation(animation)

        val valueAnimator = ValueAnimator.ofInt(resources.getDimensionPixelSize(R.dimen.layers_view_height), 0)

        valueAnimator.addUpdateListener { valueAnimator ->
            if (buttonsContainer != null) {
                val layoutParams = buttonsContainer!!.layoutParams as RelativeLayout.LayoutParams
                layoutParams.bottomMargin = valueAnimator.animatedValue as Int
                buttonsContainer!!.layoutParams = layoutParams
            }
        }

        valueAnimator.start()

        // The overlay goes at once, so taps reach the map while the panel is still animating out.
        clickableOverlay?.visibility = View.GONE
    }

    /**
     * Returns early when the menu is already open, so a second marker tap neither restarts the
     * animation nor rebinds the actions.
     */
    private fun showOptionsMenu(marker: Marker) {
        if (optionsMenu?.visibility == View.VISIBLE)
            return

        optionsMenu?.visibility = View.VISIBLE
        clickableOverlay?.visibility = View.VISIBLE

        val animation = AnimationUtils.loadAnimation(context, R.anim.location_layers_show)
        optionsMenu?.startAnimation(animation)

        // Fades the map buttons from fully opaque to invisible while the menu is open.
        val valueAnimator = ValueAnimator.ofFloat(1f, 0f)

        valueAnimator.addUpdateListener { valueAnimator ->
            if (buttonsContainer != null) {
                buttonsContainer!!.alpha = valueAnimator.animatedValue as Float
            }
        }

        valueAnimator.start()

        // The actions capture this marker, so they act on the one that was tapped; hideOptionsMenu
        // replaces them with empty listeners.
        optionsMenuAr?.setOnClickListener {
            hideOptionsMenu()
            openAugmentedRealityScreen(marker.tag as String)
        }

        optionsMenuNavigation?.setOnClickListener {
            hideOptionsMenu()
            openNavigation(marker.position.latitude, marker.position.longitude)
        }
    }

    private fun hideOptionsMenu() {
        if (optionsMenu?.visibility == View.GONE)
            return

        // Dropping the marker-bound actions keeps a tap during the hide animation from acting on
        // the old marker.
        optionsMenuAr?.setOnClickListener { }
        optionsMenuNavigation?.setOnClickListener { }

        val animation = AnimationUtils.loadAnimation(context, R.anim.location_layers_hide)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                optionsMenu?.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
            }
        })

        optionsMenu?.startAnimation(animation)

        // Fades the map buttons back from transparent to fully opaque.
        val valueAnimator = ValueAnimator.ofFloat(0f, 1f)

        valueAnimator.addUpdateListener { valueAnimator ->
            if (buttonsContainer != null) {
                buttonsContainer!!.alpha = valueAnimator.animatedValue as Float
            }
        }

        valueAnimator.start()

        clickableOverlay?.visibility = View.GONE
    }

    /**
     * Needs a gyroscope and a non-empty loaded list; otherwise it shows a toast naming which one
     * is missing.
     */
    private fun openAugmentedRealityScreen(locationItemId: String) {
        // Check if the device has the gyroscope
        if (HardwareChecker.isGyroscopeAvailable(context!!)) {
            if (locationItems != null && !locationItems!!.isEmpty()) {
                // Launch the AR activity after a short delay
                Handler().postDelayed({
                    // Checked again because the list may change during the 250 ms delay before
                    // launch.
                    if (locationItems != null) {
                        val intent = ARActivity.getActivityIntent(context!!, locationItemId, locationItems!!)
                        startActivity(intent)
                    }
                }, 250)
            } else {
                Toast.makeText(context, getString(R.string.no_items_to_navigate), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, getString(R.string.no_gyroscope), Toast.LENGTH_LONG).show()
        }
    }

    private fun openNavigation(lat: Double, lng: Double) {
        // Builds a geo URI whose query holds the coordinates, for example geo:0,0?q=52.3,4.9,
        // letting any map app that handles it mark that point.
        val navigationIntent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$lat,$lng"))
        navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(navigationIntent)
    }

    /**
     * A detached fragment counts as closing, so the presenter can treat it like a finishing
     * activity.
     */
    override fun isClosing(): Boolean = activity?.isFinishing ?: true

    override fun onLoadingStatusChange(inProgress: Boolean) {
        progressBar?.visibility = if (inProgress) View.VISIBLE else View.GONE
    }

    /**
     * Clears markers so stale items are not left on screen, then lets the host activity handle the
     * error; this cast requires MainActivity as host.
     */
    override fun onNetworkError(error: ServiceError?) {
        googleMap?.clear()
        (activity as MainActivity).handleServiceError(error)
    }

    /**
     * Replaces the whole marker set on every load: clears the map, reinstalls the marker handlers,
     * redraws each item and refreshes the search list.
     */
    override fun onLocationItemsLoaded(locationsList: ArrayList<LocationItem>) {
        locationItems = locationsList

        // Display items on the map
        googleMap?.clear()
        setupMarker()

        // Items at [0,0] are skipped by showLocationOnMap but still go to the search list.
        locationItems?.forEach { showLocationOnMap(it) }
        searchAdapter.setData(locationItems!!)

        // Focus camera for my insured vehicle
        val myVehicle = locationsList.firstOrNull {
            // Matches the insured vehicle by comparing its id as a string; when none matches, the
            // camera stays where it is.
            it.id == MyApplication.getInstance().insuredVehicleId.toString()
        }

        if (myVehicle != null) {
            zoomToLocation(LatLng(myVehicle.position[1], myVehicle.position[0]))
        }
    }

    /**
     * Drops search focus, which hides the list, then centres on the item or reports that it has no
     * position.
     */
    override fun onSuggestionClicked(item: LocationItem) {
        searchView?.clearFocus()

        // Uses the same longitude-first order as the markers, so index 1 is latitude.
        val lat = item.position[1]
        val lng = item.position[0]

        // return -> item has no location attached
        if (lat == 0.0 && lng == 0.0) {
            Toast.makeText(activity, R.string.toast_no_unit_location_found, Toast.LENGTH_LONG).show()
        }
        else {
            zoomToLocation(LatLng(lat, lng))
        }
    }

    /**
     * The request code links requestLocationPermission to its result; the key stores the chosen
     * map type in default shared preferences.
     */
    companion object {
        private var PERMISSION_REQUEST_LOCATION = 1
        private const val PREFERENCES_MAP_TYPE = "MapType"
    }
}
