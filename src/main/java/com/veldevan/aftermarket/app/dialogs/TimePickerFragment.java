/*
 * Wraps the platform TimePickerDialog. The starting hour and minute come from the arguments, and a
 * negative value means the current time. The chosen time is forwarded, with this fragment's tag,
 * to the parent fragment's Listener.
 */
package com.veldevan.aftermarket.app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment
                                implements
                                TimePickerDialog.OnTimeSetListener {

    private static final String KEY_HOUR = "KEY_HOUR";
    private static final String KEY_MINUTE = "KEY_MINUTE";

    public interface Listener {

        public void onTimeSet(String tag, int hourOfDay, int minute);
    }

    private Listener mListener;

    public static TimePickerFragment newInstance(int hourOfDay, int minute) {
        TimePickerFragment dlg = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_HOUR, hourOfDay);
        args.putInt(KEY_MINUTE, minute);
        dlg.setArguments(args);

        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();

        Bundle args = getArguments();

        // -1 is read when no value was stored, and a negative value passed in also selects now:
        // newInstance(-1, 30) opened at 14:05 starts at 14:30.
        int hour = args.getInt(KEY_HOUR, -1);
        if (hour < 0) {
            hour = c.get(Calendar.HOUR_OF_DAY);
        }

        int minute = args.getInt(KEY_MINUTE, -1);
        if (minute < 0) {
            minute = c.get(Calendar.MINUTE);
        }

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // With no parent fragment mListener stays null and the chosen time is not reported; a
            // failed cast only shows a toast.
            mListener = (Listener) getParentFragment();
        } catch (Exception e) {
            Toast.makeText(activity.getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (mListener != null) {
            mListener.onTimeSet(getTag(), hourOfDay, minute);
        }
    }
}
