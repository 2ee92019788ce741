package com.veldevan.aftermarket.app.camera

import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import timber.log.Timber

/**
 * The camera's live picture (portrait). pictureScale is the ratio of the taken picture to this
 * view, so a rectangle on screen times pictureScale is the same rectangle in the picture.
 */
class CameraPreview(context: Context, private val camera: Camera) : SurfaceView(context), SurfaceHolder.Callback {

    var pictureScale: Float = 1f
        private set

    init {
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            camera.setDisplayOrientation(90)
            camera.setPreviewDisplay(holder)
            camera.startPreview()
        } catch (e: Exception) {
            Timber.e("Camera preview failed: $e")
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        val pictureSize = camera.parameters.pictureSize
        // In portrait the picture's short side runs along the view's width.
        if (width > 0) {
            pictureScale = Math.min(pictureSize.width, pictureSize.height).toFloat() / width
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera.stopPreview()
    }
}
