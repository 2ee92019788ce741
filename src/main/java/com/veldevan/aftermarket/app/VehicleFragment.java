/*
 * Lists the insured vehicles stored in the local table as a single-choice list with section label
 * rows, and lets the user switch the current vehicle. loadVehicles reads the table, seeds the
 * PortalApiClient cache when it is empty, builds VehicleListRow entries (split into own and shared
 * sections when vehicle sharing is enabled) and hands them to NavigationAdapter, which picks a
 * layout per row type. A tap on a vehicle row that differs from the current one stores it in
 * MyApplication, sends a local broadcast and asks MainActivity to refresh its navigation.
 * Pull-to-refresh only asks MainActivity to reload, and loadVehicles is the step here that stops
 * the spinner.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.shares_screen.SharesActivity;
import com.veldevan.aftermarket.dal.InsuredVehicleTable;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.Utils;
import com.veldevan.portalapiclient.PortalApiClient;
import com.veldevan.portalapiclient.models.InsuredVehicle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VehicleFragment extends ListFragment {
    private List<VehicleListRow> mVehiclesList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mView;

    public VehicleFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is kept in mView so onResume can later change its bottom margin.
        mView = inflater.inflate(R.layout.list, container, false);
        // This layout id comes from the com.veldevan.surabraJac R class, not from this module's R
        // used for the inflate above.
        this.mSwipeRefreshLayout = mView.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout);
        this.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivity) {
                    ((MainActivity)activity).reloadVehiclesList();
                }
            }
        });
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The margin needs an Activity to measure the navigation bar, so a detached fragment skips
        // it.
        if (getActivity() != null) {
            //keep the root view above the navigation bar
            int gpa_margin = Utils.getNavigationBarHeight(getActivity());
            // This cast requires the container to be a FrameLayout; any other parent's
            // LayoutParams would throw ClassCastException here.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mView.getLayoutParams();
            params.setMargins(0, 0, 0, gpa_margin);
            mView.setLayoutParams(params);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rows are built once the activity exists, because loadVehicles needs getActivity() and
        // the list view.
        loadVehicles();
        // The list's own dividers are hidden because vehicle rows draw their own divider view.
        getListView().setDividerHeight(0);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (getActivity() == null) {
                    return;
                }
                // position indexes mVehiclesList directly, which matches the adapter because the
                // adapter was filled from this same list in the same order.
                InsuredVehicle vehicle =  (mVehiclesList.get(position)).getVehicle();
                if (vehicle != null) {
                    // Selection work runs only for a different vehicle; tapping the current one,
                    // or a label row whose vehicle is null, just falls through to showing the
                    // content.
                    if (MyApplication.getInstance().getInsuredVehicleId() != vehicle.getPolicyVehicleUnitId()) {
                        MyApplication.getInstance().setInsuredVehicle(vehicle);
                        Intent intent = new Intent("com.Scope.Driver.ACTION_VEHICLE_PICKER");
                        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
                        ((MainActivity)getActivity()).readNavigationObjects();
                    }
                }
                ((MainActivity)getActivity()).menu.showContent();
            }
        });
    }

    public void loadVehicles() {
        if (getActivity() == null) {
            return;
        }
        // A fresh list on every call, so a reload never appends to the old rows.
        mVehiclesList = new ArrayList<>();

        InsuredVehicle[] vehiclesListArray;
        //Get vehicles list from the DB, since PortalApiClient.getInstance().getInsuredVehiclesList()
        //may be null.
        InsuredVehicleTable insuredVehicleTable = new InsuredVehicleTable(MyApplication.getInstance());
        vehiclesListArray = insuredVehicleTable.getAll();
        // The table is released right after the single read.
        insuredVehicleTable.dispose();
        // The cache is only seeded when it is null; an existing cached list is left as it is.
        if (PortalApiClient.getInstance().getInsuredVehiclesList() == null) {
            PortalApiClient.getInstance().setInsuredVehicles(Arrays.asList(vehiclesListArray));
        }

        if (ConfigurationHelper.getInstance(getContext()).isVehicleSharingEnabled()) {
            List<InsuredVehicle> myVehicles = new ArrayList<>();
            List<InsuredVehicle> sharedWithMeVehicles = new ArrayList<>();
            for (InsuredVehicle vehicle : vehiclesListArray) {
                // Vehicles with every permission granted count as the user's own; all others go to
                // the shared section.
                if (vehicle.userHasAllPermissionsGranted()) {
                    myVehicles.add(vehicle);
                } else {
                    sharedWithMeVehicles.add(vehicle);
                }
            }

            // A label row is always at position 0, so the first vehicle, if any, is at 1.
            mVehiclesList.add(new VehicleListRow(getString(R.string.vehicles), VehicleListRow.ROW_TYPE_MY_VEHICLES_LABEL, null));

            for (InsuredVehicle vehicle : myVehicles) {
                mVehiclesList.add(new VehicleListRow(vehicle.getFullFriendlyName(),
                        VehicleListRow.ROW_TYPE_VEHICLE, vehicle));
            }

            // The shared section and its label appear only when at least one vehicle is shared.
            if (!sharedWithMeVehicles.isEmpty()) {
                mVehiclesList.add(new VehicleListRow(getString(R.string.shared_with_you), VehicleListRow.ROW_TYPE_SHARED_VEHICLES_LABEL, null));

                for (InsuredVehicle vehicle : sharedWithMeVehicles) {
                    mVehiclesList.add(new VehicleListRow(vehicle.getFullFriendlyName(),
                            VehicleListRow.ROW_TYPE_VEHICLE, vehicle));
                }
            }
        } else {
            mVehiclesList.add(new VehicleListRow(getString(R.string.vehicles),
                    VehicleListRow.ROW_TYPE_MY_VEHICLES_LABEL, null));

            for (InsuredVehicle vehicle : vehiclesListArray) {
                mVehiclesList.add(new VehicleListRow(vehicle.getFullFriendlyName(),
                        VehicleListRow.ROW_TYPE_VEHICLE, vehicle));
            }
        }

        // Defaults to 1, the first vehicle after the label. The loop keeps the last row whose id
        // matches: for rows [label, A, B, label, C] with C current, the result is 4; with no match
        // it stays 1.
        int chosenByDefaultPosition = 1;
        //Select the row of the currently chosen vehicle
        int insuredVehicleId = MyApplication.getInstance().getInsuredVehicleId();
        for (int i = 0; i < mVehiclesList.size(); i++) {
            VehicleListRow row = mVehiclesList.get(i);
            if (row.getVehicle() != null) {
                if (row.getVehicle().getPolicyVehicleUnitId() == insuredVehicleId){
                    chosenByDefaultPosition = i;
                }
            }
        }

        NavigationAdapter vehicleListViewAdapter = new NavigationAdapter(getActivity());
        vehicleListViewAdapter.addAll(mVehiclesList);
        getListView().setAdapter(vehicleListViewAdapter);
        // Checking the row marks the current vehicle in the list.
        getListView().setItemChecked(chosenByDefaultPosition, true);
        if (mSwipeRefreshLayout != null) {
            // The refresh layout is null when the view was not yet created, hence the check.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    public class NavigationAdapter extends ArrayAdapter<VehicleListRow> {

        NavigationAdapter(Context context) {
            // Resource 0 is passed because getView inflates each layout itself.
            super(context, 0);
        }

        @Override
        public int getViewTypeCount() {
            // Three view types, matching the constants 0, 1 and 2 that getItemViewType returns
            // unchanged; ListView needs every type below this count.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            VehicleListRow row = getItem(position);
            return row.getType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VehicleListRow row = getItem(position);
            if (row == null) {
                // A missing row returns the recycled view unchanged, which may be null.
                return convertView;
            }
            switch (row.getType()) {
                case VehicleListRow.ROW_TYPE_VEHICLE:
                    // The view-type split means a recycled convertView here was inflated from this
                    // same layout.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext()).inflate(
                                R.layout.vehicles_list_item, parent, false);
                    }

                    ((TextView) convertView.findViewById(R.id.title_text_view)).setText(row.getText());
                    View divider = convertView.findViewById(R.id.divider);
                    if (divider != null) {
                        // The divider is hidden only on the very last row: with 5 rows, position 4
                        // hides it.
                        divider.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
                    }
                    break;

                case VehicleListRow.ROW_TYPE_SHARED_VEHICLES_LABEL:
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext())
                                .inflate(R.layout.navigation_section_item, parent, false);
                    }
                    ((TextView) convertView.findViewById(R.id.titleTextView)).setText(row.getText());
                    // Section labels are disabled and have no click handler, so they act as
                    // headers.
                    convertView.setEnabled(false);
                    convertView.setOnClickListener(null);
                    break;

                case VehicleListRow.ROW_TYPE_MY_VEHICLES_LABEL:
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext())
                                .inflate(R.layout.navigation_section_item, parent, false);

                    }
                    ((TextView) convertView.findViewById(R.id.titleTextView)).setText(row.getText());
                    // The shares button on the own-vehicles label is wired to open SharesActivity
                    // and shown only when sharing is enabled.
                    if (ConfigurationHelper.getInstance(getContext()).isVehicleSharingEnabled()) {
                        TextView sharesTextView = convertView.findViewById(R.id.shares_button);
                        if (sharesTextView != null) {
                            sharesTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(getContext(), SharesActivity.class);
                                    startActivity(intent);
                                }
                            });
                            sharesTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    convertView.setEnabled(false);
                    convertView.setOnClickListener(null);
                    break;
            }
            return convertView;
        }
    }

    /**
     * One list entry holding its text, its row type and, for vehicle rows only, the vehicle; label
     * rows carry null.
     */
    private static class VehicleListRow {
        static final int ROW_TYPE_MY_VEHICLES_LABEL = 0;
        static final int ROW_TYPE_SHARED_VEHICLES_LABEL = 1;
        static final int ROW_TYPE_VEHICLE = 2;

        private String mText;
        private int mType;
        private InsuredVehicle mVehicle;

        VehicleListRow(String text, int type, InsuredVehicle vehicle) {
            mText = text;
            mType = type;
            mVehicle = vehicle;
        }

        String getText() {
            return mText;
        }
        int getType() {
            return mType;
        }
        InsuredVehicle getVehicle() { return mVehicle; }
    }
}
