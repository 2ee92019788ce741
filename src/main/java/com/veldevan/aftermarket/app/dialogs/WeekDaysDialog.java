/*
 * Multi-choice picker for week days. It takes a map from day code to selected flag; codes come
 * from R.array.week_day_codes, whose positions line up with the R.array.week_days labels, so list
 * position i stands for code i. Each toggle is written straight into the map read from the
 * arguments, and OK hands that map with the fragment tag to the parent fragment's Listener. Cancel
 * calls nothing.
 */
package com.veldevan.aftermarket.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.veldevan.aftermarket.R;

import java.util.HashMap;

public class WeekDaysDialog extends DialogFragment {

    private static final String KEY_DAYS = "KEY_DAYS";

    private HashMap<Integer, Boolean> mDays;
    private int[] mWeekDayCodes;

    private Listener mListener;

    public interface Listener {
        public void onWeekDaysOkClicked(String tag, HashMap<Integer, Boolean> days);
    }

    public static WeekDaysDialog newInstance(HashMap<Integer, Boolean> days) {
        WeekDaysDialog dlg = new WeekDaysDialog();
        Bundle args = new Bundle();
        args.putSerializable(KEY_DAYS, days);
        dlg.setArguments(args);

        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        mDays = (HashMap<Integer, Boolean>)args.getSerializable(KEY_DAYS);
        mWeekDayCodes = getResources().getIntArray(R.array.week_day_codes);

        // One slot per day of the week, filled by position in the codes array.
        boolean[] sel = new boolean[7];
        for (int i = 0; i < mWeekDayCodes.length; i++) {
            // The map needs an entry for every code, since the Boolean is unboxed here.
            if (mDays.get(mWeekDayCodes[i])) {
                sel[i] = true;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dlg_week_days_title)
               .setMultiChoiceItems(R.array.week_days, sel, new DialogInterface.OnMultiChoiceClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // which is the position in the week_days list, turned into its code through
                    // the same position in mWeekDayCodes.
                    mDays.put(mWeekDayCodes[which], isChecked);
                }

            })
               .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onWeekDaysOkClicked(getTag(), mDays);
                        }
                    }
                })
               .setNegativeButton(R.string.button_cancel, null);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Listener is the parent fragment; a failed cast shows a toast and leaves mListener
            // null, so OK then reports nothing.
            mListener = (Listener) getParentFragment();
        } catch (ClassCastException e) {
            Toast.makeText(activity.getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
