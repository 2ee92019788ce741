/*
 * Shows a photographed receipt, runs text recognition on it, and steps the user through a list of
 * named fields one at a time, each filled by typing or by tapping recognized text. onCreate reads
 * the field names and image file name from the intent, rotates the decoded image by its EXIF
 * orientation relative to the display rotation, and schedules scan half a second later. scan
 * upscales the bitmap off the main thread, detects text blocks, stores them in texts and swaps in
 * an OCRBitmapDrawable that tints each line's box. The tap listener maps tap fractions into the
 * upscaled coordinate space through textPositionFactor. Back and next save the edited value under
 * the indicator's current index before moving, and finishing returns the filled map as the
 * activity result.
 */
package com.veldevan.aftermarket.app.fuel

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.Surface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.github.chrisbanes.photoview.PhotoView
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.text.TextBlock
import com.google.android.gms.vision.text.TextRecognizer
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity
import com.veldevan.aftermarket.app.view.WizardStepIndicator
import com.veldevan.aftermarket.utils.PrefUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ScannedReceiptActivity : CustomTransitionActionBarActivity() {

    companion object {
        const val KEY_FILE_NAME = "KEY_FILE_NAME"
        const val KEY_FIELDS = "KEY_FIELDS"
        const val DLG_TIP = "DLG_TIP"
    }

    private val TAG = ScannedReceiptActivity::class.simpleName
    private var bitmap: Bitmap? = null
    /**
     * Blocks from the last scan, in upscaled-bitmap coordinates; empty until scan completes, so
     * taps before then match nothing.
     */
    var texts = SparseArray<TextBlock>()
    /**
     * Step order is the map's insertion order: the buttons and setCurrentField look up keys by
     * position with elementAt, which relies on the LinkedHashMap that toMutableMap produces.
     */
    var fields = mutableMapOf<String, String>()
    /**
     * Cancelled in onDestroy, so a scan still running cannot touch views after the activity is
     * gone.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every field starts empty; duplicate names in the array collapse into one key, so the
        // step count is the number of distinct names.
        fields =
            (intent.getSerializableExtra(KEY_FIELDS) as Array<String>).associateWith { "" }
                .toMutableMap()

        setContentView(R.layout.activity_scanned_receipt)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<WizardStepIndicator>(R.id.indicator).setCount(fields.size)


        val fileName = intent.getStringExtra(KEY_FILE_NAME)

        // EXIF data and pixels are read from the same file in the app's private files directory.
        val exif = ExifInterface(getFileStreamPath(fileName).path)
        val bmp = BitmapFactory.decodeFile(getFileStreamPath(fileName).path)
        this.bitmap = rotate(bmp, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))

        findViewById<PhotoView>(R.id.iv_photo).visibility = View.VISIBLE
        findViewById<PhotoView>(R.id.iv_photo).setImageBitmap(bitmap)
        Handler().postDelayed({
            scan(bitmap!!)
        }, 500)


        // Tapping a recognized text element copies its value into the input field
        findViewById<PhotoView>(R.id.iv_photo).setOnPhotoTapListener { view, x, y ->

            if (texts.size() > 0) {
                for (i in 0 until texts.size()) {
                    (texts.valueAt(i) as TextBlock).components.forEach {
                        val textPositionFactor = (view.drawable as OCRBitmapDrawable).textPositionFactor
                        val boundingBox = it.boundingBox

                        // PhotoView reports x and y as fractions of the drawable, so multiplying
                        // by bitmap size and the scan scale lands in detection space. For example,
                        // a tap at x=0.5 on a 1000-pixel-wide image scanned at scale 3 tests point
                        // 1500.
                        if (boundingBox.contains(
                                (x * bitmap!!.width * textPositionFactor).toInt(),
                                (y * bitmap!!.height * textPositionFactor).toInt()
                            )
                        ) {
                            // When boxes overlap, the last matching line wins; line breaks become
                            // spaces so the value fits a single-line entry.
                            findViewById<EditText>(R.id.etext_value).setText(it.value.replace("\n", " ").replace("\r", " "))
                        }
                    }
                }
            }
        }


        findViewById<Button>(R.id.btn_back).setOnClickListener {
            var current = findViewById<WizardStepIndicator>(R.id.indicator).getCurrent()
            // The edited text is stored before moving so it reappears when the user returns to
            // this step.
            fields[fields.keys.elementAt(current)] = findViewById<EditText>(R.id.etext_value).text.toString()
            if (current > 0) {
                setCurrentField(--current)
            }
        }

        findViewById<Button>(R.id.btn_next).setOnClickListener {
            var current = findViewById<WizardStepIndicator>(R.id.indicator).getCurrent()
            fields[fields.keys.elementAt(current)] = findViewById<EditText>(R.id.etext_value).text.toString()

            if (current < fields.size - 1) {
                setCurrentField(++current)

            } else {
                Intent().also {
                    it.putExtra(KEY_FILE_NAME, fileName)
                    // The cast succeeds because the LinkedHashMap from toMutableMap is a HashMap
                    // subclass; it travels as a Serializable extra.
                    it.putExtra(KEY_FIELDS, fields as HashMap<String, String>)
                    setResult(Activity.RESULT_OK, it)
                    finish()
                }
            }
        }

        setCurrentField(0)
    }

    override fun onBackPressed() {
        closeActivityWithAnimation()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            closeActivityWithAnimation()
            return true
        }
        return false
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The net rotation is the EXIF angle minus the display angle. EXIF ROTATE_90 on a display at
     * ROTATION_90 gives 0 degrees; at ROTATION_0 it gives 90.
     */
    fun rotate(bitmap: Bitmap, orientation: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height

        val degreesByDisplayRotation: Int
        when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> {
                degreesByDisplayRotation = 90
            }

            Surface.ROTATION_180 -> {
                degreesByDisplayRotation = 180
            }

            Surface.ROTATION_270 -> {
                degreesByDisplayRotation = 270
            }

            else -> {
                degreesByDisplayRotation = 0
            }
        }


        val degreesFromExif: Int
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                degreesFromExif = 90
            }

            ExifInterface.ORIENTATION_ROTATE_180 -> {
                degreesFromExif = 180
            }

            ExifInterface.ORIENTATION_ROTATE_270 -> {
                degreesFromExif = 270
            }

            else -> {
                degreesFromExif = 0
            }
        }

        val matrix = Matrix()
        // Negative angles such as 0 - 270 = -270 are valid for Matrix and equal a 90-degree turn.
        matrix.setRotate((degreesFromExif - degreesByDisplayRotation).toFloat())

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true)
    }

    private fun scan(bitmap: Bitmap) {
        // Smaller images are upscaled more before text recognition
        var scale = when (bitmap.width * bitmap.height) {
            in 0..256 * 1024 -> {
                5
            }
            in 256 * 1024..1024 * 1024 -> {
                3
            }
            in 1024 * 1024..1024 * 1024 * 4 -> {
                2
            }
            else -> {
                1
            }
        }

        // The progress overlay stays visible until detection finishes on the main thread below.
        findViewById<RelativeLayout>(R.id.layout_progress).visibility = View.VISIBLE

        scope.launch(Dispatchers.Main) {

            val recognizer = TextRecognizer.Builder(this@ScannedReceiptActivity).build()
            // async on Dispatchers.Default keeps upscaling and detection off the main thread. The
            // code after await runs back on Main.
            val textBlocks = async(Dispatchers.Default) {
                // Scaling uses filter false, which gives nearest-neighbour enlargement without
                // smoothing.
                val frame =
                    Frame.Builder().setBitmap(
                        Bitmap.createScaledBitmap(
                            bitmap,
                            bitmap.width * scale,
                            bitmap.height * scale,
                            false
                        )
                    ).build()
                try {
                    return@async recognizer.detect(frame)
                } finally {
                    // Released in finally so the recognizer is freed even when detect throws.
                    recognizer.release()
                }
            }

            // The same SparseArray is shared by the tap listener and the drawable, so both use
            // identical boxes.
            texts = textBlocks.await()
            findViewById<RelativeLayout>(R.id.layout_progress).visibility = View.GONE

            if (texts != null) {
                findViewById<PhotoView>(R.id.iv_photo).setImageDrawable(
                    OCRBitmapDrawable(
                        resources,
                        bitmap,
                        texts,
                        scale.toFloat()
                    )
                )
            }

            // Shown at most once, since the preference is cleared right after. The isStateSaved
            // check avoids committing a fragment after state is saved, which FragmentManager
            // rejects.
            if (PrefUtil.getShowReceiptOcrTip() && !supportFragmentManager.isStateSaved) {
                TipDialog.newInstance(fields.keys.first()).show(supportFragmentManager, DLG_TIP)
                PrefUtil.setShowReceiptOcrTip(false)
            }

        }
    }

    /**
     * Draws the bitmap, then a translucent box per recognized line. textPositionFactor is the scan
     * scale, so dividing maps boxes back to bitmap pixels: a left edge of 300 at scale 3 becomes
     * 100.
     */
    class OCRBitmapDrawable(res: Resources, bitmap: Bitmap, var texts: SparseArray<TextBlock>, var textPositionFactor:Float) :
        BitmapDrawable(res, bitmap) {

        override fun draw(canvas: Canvas) {
            super.draw(canvas)

            if (texts.size() > 0) {
                val paint = Paint()
                // An alpha of 80 out of 255 keeps the receipt readable under the green.
                paint.color = Color.argb(80, 0, 255, 0)

                for (i in 0 until texts.size()) {
                    (texts.valueAt(i) as TextBlock).components.forEach {
                        val boundingBox = it.boundingBox
                        val rect = Rect()
                        rect.top = (boundingBox.top / textPositionFactor).toInt()
                        rect.bottom = (boundingBox.bottom / textPositionFactor).toInt()
                        rect.left = (boundingBox.left / textPositionFactor).toInt()
                        rect.right = (boundingBox.right / textPositionFactor).toInt()
                        canvas.drawRect(rect, paint)
                    }
                }
            }
        }
    }

    /**
     * index must lie in 0 until fields.size, or elementAt throws; onCreate's call with 0 therefore
     * needs at least one field name.
     */
    private fun setCurrentField(index: Int) {
        val fieldName = fields.keys.elementAt(index)
        findViewById<TextView>(R.id.tv_name).text = fieldName
        findViewById<EditText>(R.id.etext_value).setText(fields[fieldName])

        // INVISIBLE rather than GONE keeps the layout from shifting on the first step.
        findViewById<Button>(R.id.btn_back).visibility = if (index == 0) View.INVISIBLE else View.VISIBLE
        // On the last step the next button becomes finish, matching the click handler's branch
        // that returns the result.
        if (index == fields.size - 1) {
            findViewById<Button>(R.id.btn_next).setText(R.string.scan_receipt_btn_finish)
        } else {
            findViewById<Button>(R.id.btn_next).setText(R.string.scan_receipt_btn_next)
        }

        findViewById<WizardStepIndicator>(R.id.indicator).setCurrent(index)
    }

    class TipDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val bundle = arguments
            // The message is HTML-formatted text with the field name passed through arguments
            // inserted into it.
            return AlertDialog.Builder(activity).let {
                val customView = LayoutInflater.from(context).inflate(R.layout.dialog_ocr_tip, null)
                customView.findViewById<TextView>(R.id.tv_msg).text =
                    Html.fromHtml(getString(R.string.scan_receipt_dlg_tip_msg, bundle?.getString(KEY_FIELD_NAME)))
                customView.findViewById<TextView>(R.id.tv_got_it).setOnClickListener {
                    dismiss()
                }
                it.setView(customView)
                it.create()
            }.also {
                // The window gets a custom background and no dimming, so the receipt behind stays
                // fully visible.
                it.window!!.setBackgroundDrawableResource(R.drawable.dialog_ocr_tip_bg)
                it.window!!.setDimAmount(0.0f)
            }
        }

        companion object {
            private var KEY_FIELD_NAME = "KEY_FIELD_NAME"

            /**
             * msg is stored under KEY_FIELD_NAME and read back in onCreateDialog, so it survives
             * the fragment being recreated.
             */
            fun newInstance(msg: String): TipDialog {
                return TipDialog().also {
                    it.arguments = Bundle().also {
                        it.putString(KEY_FIELD_NAME, msg)
                    }
                }
            }
        }
    }
}
