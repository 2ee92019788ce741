package com.veldevan.aftermarket.utils

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.poi.db.entities.PNTimeRange

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object NewUtils {

    /**
     * One line per time range with abbreviated weekday names in the default locale. A range with
     * days [2, 4] gives "Mon, Wed " followed by its start and end times, and a null list gives "".
     */
    fun getTimeRangesText(timeRanges: List<PNTimeRange>?): String {
        val daySimpleFormat = SimpleDateFormat("EEE", Locale.getDefault())
        val dealSetterCalendar = Calendar.getInstance()
        val days = StringBuilder()
        timeRanges?.forEach {
            if (days.isNotEmpty()) {
                days.append("\n")
            }
            it.days.forEachIndexed { index, d ->
                if (index > 0) {
                    days.append(", ")
                }

                // The values are Calendar.DAY_OF_WEEK constants (1 = Sunday). Only the weekday is
                // formatted, so the week the calendar lands in does not matter.
                dealSetterCalendar[Calendar.DAY_OF_WEEK] = d
                days.append(daySimpleFormat.format(dealSetterCalendar.time))
            }
            if (days.isNotEmpty()) days.append(" ")
            days.append(it.formatStartTime() + "-" + it.formatEndTime())
        }
        return days.toString()
    }

    fun getReachAnotherPoiText(secondaryLocationName: String?, timeToReachSecondaryLocation: Long?): String {
        // A null name becomes a single space, so the result still starts with spaces.
        return "${secondaryLocationName ?: " "} ${formatDurationText(timeToReachSecondaryLocation)}"
    }

    /**
     * Null or 0 gives "". Seconds are truncated: 5,400,000 ms becomes 90 min, which gives "( 1 h
     * 30 min )" using the time_h and time_min strings. Anything under a minute gives "( 0 min )".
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
