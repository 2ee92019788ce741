/*
 * Shows a live preview from the legacy Camera API on a SurfaceView, and lets the surface lifecycle
 * callbacks start, restart and stop that preview. setCamera hands a camera to the view and
 * releases any earlier one. surfaceCreated applies the display rotation, and surfaceChanged
 * restarts the preview with a chosen size. surfaceDestroyed releases the camera and leaves it
 * null, so a new one must go through setCamera.
 */
package com.veldevan.aftermarket.app.ar

import android.app.Activity
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import timber.log.Timber
import java.io.IOException

@Suppress("DEPRECATION") // Camera API is deprecated in favour of Camera2
class ARCamera(private val activity: Activity) : SurfaceView(activity), SurfaceHolder.Callback {

    private var camera: Camera? = null

    /**
     * Registering here makes this view receive the callbacks for its own surface.
     */
    init {
        holder.addCallback(this)
    }

    /**
     * Combines camera 0's sensor mounting angle with the current display rotation to get the
     * clockwise angle that shows the preview upright.
     */
    private fun getCameraOrientation(): Int {
        val info = Camera.CameraInfo()
        var degrees = 0

        Camera.getCameraInfo(0, info)
        val rotation = activity.windowManager.defaultDisplay.rotation
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }

        // Example for a front camera mounted at 270 with the display at ROTATION_0: (360 - 270) %
        // 360 = 90. For a back camera mounted at 90 with the display at ROTATION_90: (90 - 90 +
        // 360) % 360 = 0.
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (360 - (info.orientation + degrees) % 360) % 360
        } else { // back-facing
            (info.orientation - degrees + 360) % 360
        }
    }

    /**
     * Passing the instance already held does nothing. Otherwise the old camera is stopped and
     * released before the new one is stored, so this view owns whatever camera it holds. Passing
     * null only frees the current camera.
     */
    fun setCamera(camera: Camera?) {
        if (this.camera == camera) {
            return
        }

        stopPreviewAndFreeCamera()

        this.camera = camera

        camera?.let {
            requestLayout()

            val params = it.parameters
            // Auto focus is applied only when the camera lists it as supported.
            if (params.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                it.parameters = params
            }

            // An IOException is only logged, and startPreview is still called after it.
            try {
                it.setPreviewDisplay(holder)
            } catch (e: IOException) {
                Timber.e(e, "IOException caused by setCamera()")
            }

            it.startPreview()
        }
    }

    private fun stopPreviewAndFreeCamera() {
        camera?.run {
            camera?.stopPreview()
            camera?.release()
            camera = null
        }
    }

    /**
     * The angle goes to the on-screen preview and to the parameters' rotation for captured
     * pictures.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.let {
            val orientation = getCameraOrientation()
            it.setDisplayOrientation(orientation)
            val params = it.parameters
            params?.setRotation(orientation)
            it.parameters = params
            try {
                it.setPreviewDisplay(holder)
                it.startPreview()
            } catch (e: IOException) {
                Timber.e(e, "IOException caused by setPreviewDisplay()")
            }
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.run {
            camera?.setPreviewCallback(null)
            camera?.stopPreview()
            camera?.release()
            camera = null
        }
    }

    /**
     * The preview is stopped before its size changes and then restarted. The size is always the
     * first supported entry, whatever the surface's width and height.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (holder.surface == null) {
            return
        }

        camera?.stopPreview()

        // Use the first supported preview size
        val params = camera?.parameters
        val s = params?.supportedPreviewSizes?.get(0)
        s?.let {
            params?.setPreviewSize(it.width, it.height)
            camera?.parameters = params
        }

        try {
            camera?.setPreviewDisplay(holder)
            camera?.startPreview()
        } catch (e: IOException) {
            Timber.d(e, "Error starting camera preview: ")
        }
    }
}
