/*
 * Shows a multi-choice AlertDialog of the object beacons held by the beacon manager and reports
 * the checked ones to the parent fragment when OK is pressed. The beacons checked at start arrive
 * as ids in the arguments, but after a recreation the ids written by onSaveInstanceState take
 * precedence, so toggles made before a rotation are kept. Each toggle edits a selection list that
 * OK passes, together with the dialog's tag, to Listener, and Cancel only closes the dialog.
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
import com.veldevan.ibeacons.model.ScpBeacon;

import java.util.ArrayList;
import java.util.List;

public class BeaconsDialog extends DialogFragment {
    private static final String KEY_CHECKED_ITEMS = "KEY_CHECKED_ITEMS";

    public interface Listener {
        void onBeaconsOkClicked(String tag, List<ScpBeacon> selectedBeacons);
    }

    /**
     * The parent fragment, cast in onAttach, so the dialog must be shown from that fragment's
     * child FragmentManager for a listener to exist.
     */
    private Listener mListener;
    private List<ScpBeacon> mBeacons = new ArrayList<>();
    /**
     * Current selection; it starts empty on each instance, is seeded in onCreateDialog and is
     * saved as ids in onSaveInstanceState.
     */
    private List<ScpBeacon> mBeaconsSelected = new ArrayList<>();
    private SCPBeaconManager mSCPBeaconManager;

    /**
     * Example: beacons with ids 2 and 9 are stored as the list [2, 9] under KEY_CHECKED_ITEMS.
     */
    public static BeaconsDialog newInstance(List<ScpBeacon> selectedBeacons) {
        BeaconsDialog fragment = new BeaconsDialog();
        Bundle args = new Bundle();
        ArrayList<Integer> checkedBeacons = new ArrayList<>();
        for (ScpBeacon beacon : selectedBeacons) {
            checkedBeacons.add(beacon.id);
        }
        args.putSerializable(KEY_CHECKED_ITEMS, checkedBeacons);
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
        mBeacons = mSCPBeaconManager.getObjectBeacons();
        int numberOfItems = mBeacons.size();
        // Saved state is used over the arguments when it holds the key, because it reflects the
        // user's toggles; both sources use the same key and list-of-ids format.
        Bundle checkedSource = savedInstanceState != null && savedInstanceState.containsKey(KEY_CHECKED_ITEMS)
                ? savedInstanceState : getArguments();
        ArrayList<Integer> selectedBeacons = (ArrayList<Integer>)checkedSource.getSerializable(KEY_CHECKED_ITEMS);
        boolean[] selected = new boolean[numberOfItems];

        CharSequence[] activityNames = new CharSequence[numberOfItems];
        for (int i = 0; i < numberOfItems; i++) {
            ScpBeacon beacon = mBeacons.get(i);
            activityNames[i] = beacon.name;

            // Example: ids [2, 9] against beacons with ids 2 and 4 give flags [true, false] and a
            // selection holding beacon 2.
            if (selectedBeacons.contains(beacon.id)) {
                selected[i] = true;
                mBeaconsSelected.add(beacon);
            } else {
                selected[i] = false;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_beacons_title)
                .setMultiChoiceItems(activityNames, selected, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            // which indexes mBeacons in the same order used for the names and
                            // flags; remove drops the first element equal to that beacon.
                            mBeaconsSelected.add(mBeacons.get(which));
                        } else {
                            mBeaconsSelected.remove(mBeacons.get(which));
                        }
                    }
                })
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onBeaconsOkClicked(BeaconsDialog.this.getTag(), mBeaconsSelected);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Ids are saved rather than beacons, in the format onCreateDialog reads back.
        ArrayList<Integer> checkedBeacons = new ArrayList<>();
        for (ScpBeacon beacon : mBeaconsSelected) {
            checkedBeacons.add(beacon.id);
        }
        outState.putSerializable(KEY_CHECKED_ITEMS, checkedBeacons);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A parent of the wrong type shows the cast message in a toast and leaves mListener
            // null.
            mListener = (Listener)getParentFragment();
        } catch (java.lang.ClassCastException e) {
            Toast.makeText(activity.getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
