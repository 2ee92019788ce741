/*
 * Shows a live camera preview with a translucent OpenGL compass drawn on top, pointing toward one
 * chosen location item, and speaks the direction and distance to it at intervals. Fused location
 * fixes pass through updateCurrentLocation into updateUI. updateUI writes the bearing and distance
 * fields, and both the compass renderer and the voice runnable read them. Lifecycle order matters:
 * onCreate wires the views and the orientation provider; onStart checks permissions, which start
 * the location client and the camera; onResume starts sensors, rendering and voice; onPause stops
 * them; onStop releases the camera and disconnects location.
 */
package com.veldevan.aftermarket.app.ar

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.Camera
import android.hardware.SensorManager
import android.location.Location
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.AbsBaseActivity
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.ar.compass.CompassRenderer
import com.veldevan.aftermarket.app.ar.representation.GyroscopeAndRotationSensorProvider
import com.veldevan.aftermarket.app.ar.representation.SensorProvider
import com.veldevan.aftermarket.app.location.LocationItem
import com.veldevan.lizy.LizyManager
import com.veldevan.lizy.VoiceManagerPlaybackListener
import com.veldevan.lizy.VoiceMessageGroup
import com.veldevan.lizy.VoiceMessagesManager

import java.util.concurrent.TimeUnit

import timber.log.Timber

class ARActivity : AbsBaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    companion object {
        private const val EXTRA_SELECTED_LOCATION_ITEM_ID = "EXTRA_LOCATION_ITEM_ID"
        private const val EXTRA_LOCATION_ITEMS = "EXTRA_LOCATION_ITEMS"

        /**
         * Request code passed to requestPermissions in checkPermissions;
         * onRequestPermissionsResult acts only on results carrying this code.
         */
        private const val PERMISSION_REQUEST_INITIAL = 3

        /**
         * 20 seconds, which is 20000 ms, between the end of one spoken message and the next.
         */
        internal val VOICE_MESSAGES_UPDATE_INTERVAL = TimeUnit.SECONDS.toMillis(20)

        /**
         * Radius in which user is considered 'close' to the target.
         * If user is within the radius then arrow disappear and user is informed.
         */
        internal const val YOU_ARE_CLOSE_DISTANCE_METERS = 20

        /**
         * Builds the launch intent. The id selects the initial target, and the whole list fills
         * the selection popup.
         */
        fun getActivityIntent(ctx: Context, locationsItemId: String, locationItemsList:ArrayList<LocationItem>): Intent {
            val intent = Intent(ctx, ARActivity::class.java)
            intent.putExtra(EXTRA_SELECTED_LOCATION_ITEM_ID, locationsItemId)
            intent.putParcelableArrayListExtra(EXTRA_LOCATION_ITEMS, locationItemsList)
            return intent
        }

        /**
         * Splits at whole kilometres for the on-screen text, for example 2345.6 gives km 2 and
         * 345.6 rounded to 346, so "2 km 346 m"; 640.4 gives "640 m".
         */
        private fun getFormattedDistanceText(distanceMeters: Float): String {
            val km = (distanceMeters / 1000f).toInt()
            return if (km > 0) {
                "$km km ${Math.round(distanceMeters % 1000)} m"
            } else {
                "${Math.round(distanceMeters)} m"
            }
        }

        /**
         * For speech the remainder is cut to its hundreds digit, not rounded: 2345.6 gives "2.3
         * km" and 2999 gives "2.9 km". Below 1000 m it uses rounded metres, as the display text
         * does.
         */
        internal fun getFormattedDistanceTextForVoice(distanceMeters: Float): String {
            val km = (distanceMeters / 1000f).toInt()
            return if (km > 0) {
                "$km." + (distanceMeters % 1000).toInt() / 100 + " " + "km"
            } else {
                "${Math.round(distanceMeters)} m"
            }
        }
    }

    /**
     * Created on first use, in initCameraPreview or releaseCamera, and then reused across
     * onStart/onStop cycles.
     */
    private val arCamera: ARCamera by lazy { ARCamera(this) }

    // Widgets
    private var cameraContainer: ViewGroup? = null
    /**
     * Carries the CompassRenderer. It is configured as a translucent layer above the camera
     * preview.
     */
    private var glSurfaceView: GLSurfaceView? = null
    private var distanceInfoTextView:TextView? = null
    private var locationInfoTextView:TextView? = null
    private var infoButton: View? = null
    private var volumeButton: VolumeButton? = null
    private var upButton: View? = null

    // Orientation & compass
    private lateinit var compassRenderer: CompassRenderer
    /**
     * Assigned in onCreate before the renderer is built. The voice runnable reads its Euler angles
     * to turn the absolute bearing into one relative to the device.
     */
    internal lateinit var orientationProvider: SensorProvider

    // LocationItems (CarItems)
    private lateinit var locationItemsList:ArrayList<LocationItem>
    private var itemSelectionButton:TextView? = null
    private var camera: Camera? = null
    /**
     * Order is longitude at index 0 and latitude at index 1, as read in updateUI. It is replaced
     * when the user picks another item in the popup.
     */
    private var selectedItemPosition: DoubleArray? = null

    // Location API
    private var googleApiLocationClient: GoogleApiClient? = null
    /**
     * Asks for high-accuracy fixes every second, and only after at least 1 m of movement.
     */
    private val locationRequest = LocationRequest().setInterval(TimeUnit.SECONDS.toMillis(1))
            .setFastestInterval(TimeUnit.SECONDS.toMillis(1))
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setSmallestDisplacement(1f)

    /**
     * Degrees from Location.bearingTo, range -180 to 180. It stays 0 until the first fix, and
     * startVoiceMessages reads 0 as "no fix yet".
     */
    private var currentLocationBearingToTarget = 0f
    /**
     * Metres to the target from the latest fix. Both the voice runnable and the close/far branch
     * in updateUI compare it against YOU_ARE_CLOSE_DISTANCE_METERS.
     */
    private var currentLocationDistanceToTarget = 0f
    /**
     * Kept so a new popup selection can recompute the bearing and distance at once, without
     * waiting for the next fix.
     */
    private var lastKnownLocation: Location? = null

    // Voice messages
    private val voiceMessagesHandler = Handler()
    /**
     * Prevents a second copy of the runnable from being posted while one chain is already running.
     * stopVoiceMessages clears it.
     */
    private var voiceMessagesStarted = false
    private val voiceMessagesRunnable = object : Runnable {
        override fun run() {

            // If user is not close
            if (currentLocationDistanceToTarget > YOU_ARE_CLOSE_DISTANCE_METERS) {
                val eulerAngles = FloatArray(3)
                orientationProvider.getEulerAngles(eulerAngles)
                // The first Euler angle (radians) is negated, converted to degrees and added to
                // the target bearing. For example, -90° from the sensor plus a bearing of 45 gives
                // -45.
                val bearingToTarget = Math.toDegrees((-eulerAngles[0]).toDouble()).toFloat() + currentLocationBearingToTarget
                // Wraps the angle into 0..359 for inputs above -360: -45 becomes 315 and 400
                // becomes 40. toInt truncates, so 315.8 is spoken as 315.
                val angleValueForVoice = ((bearingToTarget + 360f) % 360).toInt()
                // The next run is posted only from playbackCompleted, so a message that never
                // completes ends the chain until startVoiceMessages posts it again.
                LizyManager.getInstance(this@ARActivity).speakNavigationMessage(angleValueForVoice, getFormattedDistanceTextForVoice(currentLocationDistanceToTarget),object :VoiceManagerPlaybackListener{
                    override fun playbackUpdate(currentPosition: Int, duration: Int) {}
                    override fun playbackCompleted() { repeat() }
                })
            } else {
                // Nothing is spoken while the user is close, but the runnable keeps checking every
                // 20 s so it resumes talking if the distance grows.
                repeat()
            }
        }
        // While the user is not close, the next message is posted only from playbackCompleted, so
        // the 20 s gap counts from the end of the previous message. Nothing is rescheduled once
        // activityActive is false.
        fun repeat() { if (activityActive) voiceMessagesHandler.postDelayed(this, VOICE_MESSAGES_UPDATE_INTERVAL) }
    }
    /**
     * True only between onResume and onPause. repeat() checks it, so no message is rescheduled
     * while paused.
     */
    internal var activityActive = false

    /**
     * Views are bound first, because setupVolumeButton and the intent handling write into them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ar)


        //
        // -- Views
        // ---------------------------------------
        this.cameraContainer = findViewById(R.id.camera_container) as ViewGroup?
        this.glSurfaceView = findViewById(R.id.compass_overlay) as GLSurfaceView?
        this.itemSelectionButton = findViewById(R.id.ar_item_selection_button) as TextView?
        this.distanceInfoTextView = findViewById(R.id.distance_info_text) as TextView?
        this.locationInfoTextView = findViewById(R.id.location_info_text) as TextView?
        this.infoButton = findViewById(R.id.info_button) as View?
        this.infoButton?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                setupInfoText()
            }
        })
        this.volumeButton = findViewById(R.id.volume_button) as VolumeButton?
        this.upButton = findViewById(R.id.up_button)
        this.upButton?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        //
        // ----------------------- -------------------
        //

        setupVolumeButton()

        val intent = intent
        if (intent != null) {
            val selectedLocationId = intent.getStringExtra(EXTRA_SELECTED_LOCATION_ITEM_ID)
            locationItemsList = intent.getParcelableArrayListExtra(EXTRA_LOCATION_ITEMS)?: ArrayList()
            // An unknown id falls back to the first item. An empty list makes locationItemsList[0]
            // throw.
            val selectedLocationItem = locationItemsList.firstOrNull { it.id == selectedLocationId } ?: locationItemsList[0]
            itemSelectionButton?.text = selectedLocationItem.itemName
            locationInfoTextView?.text = selectedLocationItem.address
            selectedItemPosition = selectedLocationItem.position
        }

        itemSelectionButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Anchors the popup on the window's content root, so showAtLocation places it
                // relative to the whole screen.
                onShowPopup(findViewById(android.R.id.content))
            }
        })

        val manager = getSystemService(SENSOR_SERVICE) as SensorManager
        // Must exist before CompassRenderer, which takes it in its constructor.
        orientationProvider = GyroscopeAndRotationSensorProvider(manager)

        compassRenderer = CompassRenderer(this, orientationProvider)

        // Requests 8 bits per colour channel plus alpha, a 16-bit depth buffer and no stencil.
        // Together with the translucent format and z-order on top, the preview stays visible
        // behind the compass. GLSurfaceView requires the config chooser before setRenderer.
        glSurfaceView?.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        glSurfaceView?.getHolder()?.setFormat(PixelFormat.TRANSLUCENT)
        glSurfaceView?.setZOrderOnTop(true)
        glSurfaceView?.setRenderer(compassRenderer)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, because onStop drops the camera and the location client and both
        // must be set up again.
        checkPermissions()
    }

    override fun onResume() {
        super.onResume()
        activityActive = true
        orientationProvider.start()
        glSurfaceView?.onResume()
        // Starts speaking only if a fix already set nonzero bearing and distance. Otherwise the
        // first location update starts it.
        startVoiceMessages()
    }

    override fun onPause() {
        super.onPause()
        // Release sensor
        activityActive = false
        orientationProvider.stop()

        // Release OpenGL surface view
        glSurfaceView?.onPause()

        // Removes the pending runnable and resets the flag, so the next onResume or location fix
        // can start a fresh chain.
        stopVoiceMessages()
    }

    override fun onStop() {
        super.onStop()

        // If apps go to background release also camera resources
        releaseCamera()

        // Release Google service connection
        disconnectGoogleLocationApiClient()
    }

    /**
     * Results arrive as parallel arrays. Each granted permission starts its own subsystem, and a
     * denied one is simply left off, with no message.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_INITIAL -> {
                permissions.forEachIndexed { index, permission ->
                    val grantResult = grantResults[index]
                    // Only permissions other than camera and location are handed to the
                    // superclass, once for each such entry.
                    when (permission) {
                        Manifest.permission.CAMERA -> {
                            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                                initCameraPreview()
                            }
                        }
                        Manifest.permission.ACCESS_FINE_LOCATION -> {
                            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                                initLocationService()
                            }
                        }
                        else ->
                            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
                    }
                }
            }
        }
    }

    /**
     * Location is checked first. Each permission already granted starts its subsystem at once, and
     * all missing ones go to one combined request.
     */
    private fun checkPermissions() {
        val remainingPermissionsToRequest = mutableListOf<String>()

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            remainingPermissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            initLocationService()
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            remainingPermissionsToRequest.add(Manifest.permission.CAMERA)
        } else {
            initCameraPreview()
        }

        if (remainingPermissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, remainingPermissionsToRequest.toTypedArray(), PERMISSION_REQUEST_INITIAL)
        }
    }

    // -- Location Services
    // -------------------------------------------------------------------------
    // region Location services implementation
    // -------------------------------------------------------------------------

    override fun onConnected(dataBundle: Bundle?) {
        // Initialize location updates & fetching
        Timber.d("LocationClient Connected")
        // Location updates can only be requested on a connected client, so they start here rather
        // than in initLocationService.
        startLocationUpdates()
    }

    /**
     * Only logs. The client is not reconnected from here, so updates resume only after
     * startLocationUpdates or a later onStart connects it.
     */
    override fun onConnectionSuspended(i: Int) {
        Timber.w("Connection to Location Service suspended")
    }

    /**
     * Only logs, with no attempt at resolution. The screen then keeps its last values.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Timber.w("Connection to Location Service failed")
    }

    /**
     * Every fused update takes the same path as the initial last-known location.
     */
    override fun onLocationChanged(location: Location) {
        updateCurrentLocation(location)
    }

    // -- Location Services Connector
    // -------------------------------------------------------------------------

    @SuppressLint("MissingPermission")
    private fun initLocationService() {
        // Build Google Api client for location
        buildGoogleLocationApiClient()

        // Connect Google location api client
        connectGoogleLocationApiClient()
    }

    /**
     * Keeps an already connected client across onStart calls. A client that is merely connecting
     * or idle is replaced with a new one.
     */
    @Synchronized
    private fun buildGoogleLocationApiClient() {
        Timber.d("Building GoogleApiClient")
        if (googleApiLocationClient?.isConnected ?: false) {
            return
        }
        googleApiLocationClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
    }

    /**
     * Connects only when idle. Success is reported through onConnected and failure through
     * onConnectionFailed.
     */
    private fun connectGoogleLocationApiClient() {
        googleApiLocationClient?.let {
            if (!it.isConnected && !it.isConnecting) {
                it.connect()
            }
        }
    }

    /**
     * An idle client is left alone. Otherwise updates are removed before disconnecting, because
     * removal needs a connected client.
     */
    private fun disconnectGoogleLocationApiClient() {
        googleApiLocationClient?.let {
            if (!it.isConnected && !it.isConnecting) {
                return
            }
            stopLocationUpdates()
            googleApiLocationClient?.disconnect()
        }
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {

        // Checked again here because this can run from onConnected after the permission has been
        // revoked.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        val client = googleApiLocationClient
        if (client != null && client.isConnected) {
            Timber.i("Location Updates started")
            // Get last known location immediately
            val lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiLocationClient)
            if (lastLocation != null) {
                updateCurrentLocation(lastLocation)
            }

            // Start async location fetching updates
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiLocationClient, locationRequest, this)
        } else {
            Timber.w("Failed to start Location updates")
            // Reconnects an idle client. The resulting onConnected calls back into this method.
            if (client != null && !client.isConnecting) {
                client.connect()
            }
        }
    }

    private fun stopLocationUpdates() {
        // Called only from disconnectGoogleLocationApiClient, inside its null check. A client that
        // is still connecting skips the removal.
        if (googleApiLocationClient!!.isConnected) {
            Timber.i("Location Updates stopped")
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiLocationClient, this)
        }
    }
    // endregion
    // -------------------------------------------------------------------------
    //

    // -- Camera Management
    // -------------------------------------------------------------------------
    @SuppressLint("MissingPermission")
    private fun initCameraPreview() {

        // Clears any earlier camera and view first, so granting the permission again or restarting
        // does not add the preview twice.
        releaseCamera()

        // Keeps the display on while the preview view is attached.
        arCamera.setKeepScreenOn(true)

        cameraContainer?.removeAllViews()
        // The view is added before a camera is handed to it in initCamera.
        cameraContainer?.addView(arCamera)

        initCamera()
    }

    private fun initCamera() {
        val numberOfCameras = Camera.getNumberOfCameras()
        if (numberOfCameras > 0) {
            // Camera.open() with no argument opens the first back-facing camera and returns null
            // if there is none. That null is passed on to ARCamera as is.
            camera = Camera.open()
            arCamera.setCamera(camera)
        }
    }

    /**
     * Runs from onStop and before each preview init. It detaches the camera from the preview view
     * and empties the container.
     */
    private fun releaseCamera() {
        arCamera.setCamera(null)
        cameraContainer?.removeAllViews()
        if (camera != null) {
            camera = null
        }
    }
    // endregion
    // -------------------------------------------------------------------------
    //

    private fun updateCurrentLocation(location: Location) {
        // Stores the fix for later popup changes, then refreshes the UI. Because
        // startVoiceMessages is called on every fix, the first valid fix starts speech.
        lastKnownLocation = location
        updateUI(location)
        startVoiceMessages()
    }

    private fun updateUI(location: Location) {

        // A null selection falls back to latitude and longitude 0.0.
        val targetLocation = Location("ARActivity")
        targetLocation.latitude = selectedItemPosition?.get(1)?:0.0
        targetLocation.longitude = selectedItemPosition?.get(0)?:0.0

        // Degrees east of true north, from -180 to 180. The compass receives it shifted by 360, so
        // it falls in 180..540.
        currentLocationBearingToTarget = location.bearingTo(targetLocation)

        // Update compass
        compassRenderer.objectAngle = currentLocationBearingToTarget + 360

        // Update target distance info (Close/Far)
        currentLocationDistanceToTarget = location.distanceTo(targetLocation)
        // Exactly 20 m counts as close: the arrow is hidden and the "you are close" text shown.
        if (currentLocationDistanceToTarget > YOU_ARE_CLOSE_DISTANCE_METERS) {
            distanceInfoTextView?.text = getFormattedDistanceText(currentLocationDistanceToTarget)
            compassRenderer.directionArrowEnabled = true
        } else {
            distanceInfoTextView?.text = getString(R.string.you_are_close)
            compassRenderer.directionArrowEnabled = false
        }
    }

    private fun setupInfoText() {
        // Flips the distance text, and sets the address text to the opposite visibility of the
        // distance text's old state.
        val visible = distanceInfoTextView?.visibility == View.VISIBLE
        distanceInfoTextView?.visibility = if(visible) View.GONE else View.VISIBLE
        locationInfoTextView?.visibility = if(visible) View.VISIBLE else View.GONE
    }

    private fun onShowPopup(v: View) {
        val inflater = this@ARActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflate the ar_popup.xml
        val layout = inflater.inflate(R.layout.ar_popup, null, false)
        // If the layout has no list, the popup still opens with its computed size but shows no
        // items.
        val commentsListView = layout.findViewById(R.id.commentsListView) as ListView?

        val size = Point()
        windowManager.defaultDisplay.getSize(size)

        val marginTop = resources.getDimensionPixelSize(R.dimen.popup_margin_top)
        val listItemHeight = resources.getDimensionPixelSize(R.dimen.popup_list_item_height)
        val listItemMarginTop = resources.getDimensionPixelSize(R.dimen.popup_list_margin_top)
        val listItemMarginBottom = resources.getDimensionPixelSize(R.dimen.popup_list_margin_bottom)

        // Half the screen width.
        val width = size.x / 2
        // At most four rows of height, plus margins. For example, 3 items at 48 px with margins 8
        // and 4 give 144 + 8 + 16 = 168 px.
        val height = listItemHeight * Math.min(4, locationItemsList.size) + listItemMarginTop + listItemMarginBottom * 4
        // Focusable, so the popup takes touch and back-key input while shown.
        val popWindow = PopupWindow(layout, width, height, true)

        // Implements on popUp listener
        val popUpClickListener = object : PopupItemClickListener {
            override fun onItemClicked(locationItem: LocationItem) {
                // Changes the target for all later fixes and for the voice messages, which read
                // the fields that updateUI rewrites.
                selectedItemPosition = locationItem.position
                itemSelectionButton?.text = locationItem.itemName
                locationInfoTextView?.text = locationItem.address
                // Update UI with new selection
                lastKnownLocation?.let {
                    // With no fix yet, only the labels change, and distance and bearing wait for
                    // the first location.
                    updateUI(lastKnownLocation!!)
                }
                popWindow.dismiss()
            }
        }

        if (commentsListView != null) {
            val adapter = PopupItemsListAdapter(popUpClickListener)
            adapter.setData(locationItemsList)
            commentsListView.adapter = adapter
        }

        popWindow.setBackgroundDrawable(resources.getDrawable(R.drawable.ar_popup_bg))
        // With the background set, touches outside the popup dismiss it.
        popWindow.isOutsideTouchable = true
        popWindow.animationStyle = R.style.PopupAnimation

        // The button icon points up while the popup is open and returns to the down arrow on any
        // dismissal, whether by selection or by an outside touch.
        popWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                itemSelectionButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_drop_down_white_36dp, 0, 0, 0)
            }
        })

        popWindow.showAtLocation(v, Gravity.TOP, 0, marginTop)
        itemSelectionButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_drop_up_white_36dp, 0, 0, 0)
    }

    interface PopupItemClickListener {
        fun onItemClicked(locationItem: LocationItem)
    }

    private fun setupVolumeButton() {
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        // When this preference is false the button is DISABLED, whatever the voice group setting
        // says. It defaults to true.
        val speechToTextEnabled = sp.getBoolean("SpeechToTextEnabled", true)
        val voiceCommandEnabled = VoiceMessagesManager.isVoiceMessagesGroupEnabled(this, VoiceMessageGroup.FIND_MY_CAR)

        volumeButton?.state = when {
            speechToTextEnabled.not() -> VolumeButton.State.DISABLED
            else -> when {
                voiceCommandEnabled -> VolumeButton.State.VOLUME_ON
                else -> VolumeButton.State.VOLUME_OFF
            }
        }

        // ON restarts the message chain and saves the group preference as true. OFF cancels the
        // chain, stops current playback and saves false. DISABLED only shows a toast.
        volumeButton?.clickListener = object : VolumeButton.OnVoiceButtonClickListener {
            override fun onClicked(newState: VolumeButton.State) {
                when (newState) {
                    VolumeButton.State.VOLUME_ON -> {
                        startVoiceMessages()
                        MyApplication.getInstance().setBooleanPreference(VoiceMessageGroup.FIND_MY_CAR.preferenceKey, true)
                    }
                    VolumeButton.State.VOLUME_OFF -> {
                        stopVoiceMessages()
                        LizyManager.getInstance(this@ARActivity).stopPlayback()
                        MyApplication.getInstance().setBooleanPreference(VoiceMessageGroup.FIND_MY_CAR.preferenceKey, false)
                    }
                    VolumeButton.State.DISABLED -> {
                        Toast.makeText(this@ARActivity, getString(R.string.voice_control_disabled), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun startVoiceMessages() {
        // Both values are exactly 0 before the first fix. The same test also holds back the start
        // while the bearing is exactly 0.
        if (voiceMessagesStarted.not() && currentLocationDistanceToTarget != 0f && currentLocationBearingToTarget != 0f) {
            voiceMessagesStarted = true
            // A zero delay runs the first message on the next pass of the handler's looper, the
            // thread that created the activity.
            voiceMessagesHandler.postDelayed(voiceMessagesRunnable, 0)
        }
    }

    private fun stopVoiceMessages() {
        // Cancels only the queued post, not speech already playing. Its completion callback
        // re-posts only while activityActive is true.
        voiceMessagesHandler.removeCallbacks(voiceMessagesRunnable)
        voiceMessagesStarted = false
    }
}
