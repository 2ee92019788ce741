/*
 * Lets the user create or edit a saved place made of a name, a map center, an address and a radius
 * in meters, with a fixed on-screen CircleView marking the area. The radius seek bar and the map
 * zoom are coupled: moving the bar zooms the map so the circle's pixel radius spans that many
 * meters, and moving the camera recomputes the meters shown on the bar. Camera moves schedule a
 * debounced reverse geocode into the search field, while typing there runs a forward geocode that
 * fills the dropdown. Saving calls PortalApiClient first and writes PNDatabase only after the
 * server reports success.
 */
package com.veldevan.aftermarket.app.poi

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.AbsBaseActivity
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.poi.db.PNDatabase
import com.veldevan.aftermarket.app.poi.db.entities.PNLocation
import com.veldevan.aftermarket.app.view.TrackingSeekBar
import com.veldevan.aftermarket.utils.AddressFromLatLngTask
import com.veldevan.aftermarket.utils.AddressFromNameTask
import com.veldevan.aftermarket.utils.prepareUserPlace
import com.veldevan.aftermarket.utils.showServerError
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.poi.UserPlace

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Acts as its own map-ready callback and GoogleApiClient listener; onMapReady is the only place
 * that calls connect().
 */
class AddLocationActivity : AbsBaseActivity(), OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built in onCreate with the LocationServices API, connected in onMapReady and disconnected in
     * onStop.
     */
    private var googleApiClient: GoogleApiClient? = null
    private var mapFragment: SupportMapFragment? = null
    private var map: GoogleMap? = null
    /**
     * Set true by onMapReady; fillLocationData reads it to decide whether it must show the loaded
     * place itself or leave that to onMapReady.
     */
    private var mapIsConnected = false
    /**
     * Kept so a newer reverse geocode request can cancel the one still running.
     */
    internal var addressFromLatLngTask: AddressFromLatLngTask? = null
    internal var addressFromNameTask: AddressFromNameTask? = null
    internal
    var circleView: CircleView? = null
    /**
     * Point the circle is centred on and that gets saved; null until a loaded place, a map tap, a
     * picked suggestion or the last known device position sets it, and checkData refuses to save
     * while it is null.
     */
    internal var centerLocation: LatLng? = null
    /**
     * Entity being edited; null for a new place until the save button creates one.
     */
    internal var pnLocation: PNLocation? = null

    /**
     * Used only to debounce updateAddressRunnable on the main thread.
     */
    private val handler = Handler()
    /**
     * Cancels any reverse geocode still running, starts one for the current centerLocation and
     * writes a non-empty result into the search field. That setText fires the search TextWatcher,
     * but a whole-text replacement normally fails its one-character rule, so no forward lookup
     * follows.
     */
    private val updateAddressRunnable = object : Runnable {
        override fun run() {
            if (addressFromLatLngTask != null) {
                addressFromLatLngTask!!.cancel(true)
            }
            addressFromLatLngTask = AddressFromLatLngTask(this@AddLocationActivity, object : AddressFromLatLngTask.Listener {
                override fun onAddressReceived(address: String?) {
                    if (!TextUtils.isEmpty(address)) {
                        val editText = findViewById<AutoCompleteTextView>(R.id.etext_search)
                        if (editText != null) {
                            editText.setText(address)
                        }
                    }
                }
            })
            addressFromLatLngTask!!.execute(centerLocation)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_location)

        // -1 is the default from getActivityIntent and means a new place; any other value is
        // loaded from PNDatabase in the background and is reused as the server id when updating.
        val id = intent.getIntExtra(EXTRA_LOCATION_ITEM_ID, -1)
        if (id != -1) {
            fillLocationData(id)
        }

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        googleApiClient = GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()

        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment

        // The map is requested only after the circle's first draw, so onMapReady and every later
        // callback can convert circleView.radius between pixels and meters.
        circleView = findViewById<CircleView>(R.id.circle) as CircleView
        if (circleView != null) {
            circleView!!.setOnFirstDrawListener(object : CircleView.OnFirstDrawListener {
                override fun onFirstDraw() {
                    mapFragment!!.getMapAsync(this@AddLocationActivity)
                }
            })
        }

        val searchEditText = findViewById<AutoCompleteTextView>(R.id.etext_search)
        searchEditText?.addTextChangedListener(searchTextChangedListener)

        val radiusSeekBar = findViewById<TrackingSeekBar>(R.id.seekbar_radius)
        radiusSeekBar?.setOnSeekBarChangeListener(radiusChangeListener)

        val saveButton = findViewById<Button>(R.id.btn_save)
        saveButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (checkData()) {
                    // Captured before a new PNLocation may be assigned below, so it records
                    // whether the activity was opened for an existing place.
                    val shouldUpdate = pnLocation != null
                    var success = R.string.toast_poi_created
                    if (pnLocation != null) {
                        success = R.string.toast_poi_updated
                    } else {
                        pnLocation = PNLocation()
                    }

                    if (pnLocation != null) {
                        pnLocation!!.name = (findViewById<EditText>(R.id.etext_name) as EditText).text.toString()
                        // checkData has already rejected a null centerLocation, so these 0.0
                        // fallbacks are not reached on this path.
                        pnLocation!!.latitude = if (centerLocation != null) centerLocation!!.latitude else 0.0
                        pnLocation!!.longitude = if (centerLocation != null) centerLocation!!.longitude else 0.0
                        val search = findViewById<AutoCompleteTextView>(R.id.etext_search)
                        pnLocation!!.address = search!!.text.toString()
                        val seekBar = findViewById<TrackingSeekBar>(R.id.seekbar_radius)
                        pnLocation!!.radius = seekBar!!.myProgress.toDouble()
                    }
                    val btn = findViewById<Button>(R.id.btn_save)
                    // Stays disabled so repeated taps cannot send a second request; it is not
                    // re-enabled because both the success and failure branches finish the
                    // activity.
                    btn!!.isEnabled = false

                    GlobalScope.launch(Dispatchers.Main) {
                        val name = (findViewById<EditText>(R.id.etext_name) as EditText).text.toString()
                        val place = prepareUserPlace(name, centerLocation!!, pnLocation!!.radius)

                        if (!shouldUpdate) {
                            PortalApiClient.getInstance().createUserPlace(place, object : ServiceCallback<ServiceResponse<Any>> {
                                override fun onResult(response: ServiceResponse<Any>) {
                                    if (response.isSuccessful) {
                                        GlobalScope.launch(Dispatchers.Main) {
                                            // The server-assigned id becomes the local row's id
                                            // before the insert, so PNDatabase and the server
                                            // share the id that a later edit passes back as
                                            // EXTRA_LOCATION_ITEM_ID.
                                            pnLocation!!.id = (response.result as UserPlace).id
                                            saveLocationAsync(pnLocation!!).await()
                                            Toast.makeText(this@AddLocationActivity, success, Toast.LENGTH_SHORT).show()
                                            setResult(Activity.RESULT_OK)
                                            finish()
                                        }
                                    } else {
                                        // On failure the error is shown and the activity closes
                                        // without touching PNDatabase and without RESULT_OK.
                                        showServerError(response)
                                        finish()
                                    }
                                }
                            })
                        } else {
                            // id is the intent extra read at the top of onCreate, used here as the
                            // server-side place id.
                            PortalApiClient.getInstance().updateUserPlace(place, id.toLong(), object : ServiceCallback<ServiceResponse<Any>> {
                                override fun onResult(response: ServiceResponse<Any>) {
                                    if (response.isSuccessful) {
                                        GlobalScope.launch(Dispatchers.Main) {
                                            updateLocationAsync(pnLocation!!).await()
                                            Toast.makeText(this@AddLocationActivity, success, Toast.LENGTH_SHORT).show()
                                            // Returns the id and the possibly renamed name so the
                                            // caller can refresh its entry.
                                            val intent = Intent()
                                            intent.putExtra(EXTRA_LOCATION_ITEM_ID, id)
                                            intent.putExtra(EXTRA_LOCATION_ITEM_NAME, if (pnLocation != null) pnLocation!!.name else null)
                                            setResult(Activity.RESULT_OK, intent)
                                            finish()
                                        }
                                    } else {
                                        showServerError(response)
                                        finish()
                                    }
                                }
                            })
                        }
                    }
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending debounced lookup and cancels both geocode tasks so their callbacks do
        // not write into views of a destroyed activity.
        handler.removeCallbacks(updateAddressRunnable)
        addressFromNameTask?.cancel(true)
        addressFromLatLngTask?.cancel(true)
    }

    override fun onStop() {
        if (googleApiClient != null) {
            googleApiClient!!.disconnect()
        }
        super.onStop()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = false
        val id = item.itemId
        when (id) {
            // The Up button closes the screen without setting a result.
            android.R.id.home -> {
                finish()
                result = true
            }
        }
        return result
    }

    private fun fillLocationData(locationId: Int) {
        // The query runs off the main thread and the result is applied on Main. Whichever of this
        // load and onMapReady finishes second displays the place: here if the map is already
        // ready, otherwise in onMapReady.
        GlobalScope.launch(Dispatchers.Main) {
            pnLocation = queryForLocationAsync(locationId).await()
            if (mapIsConnected) {
                invalidatePoiDetails()
            }
        }
    }

    private fun queryForLocationAsync(locationId: Int): Deferred<PNLocation> {
        // No dispatcher is given, so GlobalScope.async runs the database query on
        // Dispatchers.Default.
        return GlobalScope.async { queryForLocation(locationId) }
    }

    private fun queryForLocation(locationId: Int): PNLocation {
        val db = PNDatabase.getInstance(this)
        return db.locationDao.getLocationWithId(locationId)
    }

    internal fun saveLocationAsync(location: PNLocation): Deferred<Unit> {
        return GlobalScope.async { saveLocation(location) }
    }

    private fun saveLocation(location: PNLocation) {
        val db = PNDatabase.getInstance(MyApplication.getInstance().applicationContext)
        db.locationDao.insert(location)
    }

    internal fun updateLocationAsync(location: PNLocation): Deferred<Unit> {
        return GlobalScope.async { updateLocation(location) }
    }

    private fun updateLocation(location: PNLocation) {
        val db = PNDatabase.getInstance(MyApplication.getInstance().applicationContext)
        db.locationDao.update(location)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Listeners are attached only now because they dereference map and circleView.
        mapIsConnected = true
        map = googleMap
        if (map != null) {
            map!!.setOnCameraChangeListener(cameraChangeListener)
        }
        if (map != null) {
            map!!.setOnMapClickListener(onMapClickListener)
        }
        // invalidatePoiDetails must run first because it sets centerLocation, which setMaxZoom
        // then dereferences.
        if (pnLocation != null) {
            invalidatePoiDetails()
            setMaxZoom(centerLocation!!)
        }
        // Connecting here means onConnected runs with map and circleView already set.
        googleApiClient?.connect()
    }

    override fun onConnected(bundle: Bundle?) {
        // Returns silently when neither fine nor coarse location permission is granted; nothing
        // requests it here, so the user must then set the center by tapping or searching.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        // Only used when nothing has set a center yet, so a loaded place or an earlier tap is not
        // overwritten by the device position.
        if (centerLocation == null) {
            val lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
            if (lastLocation != null) {
                val location = LatLng(lastLocation.latitude, lastLocation.longitude)
                setMaxZoom(location)
                // Frames DEFAULT_RADIUS, 100 m, around the last known position; a null last
                // location leaves the map untouched.
                invalidateMap(location, calculateZoom(circleView!!.radius, DEFAULT_RADIUS, location))
            }
        }
    }

    override fun onConnectionSuspended(i: Int) {
        Timber.w("onConnectionSuspended()")
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Timber.w("onConnectionFailed()")
    }

    /**
     * Caps zoom at the level where the circle spans MIN_RADIUS, 15 m, so zooming in cannot make
     * the radius smaller than that; it is computed per location because meters per pixel depend on
     * latitude. The seek bar's absolute minimum is set to the same 15.
     */
    private fun setMaxZoom(location: LatLng) {
        val zoom = calculateZoom(circleView!!.radius, MIN_RADIUS, location)
        map!!.setMaxZoomPreference(zoom)
        val seekBar = findViewById<TrackingSeekBar>(R.id.seekbar_radius)
        seekBar?.setAbsMin(MIN_RADIUS.toInt())
    }

    @SuppressLint("SetTextI18n")
    private fun invalidatePoiDetails() {
        // Copies the loaded name and address into the fields and centres the map zoomed so the
        // circle matches the saved radius; pnLocation must be non-null.
        val name = findViewById<EditText>(R.id.etext_name)
        name?.setText(pnLocation!!.name)
        val search = findViewById<AutoCompleteTextView>(R.id.etext_search)
        search?.setText(pnLocation!!.address)
        val location = LatLng(pnLocation!!.latitude, pnLocation!!.longitude)
        invalidateMap(location, calculateZoom(circleView!!.radius, pnLocation!!.radius.toDouble(), location))
    }

    private fun requestAddressDelayed() {
        // Each call cancels the pending run and reschedules it 500 ms later, so during a
        // continuous drag only one reverse geocode starts, after movement pauses for half a
        // second.
        handler.removeCallbacks(updateAddressRunnable)
        handler.postDelayed(updateAddressRunnable, 500L)
    }

    @SuppressLint("SetTextI18n")
    private fun invalidateRadiusSeekBar(radius: Int) {
        val seekBar = findViewById<TrackingSeekBar>(R.id.seekbar_radius)
        // Passes the meters to the bar, then the label shows myProgress read back from the bar,
        // not the argument, or null when the bar is absent.
        seekBar?.invalidate(radius)

        val radiusValueView = findViewById<TextView>(R.id.tv_radius_value)
        radiusValueView?.text = getString(R.string.poi_label_radius_value, if (findViewById<TrackingSeekBar>(R.id.seekbar_radius) != null) findViewById<TrackingSeekBar>(R.id.seekbar_radius).myProgress else null)
    }

    /**
     * Records the new center even when map is still null, so a position set before the map is
     * ready is kept and checked by checkData.
     */
    internal fun invalidateMap(location: LatLng, zoom: Float) {
        centerLocation = location
        if (map != null) {
            map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom))
        }
    }

    /**
     * Changes zoom only, keeping the current center.
     */
    private fun invalidateMap(zoom: Float) {
        if (map != null) {
            map!!.moveCamera(CameraUpdateFactory.zoomTo(zoom))
        }
    }

    /**
     * Re-centres at the current zoom; used for map taps.
     */
    private fun invalidateMap(location: LatLng) {
        centerLocation = location
        if (map != null) {
            map!!.moveCamera(CameraUpdateFactory.newLatLng(location))
        }
    }

    /**
     * Pixels become physical meters on screen through xdpi at 0.0254 m per inch, then are
     * multiplied by calculateScale's ground meters per screen meter and rounded to whole meters.
     */
    private fun pixelsToMeters(pixels: Float, zoom: Float, latLng: LatLng): Int {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val meter = 0.0254 * pixels / displayMetrics.xdpi
        return Math.round(meter * calculateScale(zoom, latLng)).toInt()
    }

    /**
     * Inverse of pixelsToMeters: finds the zoom at which pixels on screen span meters on the
     * ground. With xdpi 400, 150 px and 100 m, the screen length is 150 × 0.0254 / 400 = 0.009525
     * m, so the needed scale is about 10499.
     */
    internal fun calculateZoom(pixels: Float, meters: Double, latLng: LatLng): Float {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val meter = pixels * 0.0254 / displayMetrics.xdpi
        val neededScale = meters / meter
        return calculateZoom(neededScale, latLng)
    }

    /**
     * Solves the calculateScale formula for zoom, with r the equatorial Earth radius in meters.
     * Continuing at the equator with dpi 400: the log argument is about 234,800, log2 gives about
     * 17.84, and the result is about 16.84. A larger scale or higher latitude lowers the zoom.
     */
    private fun calculateZoom(scale: Double, latLng: LatLng): Float {
        val zoom: Float
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val dpi = (displayMetrics.xdpi + displayMetrics.ydpi) / 2
        val r = 6378137
        zoom = (Math.log(2 * Math.PI * Math.cos(latLng.latitude * Math.PI / 180.0) * r * dpi / (256.0 * 0.0254 * scale)) / Math.log(2.0)).toFloat() - 1
        return zoom
    }

    /**
     * Ground meters per physical screen meter at a zoom; the zoom + 1 exponent undoes the - 1 in
     * calculateZoom, so the two are inverses for the same latitude and dpi.
     */
    private fun calculateScale(zoom: Float, latLng: LatLng): Double {
        val scale: Double
        var displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val dpi = (displayMetrics.xdpi + displayMetrics.ydpi) / 2
        val r = 6378137
        scale = 2 * Math.PI * Math.cos(latLng.latitude * Math.PI / 180.0) * r * dpi / (256.0 * 0.0254 * Math.pow(2.0, (zoom + 1).toDouble()))
        return scale
    }

    /**
     * Checks only presence, a non-empty name and a set center, and toasts the first missing item.
     */
    internal fun checkData(): Boolean {
        val name = findViewById<EditText>(R.id.etext_name)
        if (TextUtils.isEmpty(name?.text)) {
            Toast.makeText(this, R.string.toast_empty_poi_name, Toast.LENGTH_SHORT).show()
            return false
        }

        if (centerLocation == null) {
            Toast.makeText(this, R.string.toast_set_poi_location, Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }

    /**
     * A tap moves the center to the tapped point at the current zoom and schedules a reverse
     * geocode for it.
     */
    private val onMapClickListener = object : GoogleMap.OnMapClickListener {
        override fun onMapClick(latLng: LatLng) {
            invalidateMap(latLng)
            requestAddressDelayed()
        }
    }

    /**
     * Ignored until a center exists, and while the radius bar is being dragged, since the zoom
     * changes the drag causes would otherwise recompute and overwrite the bar's value. Otherwise
     * the camera target becomes the center, the bar shows the meters the circle covers at the new
     * zoom, and an address lookup is scheduled.
     */
    private val cameraChangeListener = object : GoogleMap.OnCameraChangeListener {
        override fun onCameraChange(position: CameraPosition) {
            if (centerLocation != null) {
                val radiusSeekBar = findViewById<TrackingSeekBar>(R.id.seekbar_radius)
                if (!radiusSeekBar!!.isTracking) {
                    centerLocation = position.target

                    if (centerLocation != null) {
                        invalidateRadiusSeekBar(pixelsToMeters(circleView!!.radius, map!!.cameraPosition.zoom, centerLocation!!))
                        requestAddressDelayed()
                    }
                }
            }
        }
    }

    private val searchTextChangedListener = object : TextWatcher {
        // Results of the latest forward lookup, matched against the field text to detect a
        // dropdown pick; cleared after every change.
        private val lastSuggestions = ArrayList<Suggestion>()
        // Set by beforeTextChanged, which runs before afterTextChanged on each edit, so the !!
        // uses below find it set.
        private var textBefore: String? = null

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
            textBefore = charSequence.toString()
        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {

        }

        override fun afterTextChanged(editable: Editable) {
            val place = editable.toString()
            var changedLocation = false
            // Suggestion.toString returns name, so picking a dropdown item writes text equal to
            // that name; a match moves the map there, zoomed for the bar's current radius.
            for (i in lastSuggestions.indices) {
                val suggestion = lastSuggestions[i]
                if (suggestion.name == place) {
                    hideKeyboard()
                    val address = suggestion.address
                    val location = LatLng(address.latitude, address.longitude)
                    invalidateMap(location, calculateZoom(circleView!!.radius, findViewById<TrackingSeekBar>(R.id.seekbar_radius).myProgress.toDouble(), location))
                    changedLocation = true
                }
            }
            lastSuggestions.clear()
            if (addressFromNameTask != null) {
                addressFromNameTask!!.cancel(true)
            }
            // A lookup starts only when one string is a prefix of the other and the lengths differ
            // by one, that is, one character typed or deleted at the end. "Mai" to "Main" starts
            // one; pasting " Street" or the reverse geocode's setText does not.
            if (!changedLocation && (place.startsWith(textBefore!!) || textBefore!!.startsWith(place)) && Math.abs(place.length - textBefore!!.length) == 1) {
                addressFromNameTask = AddressFromNameTask(this@AddLocationActivity, object : AddressFromNameTask.Listener {
                    override fun onAddressesReceived(addresses: List<Address>) {
                        for (address in addresses) {
                            var str: String? = null
                            val maxAddressLineIndex = address.maxAddressLineIndex
                            if (maxAddressLineIndex > 0) {
                                str = address.getAddressLine(0) + ", " + address.getAddressLine(1)
                            } else if (maxAddressLineIndex == 0) {
                                str = address.getAddressLine(0)
                            }
                            if (str != null) {
                                lastSuggestions.add(Suggestion(address, str))
                            }
                        }
                        // The adapter is rebuilt from the fresh suggestions and the dropdown
                        // opened at once.
                        val adapter = ArrayAdapter(this@AddLocationActivity,
                                android.R.layout.simple_dropdown_item_1line, lastSuggestions)
                        val auto = findViewById<AutoCompleteTextView>(R.id.etext_search)

                        if (auto != null) {
                            auto.setAdapter(adapter)
                        }
                        val searchView = findViewById<AutoCompleteTextView>(R.id.etext_search)

                        if (searchView != null) {
                            searchView.showDropDown()
                        }
                    }
                })
                addressFromNameTask!!.execute(editable.toString())
            }
        }
    }

    /**
     * Pairs a geocoder Address with its display text; toString is what ArrayAdapter shows and what
     * a pick writes into the field.
     */
    inner class Suggestion internal constructor(val address: Address, val name: String) {
        override fun toString(): String {
            return name
        }
    }

    private val radiusChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Only user drags react, so progress set from invalidateRadiusSeekBar does not loop
            // back into the camera.
            if (fromUser) {
                if (centerLocation != null) {
                    // Keeps the center and changes zoom so the fixed circle spans progress meters;
                    // with a null center only the label changes.
                    invalidateMap(centerLocation!!, calculateZoom(circleView!!.radius, progress.toDouble(), centerLocation!!))
                }
                val tv = findViewById<TextView>(R.id.tv_radius_value)
                tv?.text = getString(R.string.poi_label_radius_value, progress)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {

        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // On release the bar and label are re-synced from myProgress, since camera changes
            // were skipped during the drag.
            invalidateRadiusSeekBar((seekBar as TrackingSeekBar).myProgress)
        }
    }

    /**
     * Does nothing when no view has focus.
     */
    internal fun hideKeyboard() {
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    companion object {

        const val EXTRA_LOCATION_ITEM_ID = "EXTRA_LOCATION_ITEM_ID"
        const val EXTRA_LOCATION_ITEM_NAME = "EXTRA_LOCATION_ITEM_NAME"
        /**
         * Meters floor used for the maximum zoom and the seek bar minimum.
         */
        private const val MIN_RADIUS = 15.0
        /**
         * Meters framed around the last known device position.
         */
        private const val DEFAULT_RADIUS = 100.0

        /**
         * The default -1 opens the screen for a new place; onCreate treats any other value as the
         * id of an existing one.
         */
        fun getActivityIntent(ctx: Context, locationId: Int = -1): Intent {
            val intent = Intent(ctx, AddLocationActivity::class.java)
            intent.putExtra(EXTRA_LOCATION_ITEM_ID, locationId)
            return intent
        }
    }
}
