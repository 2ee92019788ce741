/*
 * Shows a multi-choice AlertDialog of the custom user activities held by the beacon manager, with
 * the activities whose ids were given to newInstance checked at start. Each check or uncheck edits
 * a selection list, OK hands that list and the dialog's tag to the target fragment as Listener,
 * and Cancel only closes the dialog. The checked ids travel in the fragment arguments, and the
 * selection is rebuilt from them whenever the dialog is created.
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
import com.veldevan.ibeacons.SCPBeaconManager;
import com.veldevan.ibeacons.model.UserActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivitiesDialog extends DialogFragment {
    private static final String KEY_CHECKED_ITEMS = "KEY_CHECKED_ITEMS";

    /**
     * The target fragment, cast in onAttach; it is null when no target is set, and OK then does
     * nothing beyond closing.
     */
    private Listener mListener;
    private List<UserActivity> mActivities = new ArrayList<>();
    /**
     * Live selection, seeded in onCreateDialog and edited by the checkbox listener; the OK
     * callback receives this list itself.
     */
    private List<UserActivity> mActivitiesSelected = new ArrayList<>();
    private SCPBeaconManager mSCPBeaconManager;

    public interface Listener {
        void onActivitiesOkClicked(String tag, List<UserActivity> selectedActivities);
    }

    /**
     * Only the ids are stored. Example: activities with ids 3 and 7 are stored as the list [3, 7]
     * under KEY_CHECKED_ITEMS.
     */
    public static ActivitiesDialog newInstance(List<UserActivity> selectedActivities) {
        ActivitiesDialog fragment = new ActivitiesDialog();
        Bundle args = new Bundle();
        ArrayList<Integer> activitiesIds = new ArrayList<>();
        for (UserActivity activity : selectedActivities) {
            activitiesIds.add(activity.id);
        }
        args.putSerializable(KEY_CHECKED_ITEMS, activitiesIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSCPBeaconManager = SCPBeaconManager.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mActivities = mSCPBeaconManager.getCustomUserActivities();
        int numberOfItems = mActivities.size();
        ArrayList<Integer> selectedActivities = (ArrayList<Integer>)getArguments().getSerializable(KEY_CHECKED_ITEMS);
        // Checkbox states, matched by index to the names array.
        boolean[] selected = new boolean[numberOfItems];

        CharSequence[] activityNames = new CharSequence[mActivities.size()];
        for (int i = 0; i < mActivities.size(); i++) {
            UserActivity activity = mActivities.get(i);
            activityNames[i] = activity.name;

            // Example: ids [3, 7] against manager activities with ids 1, 3 and 5 give flags
            // [false, true, false] and a selection holding activity 3; id 7 matches nothing and is
            // dropped.
            if (selectedActivities.contains(activity.id)) {
                selected[i] = true;
                mActivitiesSelected.add(activity);
            } else {
                selected[i] = false;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_activities_title)
                .setMultiChoiceItems(activityNames, selected, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            // which is the row index and is valid for mActivities because names
                            // and flags were built in the same order; remove drops the first
                            // element equal to that activity.
                            mActivitiesSelected.add(mActivities.get(which));
                        } else {
                            mActivitiesSelected.remove(mActivities.get(which));
                        }
                    }
                })
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onActivitiesOkClicked(ActivitiesDialog.this.getTag(), mActivitiesSelected);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The listener is the fragment set with setTargetFragment; a target of the wrong type
            // shows the cast message in a toast and leaves mListener null.
            mListener = (Listener)getTargetFragment();
        } catch (java.lang.ClassCastException e) {
            Toast.makeText(activity.getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
