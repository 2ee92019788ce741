/*
 * Edits a single PNTimeRange. The range comes from the launching intent, or is a new PNTimeRange
 * when the intent carries none, and it is changed in place by the two time pickers, the repeat
 * switch and the seven weekday toggles. Start and end are kept as seconds since midnight and split
 * into hour and minute for display and for the pickers. Saving sends the range and the index it
 * arrived with back through setResult with RESULT_OK, but only when start is before end.
 */
package com.veldevan.aftermarket.app.poi.ruleDetails

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.widget.SwitchCompat

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.AbsBaseActivity
import com.veldevan.aftermarket.app.poi.db.entities.PNTimeRange

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class RuleTimePickerActivity : AbsBaseActivity() {

  companion object {

    /**
     * Both keys are read when the activity is launched and written again into the result intent.
     */
    const val EXTRA_TIME_RANGE = "EXTRA_TIME_RANGE"
    const val EXTRA_TIME_RANGE_INDEX = "EXTRA_TIME_RANGE_INDEX"

    const val TIME_RANGE_REQUEST_CODE = 30001

    /**
     * Without extras, onCreate starts from a new PNTimeRange and the index falls back to -1.
     */
    fun getActivityIntent(ctx: Context): Intent {
      return Intent(ctx, RuleTimePickerActivity::class.java)
    }

    /**
     * The index is returned unchanged in the result, so the caller knows which entry the edited
     * range belongs to.
     */
    fun getActivityIntent(ctx: Context, timeRange: PNTimeRange, index: Int): Intent {
      val intent = Intent(ctx, RuleTimePickerActivity::class.java)
      intent.putExtra(EXTRA_TIME_RANGE, timeRange)
      intent.putExtra(EXTRA_TIME_RANGE_INDEX, index)
      return intent
    }
  }

  /**
   * This is the working copy that every control writes to. It is non-null once onCreate has run.
   */
  private var timeRange: PNTimeRange? = null
  /**
   * This is -1 when the launching intent gave no index.
   */
  private var timeRangeIndex: Int? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_rule_time_picker)

    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    timeRange = intent.getParcelableExtra(EXTRA_TIME_RANGE)

    if (timeRange == null) {
      timeRange = PNTimeRange()
    }

    timeRangeIndex = intent.getIntExtra(EXTRA_TIME_RANGE_INDEX, -1)

    // One Calendar serves both start and end. Only hour and minute are overwritten, so the date
    // stays today's.
    val calendar = Calendar.getInstance()

    if (timeRange != null) {
      // For example, 50700 s gives 50700 / 3600 = 14 hours and 50700 % 3600 = 300, then 300 / 60 =
      // 5 minutes. Leftover seconds below a minute are dropped.
      calendar[Calendar.HOUR_OF_DAY] = timeRange!!.startTime / 3600
      calendar[Calendar.MINUTE] = timeRange!!.startTime % 3600 / 60
    }

    val startTimeTextView = findViewById<View>(R.id.startTime_textView) as TextView
    startTimeTextView.text = formatToDate(calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE))

    if (timeRange != null) {
      calendar[Calendar.HOUR_OF_DAY] = timeRange!!.endTime / 3600
      calendar[Calendar.MINUTE] = timeRange!!.endTime % 3600 / 60
    }

    val endTimeTextView = findViewById<View>(R.id.endTime_textView) as TextView
    endTimeTextView.text = formatToDate(calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE))

    // Listeners
    findViewById<View>(R.id.startTime_layout).setOnClickListener {
      showStartTimePicker()
    }

    findViewById<View>(R.id.endTime_layout).setOnClickListener {
      showEndTimePicker()
    }

    // The switch is set before the listener is attached, so filling in the initial state does not
    // write back to the range.
    findViewById<SwitchCompat>(R.id.repeat_switch).isChecked = timeRange!!.repeating
    // The switch state goes straight into the range, but it only leaves this screen when Save
    // succeeds.
    findViewById<SwitchCompat>(R.id.repeat_switch).setOnCheckedChangeListener { buttonView, isChecked ->
      timeRange?.repeating = findViewById<SwitchCompat>(R.id.repeat_switch).isChecked
    }

    configureDayButtons()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.menu_save_button, menu)

    return super.onCreateOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      // Finishing here without setResult leaves the default cancelled result, so the caller gets
      // none of the edits.
      android.R.id.home -> {
        finish()

        true
      }
      R.id.action_save -> {
        val startTime = timeRange!!.startTime
        val endTime = timeRange!!.endTime

        // The comparison is strict. Equal times are refused, and so is a range crossing midnight,
        // such as 22:00 to 02:00 (79200 is not less than 7200).
        if (startTime < endTime) {
          val intent = Intent()
          intent.putExtra(EXTRA_TIME_RANGE, timeRange)
          intent.putExtra(EXTRA_TIME_RANGE_INDEX, timeRangeIndex)
          setResult(Activity.RESULT_OK, intent)
          finish()
        } else {
          Toast.makeText(this, R.string.toast_end_after_start_time, Toast.LENGTH_SHORT).show()
        }

        // The item counts as handled even when the toast is shown and the activity stays open.
        true
      }
      else -> false
    }
  }

  /**
   * Puts the hour and minute on today's date and formats them in the default locale's short time
   * style, so the text is 12- or 24-hour depending on the locale.
   */
  private fun formatToDate(hourOfDay: Int, minute: Int): String {
    val calendar = Calendar.getInstance()
    calendar[Calendar.HOUR_OF_DAY] = hourOfDay
    calendar[Calendar.MINUTE] = minute

    val dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())

    return dateFormat.format(calendar.time)
  }

  /**
   * The dialog opens at the current start time and uses 12- or 24-hour mode according to the
   * device setting. Choosing a time updates the range and the label together.
   */
  private fun showStartTimePicker() {
    val calendar = Calendar.getInstance()
    if (timeRange != null) {
      calendar[Calendar.HOUR_OF_DAY] = timeRange!!.startTime / 3600
      calendar[Calendar.MINUTE] = timeRange!!.startTime % 3600 / 60
    }

    val currentActivity = this

    val dialog = TimePickerDialog(
        this,
        TimePickerDialog.OnTimeSetListener { timePicker, hourOfDay, minutes ->
          calendar[Calendar.HOUR_OF_DAY] = hourOfDay
          calendar[Calendar.MINUTE] = minutes

          // Stored back as seconds since midnight, e.g. 14:05 gives 14 * 3600 + 5 * 60 = 50700
          // with the seconds left at zero.
          timeRange?.startTime = (calendar[Calendar.HOUR_OF_DAY] * 3600 + calendar[Calendar.MINUTE] * 60)

          (findViewById<View>(R.id.startTime_textView) as TextView).text = formatToDate(hourOfDay, minutes)
        },
        calendar[Calendar.HOUR_OF_DAY],
        calendar[Calendar.MINUTE],
        android.text.format.DateFormat.is24HourFormat(currentActivity))

    dialog.setTitle(getString(R.string.place_notifications_start_time))
    dialog.show()
  }

  /**
   * Works like showStartTimePicker, but reads and writes endTime and the end label.
   */
  private fun showEndTimePicker() {
    val calendar = Calendar.getInstance()
    if (timeRange != null) {
      calendar[Calendar.HOUR_OF_DAY] = timeRange!!.endTime / 3600
      calendar[Calendar.MINUTE] = timeRange!!.endTime % 3600 / 60
    }

    val currentActivity = this

    val dialog = TimePickerDialog(this,
        TimePickerDialog.OnTimeSetListener { timePicker, hourOfDay, minutes ->
          calendar[Calendar.HOUR_OF_DAY] = hourOfDay
          calendar[Calendar.MINUTE] = minutes

          // This uses the same seconds-since-midnight conversion as the start picker.
          timeRange?.endTime = (calendar[Calendar.HOUR_OF_DAY] * 3600 + calendar[Calendar.MINUTE] * 60)

          (findViewById<View>(R.id.endTime_textView) as TextView).text = formatToDate(hourOfDay, minutes)
        },
        calendar[Calendar.HOUR_OF_DAY],
        calendar[Calendar.MINUTE],
        android.text.format.DateFormat.is24HourFormat(currentActivity))

    dialog.setTitle(getString(R.string.place_notifications_end_time))
    dialog.show()
  }

  /**
   * Labels the seven toggles Monday to Sunday. The "EEEEE" pattern gives the narrow, usually
   * one-letter, weekday name, and one Calendar is shared by all seven calls.
   */
  private fun configureDayButtons() {
    val formatLetterDay = SimpleDateFormat("EEEEE", Locale.getDefault())
    val calendar = Calendar.getInstance()

    val mToggleButton = findViewById<View>(R.id.m_toggleButton) as ToggleButton
    configureToggleButton(mToggleButton, Calendar.MONDAY, calendar, formatLetterDay)

    val tToggleButton = findViewById<View>(R.id.t_toggleButton) as ToggleButton
    configureToggleButton(tToggleButton, Calendar.TUESDAY, calendar, formatLetterDay)

    val wToggleButton = findViewById<View>(R.id.w_toggleButton) as ToggleButton
    configureToggleButton(wToggleButton, Calendar.WEDNESDAY, calendar, formatLetterDay)

    val thToggleButton = findViewById<View>(R.id.th_toggleButton) as ToggleButton
    configureToggleButton(thToggleButton, Calendar.THURSDAY, calendar, formatLetterDay)

    val fToggleButton = findViewById<View>(R.id.f_toggleButton) as ToggleButton
    configureToggleButton(fToggleButton, Calendar.FRIDAY, calendar, formatLetterDay)

    val sToggleButton = findViewById<View>(R.id.s_toggleButton) as ToggleButton
    configureToggleButton(sToggleButton, Calendar.SATURDAY, calendar, formatLetterDay)

    val sunToggleButton = findViewById<View>(R.id.sun_toggleButton) as ToggleButton
    configureToggleButton(sunToggleButton, Calendar.SUNDAY, calendar, formatLetterDay)
  }

  private fun configureToggleButton(toggleButton: ToggleButton, day: Int, calendar: Calendar, formatLetterDay: SimpleDateFormat) {
    // Setting DAY_OF_WEEK moves the date to that weekday, so formatting it yields that day's name.
    calendar.set(Calendar.DAY_OF_WEEK, day)
    toggleButton.textOn = formatLetterDay.format(calendar.time)
    toggleButton.textOff = formatLetterDay.format(calendar.time)
    toggleButton.text = formatLetterDay.format(calendar.time)
    // The tag holds the Calendar day constant, which the click listener parses back to update the
    // range.
    toggleButton.tag = day

    // This only ever checks a button, never unchecks it, because every toggle starts unchecked
    // from the layout.
    if (timeRange?.dayIsSelected(day)!!) {
      toggleButton.isChecked = true
    }

    // Each click adds the day to the range or removes it at once, matching the new checked state.
    toggleButton.setOnClickListener { v ->
      val toggleButton = v as ToggleButton

      if (toggleButton.isChecked) {
        timeRange?.addDay(Integer.parseInt(toggleButton.tag.toString()))
      } else {
        timeRange?.removeDay(Integer.parseInt(toggleButton.tag.toString()))
      }
    }
  }
}
