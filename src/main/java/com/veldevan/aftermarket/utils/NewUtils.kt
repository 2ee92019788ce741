/*
 * Builds display text for opening hours, travel durations and server errors, and derives locale
 * settings for RTL layout, number formatting and digits. Several helpers read string resources
 * through MyApplication.getInstance().
 */
package com.veldevan.aftermarket.utils

import android.text.TextUtils
import android.util.LayoutDirection
import android.widget.Toast
import androidx.core.text.TextUtilsCompat
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.poi.db.entities.PNTimeRange
import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.ServiceResponse
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object NewUtils {

    /**
     * Writes one line per time range: the range's days as short weekday names joined by ", ", then
     * a space, then the start and end times joined by "-". Each day is set as
     * Calendar.DAY_OF_WEEK, so days [2, 3] print as the locale's short names for Monday and
     * Tuesday. A null list gives "".
     */
    fun getTimeRangesText(timeRanges: List<PNTimeRange>?): String {
        val daySimpleFormat = SimpleDateFormat("EEE", Locale.getDefault())
        val dealSetterCalendar = Calendar.getInstance()
        val days = StringBuilder()
        timeRanges?.forEach {
            // A newline is added only after something has been written, so the text has no leading
            // line break.
            if (days.isNotEmpty()) {
                days.append("\n")
            }
            it.days.forEachIndexed { index, d ->
                if (index > 0) {
                    days.append(", ")
                }

                dealSetterCalendar[Calendar.DAY_OF_WEEK] = d
                days.append(daySimpleFormat.format(dealSetterCalendar.time))
            }
            if (days.isNotEmpty()) days.append(" ")
            days.append(it.formatStartTime() + "-" + it.formatEndTime())
        }
        return days.toString()
    }

    fun getReachAnotherPoiText(secondaryLocationName: String?, timeToReachSecondaryLocation: Long?): String {
        // A null name becomes a single space, so the result then starts with two spaces before the
        // duration text.
        return "${secondaryLocationName ?: " "} ${formatDurationText(timeToReachSecondaryLocation)}"
    }

    /**
     * Null or zero returns "". Integer division drops the leftover seconds: 5,400,000 ms becomes
     * 5,400 s, then 90 min, then 1 h 30 min, giving "( 1 h 30 min )" with localized units. 30,000
     * ms gives "( 0 min )".
     */
    fun formatDurationText(durationMillis: Long?): String {
        if (durationMillis == null || durationMillis == 0L) return ""
        val durationSec = durationMillis / 1000
        val durationMin = durationSec / 60.toLong()
        val hours = (durationMin / 60.toLong()).toInt()
        val minutes = (durationMin % 60.toLong()).toInt()
        val hText = MyApplication.getInstance().applicationContext.getString(R.string.time_h)
        val minText = MyApplication.getInstance().applicationContext.getString(R.string.time_min)
        return if (hours == 0) {
            "( $minutes $minText )"
        } else {
            "( $hours $hText $minutes $minText )"
        }
    }
}

/**
 * Shows error message for service call, will try to get error message from localization if errorMessage is missing.
 *
 * @param response          Service response with error
 * @param useErrorMessage   True if handler should check errorMessage parameter for error to show
 */
@JvmOverloads
fun showServerError(response: ServiceResponse<*>, useErrorMessage: Boolean = false) {
    val app = MyApplication.getInstance()

    var errorMessage: String? = null
    // The fallback order is the response's own message when requested, then the localized text
    // mapped from errorCode, then the generic error string.
    if (useErrorMessage) {
        errorMessage = response.errorMessage
    }

    if (TextUtils.isEmpty(errorMessage) && response.errorCode != null) {
        errorMessage = app.getString(ServiceError.getErrorMessage(response.errorCode!!))
    }

    if (TextUtils.isEmpty(errorMessage)) {
        errorMessage = app.getString(R.string.error)
    }

    // The toast uses the application context, so it does not need an activity.
    Toast.makeText(app, errorMessage, Toast.LENGTH_SHORT).show()
}

/**
 * Returns true if any of the three font-path resources is non-blank.
 */
fun appUsesCustomFonts(): Boolean {
    val app = MyApplication.getInstance()
    return app.getString(R.string.font_path_regular).isNotBlank() ||
            app.getString(R.string.font_path_bold).isNotBlank() ||
            app.getString(R.string.font_path_italic).isNotBlank()
}

/**
 * @return true if the app is running in an RTL context.
 */
fun isRtl(): Boolean {
    return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == LayoutDirection.RTL
}

fun getNumberLocale(): Locale {
    // A non-empty number_locale resource is used as a language code; otherwise the device's
    // default locale applies.
    val numberLocaleString = MyApplication.getInstance().getString(R.string.number_locale)

    return if (!numberLocaleString.isNullOrEmpty()) {
        Locale(numberLocaleString)
    } else {
        Locale.getDefault()
    }
}

/**
 * Replaces each ASCII digit with the way String.format renders it under the default format locale.
 * Digits become the locale's native digits where it has them and stay unchanged otherwise.
 */
fun String.localizeDigits(): String {
    var newString = this
    newString = newString.replace("0", String.format("%d", 0))
    newString = newString.replace("1", String.format("%d", 1))
    newString = newString.replace("2", String.format("%d", 2))
    newString = newString.replace("3", String.format("%d", 3))
    newString = newString.replace("4", String.format("%d", 4))
    newString = newString.replace("5", String.format("%d", 5))
    newString = newString.replace("6", String.format("%d", 6))
    newString = newString.replace("7", String.format("%d", 7))
    newString = newString.replace("8", String.format("%d", 8))
    newString = newString.replace("9", String.format("%d", 9))
    return newString
}
