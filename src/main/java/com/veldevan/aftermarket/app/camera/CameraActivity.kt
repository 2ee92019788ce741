/*
 * Runs a capture screen on the legacy android.hardware.Camera API and returns the captured picture
 * to its caller as the name of a private app file. Callers start it through the companion open
 * functions, which pack the title, header, target config and crop flag into intent extras.
 * onCreate reads those extras and sizes the TargetView overlay, and onStart checks hardware and
 * permissions before initCamera adds a CameraPreview. A capture press runs handlePicture, which
 * stores the JPEG bytes, applies rotate and optionally cropToTarget. The camera and preview fields
 * are filled in initCamera and cleared in onStop, so every capture path depends on that order.
 */
package com.veldevan.aftermarket.app.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.hardware.Camera
import android.media.ExifInterface
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.MenuItem
import android.view.Surface
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity
import com.veldevan.aftermarket.utils.HardwareChecker
import java.io.FileNotFoundException

class CameraActivity : CustomTransitionActionBarActivity() {

    /**
     * Draws four black L-shaped corner marks, one in each corner of its own bounds, to frame the
     * area the user should aim at.
     */
    class TargetView : View {
        /**
         * Gson serializes this through an intent extra; aspectRatio becomes the view's
         * ConstraintLayout dimensionRatio, and the lengths are in pixels.
         */
        class Config(val aspectRatio: Float?, val lineWidth: Int, val horizontalLineLength: Int, val verticalLineLength: Int)

        var config: Config

        /**
         * Only the XML-inflation constructor exists, so the view must come from a layout; the
         * defaults come from dimens, with no aspect ratio.
         */
        constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
            val lineWidth = resources.getDimensionPixelSize(R.dimen.camera_target_line_width)
            val lineLength = resources.getDimensionPixelSize(R.dimen.camera_target_line_length)

            config = Config(null, lineWidth, lineLength, lineLength)
        }

        override fun onDraw(canvas: Canvas?) {
            super.onDraw(canvas)

            canvas?.apply {
                // Strokes are centred on their line, so each edge line is inset by half the width
                // to stay inside the view: with lineWidth 4 the top line sits at y=2 and covers
                // 0..4.
                val lineWidthHalf = config.lineWidth.toFloat() / 2
                val horizontalLineLength = config.horizontalLineLength.toFloat()
                val verticalLineLength = config.verticalLineLength.toFloat()

                val paint = Paint().apply {
                    this.color = Color.BLACK
                    strokeWidth = lineWidthHalf * 2
                }

                // Top-left corner: a horizontal arm and a vertical arm, each reaching half the
                // width plus its length in from the edge.
                drawLine(0.toFloat(), lineWidthHalf, lineWidthHalf + horizontalLineLength, lineWidthHalf, paint)
                drawLine(lineWidthHalf, 0.toFloat(), lineWidthHalf, lineWidthHalf + verticalLineLength, paint)

                // Top-right corner, mirrored by measuring from the right edge inward.
                drawLine(this.width.toFloat(), lineWidthHalf, this.width - lineWidthHalf - horizontalLineLength, lineWidthHalf, paint)
                drawLine(this.width - lineWidthHalf, 0.toFloat(), this.width - lineWidthHalf, + lineWidthHalf + verticalLineLength, paint)

                // Bottom-right corner, measured from both the right and bottom edges.
                drawLine(this.width.toFloat(), this.height - lineWidthHalf, this.width - lineWidthHalf - horizontalLineLength, this.height - lineWidthHalf, paint)
                drawLine(this.width - lineWidthHalf, this.height.toFloat(), this.width - lineWidthHalf, this.height - lineWidthHalf - verticalLineLength, paint)

                // Bottom-left corner.
                drawLine(0.toFloat(), this.height - lineWidthHalf, lineWidthHalf + horizontalLineLength, this.height - lineWidthHalf, paint)
                drawLine(lineWidthHalf, this.height.toFloat(), lineWidthHalf, this.height - lineWidthHalf - verticalLineLength, paint)
            }
        }
    }


    /**
     * Set by initCamera and cleared in onStop; cropToTarget leaves the bitmap uncropped while this
     * is null.
     */
    private var preview: CameraPreview? = null
    /**
     * While this is null, the capture button does nothing.
     */
    var camera: Camera? = null

    val TAG = CameraActivity::class.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val title = intent.getStringExtra(KEY_TITLE)

        title?.let { setTitle(title) }

        intent.getStringExtra(KEY_HEADER)?.let {
            findViewById<TextView>(R.id.headerView).text = it
        }

        // open always puts this extra; Gson writes a null config as "null", which parses back to
        // null and skips the block.
        intent.getStringExtra(KEY_TARGET_CONFIG)?.let {
            Gson().fromJson(it, TargetView.Config::class.java)?.let { config ->

                with(findViewById<View>(R.id.targetView) as TargetView) {
                    with (layoutParams as ConstraintLayout.LayoutParams) {
                        // Example: aspectRatio 1.5 becomes "1.5", which ConstraintLayout reads as
                        // width:height.
                        config.aspectRatio?.let { dimensionRatio = it.toString() }

                        // Reassigning the view's layoutParams makes it lay out again with the new
                        // ratio.
                        layoutParams = this
                    }

                    this.config = config
                }
            }
        }

        findViewById<Button>(R.id.captureButton).setOnClickListener {
            // The third callback receives the JPEG data; on FileNotFoundException the error is
            // only logged and the activity stays open.
            camera?.takePicture(null, null, Camera.PictureCallback { data, _ ->
                try {
                    setResult(Activity.RESULT_OK, Intent().putExtra(CameraActivity.KEY_FILE_NAME, handlePicture(data)))
                    finish()
                } catch (e: FileNotFoundException) {
                    Log.d(TAG, "File not found: " + e.message)
                }
            })
        }
    }


    override fun onStart() {
        super.onStart()

        // onStart runs on every return to the foreground, so the camera released in onStop is
        // reopened here; without camera hardware the screen closes.
        if (HardwareChecker.checkCameraHardware(this)) {
            checkPermissions()
        } else {
            onBackPressed()
        }
    }

    override fun onStop() {
        super.onStop()
        // Removing the preview and releasing the camera frees the camera while the screen is
        // hidden.
        preview?.let { findViewById<RelativeLayout>(R.id.previewLayout).removeView(it) }
        preview = null
        camera?.release()
        camera = null
    }

    /**
     * Returns a file name in the app's private files directory, not a full path. Both file names
     * are fixed, so each capture overwrites the previous one.
     */
    @Throws(FileNotFoundException::class)
    fun handlePicture(data: ByteArray): String {
        val originalFileName = "captured_original"
        var outputPath = originalFileName
        val outputStream = openFileOutput(originalFileName, Context.MODE_PRIVATE)
        outputStream.write(data)
        outputStream.close()

        val path = getFileStreamPath(originalFileName).path

        val inFile = path
        val exif = ExifInterface(inFile)
        val original: Bitmap = BitmapFactory.decodeFile(inFile)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        // EXIF orientation and current display rotation are combined into a single turn.
        var capturedBitmap = rotate(original, orientation, windowManager.defaultDisplay.rotation)

        if (intent.getBooleanExtra(KEY_CROP_TO_TARGET, false)) {
            capturedBitmap = cropToTarget(capturedBitmap)
        }

        // Only write a processed copy if rotating or cropping changed the picture
        if (!capturedBitmap.sameAs(original)) {
            val out = openFileOutput("captured_processed", Context.MODE_PRIVATE)
            // PNG is lossless, so the quality argument of 100 has no effect.
            capturedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.close()

            outputPath = "captured_processed"
        }

        return outputPath
    }

    /**
     * Turns the bitmap by EXIF degrees minus display degrees. Examples: EXIF ROTATE_90 on
     * ROTATION_90 gives 0 and returns the same bitmap; EXIF NORMAL on ROTATION_270 gives -270, the
     * same as a quarter turn clockwise. Flip and transpose EXIF values count as 0.
     */
    private fun rotate(bitmap: Bitmap, orientation: Int, screenRotation: Int): Bitmap {
        val height = bitmap.height
        val width = bitmap.width

        var screenDegrees = 0

        when(screenRotation)
        {
            Surface.ROTATION_0 -> screenDegrees = 0
            Surface.ROTATION_90 -> screenDegrees = 90
            Surface.ROTATION_180 -> screenDegrees = 180
            Surface.ROTATION_270 -> screenDegrees = 270
        }

        var rotateDegrees = 0

        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                rotateDegrees = 90
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                rotateDegrees = 180
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                rotateDegrees = 270
            }
        }

        // Net rotation: EXIF orientation minus the current display rotation
        rotateDegrees -= screenDegrees

        if (rotateDegrees != 0)
        {
            val matrix = Matrix()
            matrix.setRotate(rotateDegrees.toFloat())
            // For 90 or 270 degrees the result has width and height swapped; filtering smooths the
            // resampling.
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
        }

        return bitmap
    }

    /**
     * Maps the on-screen target rectangle into bitmap pixels using preview.pictureScale, keeping
     * the crop horizontally centred on the bitmap. Example: root height 2000, target top 600 and
     * bottom 1000 give a centre offset of -200; at scale 1.5 that is -300, so on a 3000-pixel-high
     * bitmap y is 1200. A 400-pixel-high target then spans 600 pixels, starting at 900.
     */
    private fun cropToTarget(bitmap: Bitmap): Bitmap {
        var croppedBitmap = bitmap

        preview?.let { preview ->
            val center = Point(
                croppedBitmap.width / 2,
                (((findViewById<View>(R.id.targetView).bottom + findViewById<View>(R.id.targetView).top) / 2 - findViewById<ConstraintLayout>(R.id.rootLayout).height / 2) * preview.pictureScale + croppedBitmap.height / 2).toInt()
            )

            // View pixels are multiplied by the same scale to give the crop size in bitmap pixels.
            val targetWidth = (findViewById<View>(R.id.targetView).width * preview.pictureScale).toInt()
            val targetHeight = (findViewById<View>(R.id.targetView).height * preview.pictureScale).toInt()

            Bitmap.createBitmap(croppedBitmap, center.x - targetWidth / 2, center.y - targetHeight / 2, targetWidth, targetHeight)?.let { croppedBitmap = it }
        }

        return croppedBitmap
    }



    /**
     * Back and Up both close through the same animated exit.
     */
    override fun onBackPressed() {
        closeActivityWithAnimation()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                closeActivityWithAnimation()
                true
            }
            else -> false
        }
    }

    private fun checkPermissions() {
        // Opens the camera only when both permissions are already granted; otherwise the answer
        // arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            initCamera()
        }
        else
        {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), REQUEST_PERMISSIONS)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSIONS) {
            // Looks permissions up by name rather than position, so their order in the result does
            // not matter.
            val writePermissionIndex = permissions.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val cameraPermissionIndex = permissions.indexOf(Manifest.permission.CAMERA)

            if (writePermissionIndex >= 0 && grantResults[writePermissionIndex] == PackageManager.PERMISSION_GRANTED && cameraPermissionIndex >= 0 &&
                grantResults[cameraPermissionIndex] == PackageManager.PERMISSION_GRANTED) {
                // On denial nothing happens, and the screen stays without a preview.
                initCamera()
            }
        }
    }

    private fun initCamera() {
        try {
            // Camera.open() with no argument opens the first back-facing camera. If it throws, for
            // example because the camera is busy, camera stays null.
            camera = Camera.open()
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        // The preview is stored so onStop can remove it and cropToTarget can read its scale.
        camera?.let { findViewById<RelativeLayout>(R.id.previewLayout).addView(CameraPreview(this, it).apply { preview = this }) }
    }

    companion object {
        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_HEADER = "KEY_HEADER"
        private const val KEY_TARGET_CONFIG = "KEY_TARGET_CONFIG"
        private const val KEY_CROP_TO_TARGET = "KEY_CROP_TO_TARGET"
        const val KEY_FILE_NAME = "KEY_FILE_NAME"

        /**
         * Starts the screen for a result; on success the result carries KEY_FILE_NAME. A null
         * cropToTarget is read back as false.
         */
        fun open(activity: FragmentActivity, requestCode: Int, title: String, header: String? = null, targetConfig: TargetView.Config? = null, cropToTarget: Boolean? = null)
        {
            activity.startActivityForResult(Intent(activity, CameraActivity::class.java).putExtra(KEY_TITLE, title).putExtra(KEY_HEADER, header).putExtra(KEY_TARGET_CONFIG, Gson().toJson(targetConfig)).putExtra(KEY_CROP_TO_TARGET, cropToTarget), requestCode)
        }

        fun open(fragment: Fragment, requestCode: Int, title: String, header: String? = null, targetConfig: TargetView.Config? = null, cropToTarget: Boolean? = null)
        {
            fragment.startActivityForResult(Intent(fragment.context, CameraActivity::class.java).putExtra(KEY_TITLE, title).putExtra(KEY_HEADER, header).putExtra(KEY_TARGET_CONFIG, Gson().toJson(targetConfig)).putExtra(KEY_CROP_TO_TARGET, cropToTarget), requestCode)
        }

        /**
         * Request code that ties the permission request to its result callback.
         */
        private var REQUEST_PERMISSIONS = 1
    }
}
