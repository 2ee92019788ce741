/*
 * Hosts the beacon screen, a row of radio-button tabs where the checked tab decides which child
 * fragment fills the content area. On creation it checks for BLE support and a Bluetooth adapter
 * and shows an error dialog if either is missing, or asks the system to turn Bluetooth on when it
 * is off. The beacons tab is always added and checked. An activities tab is added only when the
 * configuration enables it; otherwise the tab bar is hidden. Each tab change replaces the child
 * fragment through a fragment transaction.
 */
package com.veldevan.aftermarket.app;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.DialogUtils;
import com.veldevan.aftermarket.utils.Utils;
import com.veldevan.ibeacons.SCPBeaconManager;

public class BeaconsFragment extends Fragment {
    public static final String IBEACON_LOW_BATTERY_BROADCAST = "com.veldevan.ibeacons.IBEACON_LOW_BATTERY_BROADCAST";

    /**
     * Request code for the system prompt that turns Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 17;

    private RadioGroup               mTabRadioGroup;
    /**
     * Child fragment for the current tab; it is reassigned on each recognised tab change.
     */
    private Fragment                 fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // An error dialog is shown in place of any enable prompt when BLE is unsupported or there
        // is no default adapter.
        if (!Utils.isBleSupported() || bluetoothAdapter == null) {
            DialogUtils.showAlertDialog(getContext(), R.string.error, R.string.ble_not_supported);
        } else if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_i_beacons, container, false);
        mTabRadioGroup = (RadioGroup) view.findViewById(R.id.rgroup_tabs);
        // The listener is attached before the tabs are added, because adding a checked button to
        // the group fires it, and that first call loads the initial child fragment.
        mTabRadioGroup.setOnCheckedChangeListener(mOnTabSelectedListener);
        setupRadioGroup(inflater);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Beacon Screen", true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Beacon Screen");
        }
    }

    /**
     * Static so that logout can run without an instance of this fragment; it delegates to the
     * beacon manager singleton.
     */
    public static void logout(Context context) {
        SCPBeaconManager.getInstance(context).logout();
    }

    private void setupRadioGroup(LayoutInflater inflater) {

        final RadioButton beaconsButton = (RadioButton) inflater.inflate(R.layout.tab_switch, mTabRadioGroup, false);
        String tabLabel = getString(R.string.tab_label_beacons);
        beaconsButton.setText(tabLabel);
        beaconsButton.setId(R.id.tab_beacons);
        beaconsButton.setTag(tabLabel);
        // Checked before addView, so the group takes it as the checked button and calls
        // mOnTabSelectedListener, which shows BeaconsListFragment.
        beaconsButton.setChecked(true);
        mTabRadioGroup.addView(beaconsButton);

        if (ConfigurationHelper.getInstance(getActivity()).isIBeaconActivitiesEnabled()) {
            RadioButton activitiesButton = (RadioButton)inflater.inflate(R.layout.tab_switch, mTabRadioGroup, false);
            tabLabel = getString(R.string.tab_label_activities);
            activitiesButton.setText(tabLabel);
            activitiesButton.setId(R.id.tab_activities);
            activitiesButton.setTag(tabLabel);
            activitiesButton.setChecked(false);
            mTabRadioGroup.addView(activitiesButton);
        }
        else {
            // With a single tab the bar is hidden, but the beacons list is still shown, because
            // the listener already ran when the checked button was added.
            mTabRadioGroup.setVisibility(View.GONE);
        }
    }

    private RadioGroup.OnCheckedChangeListener mOnTabSelectedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Ids other than the two tabs leave fragment at its previous value, and that value is
            // what gets committed.
            switch (checkedId) {
                case R.id.tab_beacons:
                    fragment = new BeaconsListFragment();
                    break;
                case R.id.tab_activities:
                    fragment = new ActivitiesFragment();
                    break;
            }

            // getFragmentManager returns null when the fragment is not attached, and the switch is
            // then skipped.
            if (getFragmentManager() != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.layout_content, fragment);
                transaction.commit();
            }
        }
    };
}
