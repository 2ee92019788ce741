/*
 * Shows an hours-and-minutes picker dialog and reports the chosen values back through a listener.
 * Callers set the listener and the starting duration before the dialog is shown, because
 * onCreateDialog reads both fields when it builds the pickers; OK forwards the two picker values,
 * while Cancel does nothing.
 */
package com.veldevan.aftermarket.app

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.widget.NumberPicker

import com.veldevan.aftermarket.R

class DurationPickerDialog : DialogFragment() {
    private var listener: DurationPickerDialogListener? = null
    private var hours: Int = 0
    private var minutes: Int = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // Get the layout inflater
        val inflater = activity.layoutInflater

        val picker = inflater.inflate(R.layout.number_picker, null)

        // The hour picker spans 0 to 24 and the minute picker 0 to 59, each starting from the
        // stored fields, which default to zero.
        val hourPicker: NumberPicker = picker.findViewById(R.id.h_picker)
        hourPicker.minValue = 0
        hourPicker.maxValue = 24
        hourPicker.value = this.hours


        val minPicker = picker.findViewById<NumberPicker?>(R.id.min_picker)
        minPicker?.minValue = 0
        minPicker?.maxValue = 59
        minPicker?.value = this.minutes
        builder.setView(picker)
            .setTitle(R.string.duration_dialog_title)
            .setPositiveButton(R.string.button_ok) { dialog, id ->
                if (null != listener) {
                    listener?.onOkClicked(hourPicker.value, minPicker?.value!!)
                }
            }
            .setNegativeButton(R.string.cancel) { dialog, id ->
            }

        return builder.create()
    }

    fun setListener(durationPickerDialogListener: DurationPickerDialogListener) {
        this.listener = durationPickerDialogListener
    }

    /**
     * Takes a millisecond value and stores the fields that the next onCreateDialog call uses to
     * preset the pickers.
     */
    fun setDuration(duration: Long) {
        val durationS = duration / 1000
        hours = (durationS / 60).toInt()
        minutes = (durationS % 60).toInt()
    }

    interface DurationPickerDialogListener {
        fun onOkClicked(hours: Int, minutes: Int)
    }
}
