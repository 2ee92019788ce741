/*
 * Shows a DatePickerDialog in one of two modes chosen from the year, month and day arguments, and
 * forwards the picked date with the dialog's tag to the parent fragment as Listener. With no
 * arguments or any negative value it opens on the app's stored selected date and allows only the
 * last six months up to now; otherwise it opens on the given date and allows only dates from now
 * on. Months follow the zero-based Calendar convention that DatePickerDialog uses.
 */
package com.veldevan.aftermarket.app.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.veldevan.aftermarket.app.MyApplication;

import java.util.Calendar;

import org.joda.time.DateTime;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private static final String KEY_YEAR = "KEY_YEAR";
    private static final String KEY_MONTH = "KEY_MONTH";
    private static final String KEY_DAY_OF_MONTH = "KEY_DAY_OF_MONTH";

    public interface Listener {
        void onDateSet(String tag, int year, int month, int dayOfMonth);
    }

    private Listener mListener;

    /**
     * Passing a negative value in any field requests the range-limited default dialog.
     */
    public static DatePickerFragment newInstance(int year, int month, int day) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_YEAR, year);
        args.putInt(KEY_MONTH, month);
        args.putInt(KEY_DAY_OF_MONTH, day);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int year;
        int month;
        int dayOfMonth;

        Bundle args = getArguments();
        // Bundle.getInt returns 0 for an absent key, so only null arguments or explicit negatives
        // pick the default dialog. Example: newInstance(-1, -1, -1) goes to getDateDialog.
        if (args != null) {
            year = args.getInt(KEY_YEAR);
            month = args.getInt(KEY_MONTH);
            dayOfMonth = args.getInt(KEY_DAY_OF_MONTH);
        } else {
            year = -1;
            month = -1;
            dayOfMonth = -1;
        }

        if (year < 0 || month < 0 || dayOfMonth < 0) {
            return getDateDialog();
        } else {
            return getPredefinedDateDialog(year, month, dayOfMonth);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The listener comes from the parent fragment; any exception during the cast is shown
            // in a toast and leaves mListener null.
            mListener = (Listener)getParentFragment();
        } catch (Exception e) {
            Toast.makeText(activity.getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private DatePickerDialog getDateDialog() {
        DateTime selectedDate = MyApplication.getInstance().getSelectedDate();
        // A stored date earlier than the start of today minus six months is cleared from the app
        // and replaced by now, so the picker opens on today instead.
        if (selectedDate.isBefore(DateTime.now().withTimeAtStartOfDay().minusMonths(6))) {
            MyApplication.getInstance().setSelectedDate(null);
            selectedDate = DateTime.now();
        }
        // Calendar.MONTH is zero-based, which matches what DatePickerDialog expects.
        Calendar cal = selectedDate.toCalendar(null);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);

        // The selectable range runs from six months before now up to now.
        dialog.getDatePicker().setMaxDate(DateTime.now().getMillis());
        dialog.getDatePicker().setMinDate(DateTime.now().minusMonths(6).getMillis());

        return dialog;
    }

    private DatePickerDialog getPredefinedDateDialog(int year, int month, int day) {
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);

        // Only a minimum is set, one second before now, so earlier days are blocked and there is
        // no upper bound.
        dialog.getDatePicker().setMinDate(DateTime.now().getMillis() - 1000);

        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The month arrives zero-based from the picker and is forwarded unchanged.
        if (mListener != null) {
            mListener.onDateSet(DatePickerFragment.this.getTag(), year, month, dayOfMonth);
        }
    }
}
