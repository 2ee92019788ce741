/*
 * Form for naming a beacon, given by its major and minor ids, and choosing the user activities
 * linked to it. For request code 2, onCreate loads the stored beacon and its activities, and
 * onCreateDialog fills the form from them through fillFields after inflating it. The "my car"
 * checkbox and the configuration flag switch between one fixed my-car activity and free selection
 * through a nested ActivitiesDialog, which reports back through onActivitiesOkClicked. onStart
 * replaces the Save handler so the dialog stays open until checkData passes, then hands name,
 * activities and request code to the target fragment.
 */
package com.veldevan.aftermarket.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.ibeacons.SCPBeaconManager;
import com.veldevan.ibeacons.model.ActivityBeacon;
import com.veldevan.ibeacons.model.ScpBeacon;
import com.veldevan.ibeacons.model.UserActivity;

import java.util.ArrayList;
import java.util.List;

public class PairBeaconDialog extends DialogFragment
        implements ActivitiesDialog.Listener {

    private static final String DLG_ACTIVITIES = "DLG_ACTIVITIES";

    public static final String KEY_MAJOR_ID = "KEY_MAJOR_ID";
    public static final String KEY_MINOR_ID = "KEY_MINOR_ID";

    private EditText mNameEditText;
    private CheckBox mMyCarCheckBox;
    private TextView mActivitiesTextView;
    private View mActivitiesTableRow;

    private Listener mListener;
    private SCPBeaconManager mSCPBeaconManager;

    /**
     * Null unless request code 2 found a stored beacon; fillFields does nothing while it is null.
     */
    private ScpBeacon mBeacon;
    /**
     * A single list, cleared and refilled in place, that is both handed to ActivitiesDialog and
     * passed to the listener on Save.
     */
    private List<UserActivity> mActivities = new ArrayList<>();

    public interface Listener {

        public void onPairBeaconOkClicked(String tag,
                String name, List<UserActivity> activities,
                int actionCode);

        public void onPairBeaconCancelClicked(String tag);
    }

    public static PairBeaconDialog newInstance(int majorId, int minorId) {
        PairBeaconDialog dlg = new PairBeaconDialog();

        Bundle args = new Bundle();
        args.putInt(KEY_MAJOR_ID, majorId);
        args.putInt(KEY_MINOR_ID, minorId);
        dlg.setArguments(args);

        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSCPBeaconManager = SCPBeaconManager.getInstance(getActivity().getApplicationContext());

        // it's edit action request
        if (getTargetRequestCode() == 2) {
            Bundle args = getArguments();

            // -1 is read when an id was not supplied; a null result from the lookup leaves
            // mActivities empty.
            int majorId = args.getInt(KEY_MAJOR_ID, -1);
            int minorId = args.getInt(KEY_MINOR_ID, -1);

            mBeacon = mSCPBeaconManager.getBeaconFromDb(majorId, minorId);

            if (mBeacon != null) {
                for (ActivityBeacon ab : mBeacon.activityBeacons) {
                    mActivities.add(ab.activity);
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.dialog_pair_beacon, null);
        mNameEditText = (EditText) v.findViewById(com.veldevan.surabraJac.R.id.etext_name);
        mMyCarCheckBox = (CheckBox) v.findViewById(R.id.cbx_my_car);
        mMyCarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking with activities enabled clears the name and the selection and shows
                // the activities row; checking, or any change while the flag is off, forces the
                // "my car" name and the single my-car activity and hides the row.
                if (!isChecked && ConfigurationHelper.getInstance(getActivity())
                        .isIBeaconActivitiesEnabled()) {
                    mNameEditText.setText(null);
                    mActivitiesTableRow.setVisibility(View.VISIBLE);
                    mActivities.clear();
                    invalidateActivitiesView();
                } else {
                    mNameEditText.setText(getString(R.string.activity_my_car));
                    mActivities.clear();
                    mActivities.add(mSCPBeaconManager.getMyCarActivity());
                    invalidateActivitiesView();
                    mActivitiesTableRow.setVisibility(View.GONE);
                }
            }
        });
        mActivitiesTableRow = v.findViewById(R.id.row_activities);
        // With activities disabled the form is locked to "my car"; invalidateActivitiesView skips
        // the text view while the flag is off, and mActivitiesTextView is only looked up below.
        if (!ConfigurationHelper.getInstance(getActivity())
                .isIBeaconActivitiesEnabled()) {
            mMyCarCheckBox.setVisibility(View.GONE);
            mMyCarCheckBox.setChecked(true);
            mNameEditText.setText(getString(R.string.activity_my_car));
            mActivities.clear();
            mActivities.add(mSCPBeaconManager.getMyCarActivity());
            invalidateActivitiesView();
            mActivitiesTableRow.setVisibility(View.GONE);
        }

        mActivitiesTextView = (TextView) v.findViewById(R.id.tv_activities);
        mActivitiesTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showActivitiesDialog();
            }
        });

        builder.setTitle(R.string.dlg_pair_beacon_title)
               .setView(v)
               .setPositiveButton(R.string.button_save, null)
               .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onPairBeaconCancelClicked(getTag());
                        }
                    }
                });

        // Runs after all views are found, since fillFields writes into them.
        fillFields();
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The listener is the target fragment, not the activity; a failed cast shows a toast
            // and leaves mListener null, so both callbacks are then skipped.
            mListener = (Listener) getTargetFragment();
        } catch (ClassCastException e) {
            Toast.makeText(activity.getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        //override onStart() to prevent dialog from closing when buttons are pressed
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // The button only exists once the dialog has been shown, which is why this is done in
            // onStart; a listener set directly on the button bypasses AlertDialog's automatic
            // dismiss.
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (checkData()) {
                        dialog.dismiss();
                        if (mListener != null) {
                            // The request code is returned as actionCode, so the caller can tell
                            // an edit (2) from other requests.
                            mListener.onPairBeaconOkClicked(getTag(), mNameEditText.getText().toString(),
                                    mActivities, getTargetRequestCode());
                        }
                    }
                }
            });
        }
    }

    /**
     * Joins activity names with commas: "Gym" and "Work" give "Gym,Work," and the trailing comma
     * is dropped to give "Gym,Work"; an empty list clears the text. Nothing changes while
     * activities are disabled.
     */
    private void invalidateActivitiesView() {
        if (ConfigurationHelper.getInstance(getActivity())
                .isIBeaconActivitiesEnabled()) {
            StringBuilder sb = new StringBuilder();
            for (UserActivity act : mActivities) {
                sb.append(act.name);
                sb.append(',');
            }

            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }

            if (sb.length() > 0) {
                mActivitiesTextView.setText(sb.toString());
            } else {
                mActivitiesTextView.setText(null);
            }
        }
    }

    @Override
    public void onActivitiesOkClicked(String tag, List<UserActivity> activities) {
        mActivities.clear();
        // Copied into the existing list rather than replacing it, so the list reference held by
        // this fragment stays the same.
        mActivities.addAll(activities);
        invalidateActivitiesView();
    }

    private void fillFields() {
        if (mBeacon != null) {
            mNameEditText.setText(mBeacon.name);

            boolean myCar = mBeacon.isMyCar();

            mMyCarCheckBox.setChecked(myCar);

            invalidateActivitiesView();

            // The activities row is shown only for a beacon that is not "my car" and only while
            // activities are enabled.
            if (!myCar && ConfigurationHelper.getInstance(getActivity())
                    .isIBeaconActivitiesEnabled()) {
                mActivitiesTableRow.setVisibility(View.VISIBLE);
            } else {
                mActivitiesTableRow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The only rule checked is a non-empty name; on failure a toast explains it and the dialog
     * stays open.
     */
    private boolean checkData() {
        if (TextUtils.isEmpty(mNameEditText.getText()
                .toString())) {
            Toast.makeText(getActivity(), R.string.toast_empty_beacon_name, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }

        return true;
    }

    private void showActivitiesDialog() {
        ActivitiesDialog dlg = ActivitiesDialog.newInstance(mActivities);
        // Making this fragment the target lets the nested dialog reach it, since this fragment
        // implements ActivitiesDialog.Listener.
        dlg.setTargetFragment(PairBeaconDialog.this, 0);
        dlg.show(getActivity().getSupportFragmentManager(), DLG_ACTIVITIES);
    }

}
