package com.veldevan.aftermarket.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.dialogs.ConfirmDialog;
import com.veldevan.ibeacons.SCPBeaconManager;
import com.veldevan.ibeacons.api.ServiceCallback;
import com.veldevan.ibeacons.api.ServiceResponse;
import com.veldevan.ibeacons.model.UserActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities tab of BeaconsFragment: the user's activities (the beacons that must be near
 * for each). A tap edits one in NewActivityFragment, a long tap removes it, the button adds one.
 */
public class ActivitiesFragment extends Fragment implements ConfirmDialog.Listener {

    private static final int REQUEST_NEW_ACTIVITY = 1;
    private static final int REQUEST_EDIT_ACTIVITY = 2;
    private static final String DLG_REMOVE_ACTIVITY = "DLG_REMOVE_ACTIVITY";

    private SCPBeaconManager mSCPBeaconManager;
    private List<UserActivity> mActivities = new ArrayList<>();
    private UserActivity mChosenActivity;
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activities, container, false);
        mSCPBeaconManager = SCPBeaconManager.getInstance(MyApplication.getInstance().getApplicationContext());

        mListView = view.findViewById(R.id.activities_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openForm(NewActivityFragment.newInstance(REQUEST_EDIT_ACTIVITY, mActivities.get(position).id));
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                mChosenActivity = mActivities.get(position);
                ConfirmDialog dialog = ConfirmDialog.newInstance(R.string.activities_remove_confirm);
                dialog.setTargetFragment(ActivitiesFragment.this, 0);
                dialog.show(getParentFragmentManager(), DLG_REMOVE_ACTIVITY);
                return true;
            }
        });
        view.findViewById(R.id.activities_add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openForm(NewActivityFragment.newInstance(REQUEST_NEW_ACTIVITY));
            }
        });

        loadActivities();
        return view;
    }

    private void openForm(NewActivityFragment fragment) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.activities_form_frame, fragment)
                .commit();
    }

    private void loadActivities() {
        mActivities = mSCPBeaconManager.getAllUserActivities();
        List<String> names = new ArrayList<>();
        for (UserActivity activity : mActivities) {
            names.add(activity.isMyCar() ? getString(R.string.activity_my_car) : activity.name);
        }
        mListView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && getView() != null) {
            loadActivities();
        }
    }

    @Override
    public void onConfirmYesClicked(String tag) {
        if (DLG_REMOVE_ACTIVITY.equals(tag) && mChosenActivity != null) {
            mSCPBeaconManager.removeUserActivity(mChosenActivity, new ServiceCallback<ServiceResponse<Void>>() {
                @Override
                public void onResult(ServiceResponse<Void> response) {
                }
            });
            loadActivities();
        }
    }

    @Override
    public void onConfirmNoClicked(String tag) {
    }
}
