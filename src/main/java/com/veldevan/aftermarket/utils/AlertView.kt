/*
 * Shows an alert as its own activity, configured entirely through intent extras. The companion
 * builders write the title, details, button labels, an image choice, an optional badge and a
 * two-button flag under the private keys, then either start the activity or return the Intent.
 * onCreate reads the same keys to choose between the single OK button and the cancel/yes pair,
 * fill in the texts and pick the image, then fades the content in. Each exit path, whether a
 * button or the back press, goes through closeAnimated, which fades out before finishing.
 */
package com.veldevan.aftermarket.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MyApplication

import java.io.Serializable

class AlertView : AppCompatActivity() {
    companion object {
        private const val TITLE_KEY = "TITLE_KEY"
        private const val DETAILS_KEY = "DETAILS_KEY"
        private const val BUTTON_TITLE_KEY = "BUTTON_TITLE_KEY"
        private const val ACCEPT_BUTTON_TITLE_KEY = "ACCEPT_BUTTON_TITLE_KEY"
        private const val IMAGE_KEY = "IMAGE_KEY"
        private const val BADGE_KEY = "BADGE_KEY"

        private const val TWO_BUTTONS_KEY = "TWO_BUTTONS_KEY"

        /**
         * Marker stored under IMAGE_KEY meaning "keep the layout's own image visible". onCreate
         * treats 0 as no image and any other value as a drawable resource ID, so a real resource
         * ID equal to 100 would be read as this marker.
         */
        private const val USE_DEFAULT_IMAGE = 100

        /**
         * Public request code that callers can pass when launching the two-button intent; nothing
         * in this class reads it.
         */
        const val ACCEPT_REQUEST = 1212

        fun show(
            context: Context,
            title: String?,
            details: String?,
            buttonTitle: String,
            image: Int?
        ) {
            val intent = Intent(context, AlertView::class.java)
            intent.putExtra(TITLE_KEY, title ?: "")
            intent.putExtra(DETAILS_KEY, details ?: "")
            intent.putExtra(BUTTON_TITLE_KEY, buttonTitle)
            // A null image is stored as a null extra, which getIntExtra reads back as the default
            // 0, so the image view is hidden.
            intent.putExtra(IMAGE_KEY, image as Serializable?)
            // NEW_TASK lets this be started from a non-Activity context such as the application
            // context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }

        fun show(
            context: Context,
            title: String?,
            details: String?,
            buttonTitle: String
        ) {
            val intent = Intent(context, AlertView::class.java)
            intent.putExtra(TITLE_KEY, title ?: "")
            intent.putExtra(DETAILS_KEY, details ?: "")
            intent.putExtra(BUTTON_TITLE_KEY, buttonTitle)
            intent.putExtra(IMAGE_KEY, USE_DEFAULT_IMAGE)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }

        /**
         * Builds the two-button intent but does not start it; the caller must launch it, and the
         * yes and cancel buttons report RESULT_OK or RESULT_CANCELED.
         */
        fun showWithTwoButtons(
            context: Context,
            title: String?,
            details: String?,
            cancelButtonTitle: String,
            acceptButtonTitle: String
        ): Intent {
            val intent = Intent(context, AlertView::class.java)
            intent.putExtra(TITLE_KEY, title ?: "")
            intent.putExtra(DETAILS_KEY, details ?: "")
            intent.putExtra(BUTTON_TITLE_KEY, cancelButtonTitle)
            intent.putExtra(ACCEPT_BUTTON_TITLE_KEY, acceptButtonTitle)
            intent.putExtra(IMAGE_KEY, USE_DEFAULT_IMAGE)
            intent.putExtra(TWO_BUTTONS_KEY, true)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

            return intent
        }

        fun showBadge(
            context: Context,
            title: String?,
            details: String?,
            buttonTitle: String,
            badge: String?
        ) {
            val intent = Intent(context, AlertView::class.java)
            intent.putExtra(TITLE_KEY, title ?: "")
            intent.putExtra(DETAILS_KEY, details ?: "")
            intent.putExtra(BUTTON_TITLE_KEY, buttonTitle)
            // Only this builder sets a badge; a null badge leaves the extra null, so onCreate
            // skips the badge view.
            intent.putExtra(BADGE_KEY, badge)
            intent.putExtra(IMAGE_KEY, USE_DEFAULT_IMAGE)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }

        fun showForResult(
            context: Activity,
            requestCode: Int,
            title: String?,
            details: String?,
            buttonTitle: String
        ) {
            val intent = Intent(context, AlertView::class.java)
            intent.putExtra(TITLE_KEY, title ?: "")
            intent.putExtra(DETAILS_KEY, details ?: "")
            intent.putExtra(BUTTON_TITLE_KEY, buttonTitle)
            intent.putExtra(IMAGE_KEY, USE_DEFAULT_IMAGE)
            // Launched through the calling Activity, so no NEW_TASK flag is needed. Because OK
            // never calls setResult, the caller receives RESULT_CANCELED when the alert closes.
            context.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_alert_view)

        val okButton = findViewById<Button>(R.id.ok_button)
        // OK closes without setting a result, so the activity's result stays at the default
        // RESULT_CANCELED.
        okButton.setOnClickListener {
            closeAnimated()
        }

        findViewById<Button>(R.id.cancel_button).run {
            setOnClickListener {
                setResult(Activity.RESULT_CANCELED)
                closeAnimated()
            }
        }

        findViewById<Button>(R.id.yes_button).run {
            setOnClickListener {
                setResult(Activity.RESULT_OK)
                closeAnimated()
            }
        }

        // Two-button mode hides OK and shows the cancel/yes row; the yes label comes from
        // ACCEPT_BUTTON_TITLE_KEY, which only showWithTwoButtons sets.
        if (intent.getBooleanExtra(TWO_BUTTONS_KEY, false)) {
            findViewById<LinearLayout>(R.id.dual_button_layout).run {
                visibility = View.VISIBLE
            }

            findViewById<Button>(R.id.ok_button).run {
                visibility = View.GONE
            }

            findViewById<Button>(R.id.yes_button).run {
                text = intent.getStringExtra(ACCEPT_BUTTON_TITLE_KEY)
            }
        } else {
            findViewById<LinearLayout>(R.id.dual_button_layout).run {
                visibility = View.GONE
            }
            findViewById<Button>(R.id.ok_button).run {
                visibility = View.VISIBLE
            }
        }

        findViewById<TextView>(R.id.title_textView).run {
            text = intent.getStringExtra(TITLE_KEY)
        }

        findViewById<TextView>(R.id.details_textView).run {
            text = intent.getStringExtra(DETAILS_KEY)
        }
        // OK and cancel both take BUTTON_TITLE_KEY, since only one of them is visible in either
        // mode.
        findViewById<Button>(R.id.ok_button).run {
            text = intent.getStringExtra(BUTTON_TITLE_KEY)
        }

        findViewById<Button>(R.id.cancel_button).run {
            text = intent.getStringExtra(BUTTON_TITLE_KEY)
        }

        // Example: show(ctx, t, d, b) stores 100 and keeps the layout image, a null image reads as
        // 0 and hides the view, and a drawable resource ID loads that drawable.
        when (intent.getIntExtra(IMAGE_KEY, 0)) {
            0 -> {
                findViewById<ImageView>(R.id.imageView).run {
                    visibility = View.GONE
                }
            }
            USE_DEFAULT_IMAGE -> {
                findViewById<ImageView>(R.id.imageView).run {
                    visibility = View.VISIBLE
                }
            }
            else -> {
                findViewById<ImageView>(R.id.imageView).run {
                    setImageDrawable(ContextCompat.getDrawable(MyApplication.getInstance().applicationContext, intent.getIntExtra(IMAGE_KEY, 0)))
                }
            }
        }

        // Glide loads the badge string as its source into badge_icon, showing the default alert
        // drawable while loading and if loading fails.
        intent.getStringExtra(BADGE_KEY)?.let {
            findViewById<ImageView>(R.id.badge_icon).run {
                visibility = View.VISIBLE
                val options = RequestOptions()
                    .placeholder(R.drawable.ic_alert_view_default)
                    .error(R.drawable.ic_alert_view_default)
                Glide.with(this@AlertView)
                    .load(it)
                    .apply(options)
                    .into(findViewById<ImageView>(R.id.badge_icon))
            }
        }

        // Fades in over 300 ms; fillAfter keeps the content opaque once the animation ends.
        AlphaAnimation(0f, 1f).run {
            duration = 300
            fillAfter = true
            findViewById<RelativeLayout>(R.id.content_view).startAnimation(this)
        }
    }

    /**
     * Back press also fades out and finishes without setting a result, so it reports
     * RESULT_CANCELED.
     */
    override fun onBackPressed() {
        closeAnimated()
    }

    /**
     * finish waits for onAnimationEnd so the fade completes first. fillAfter keeps the content
     * transparent until then, and overridePendingTransition(0, 0) removes the window's exit
     * animation so only the fade is seen.
     */
    private fun closeAnimated() {
        val animation = AlphaAnimation(1f, 0f).apply {
            duration = 300
            fillAfter = true
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    finish()
                    overridePendingTransition(0, 0)
                }

                override fun onAnimationStart(animation: Animation?) {
                }
            })
        }

        findViewById<RelativeLayout>(R.id.content_view).startAnimation(animation)
    }
}
