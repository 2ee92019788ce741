/*
 * Builds the side navigation list from the items that ConfigurationHelper supplies and renders
 * each entry as a clickable item, a separator or a section header, depending on its itemClass and
 * title. On activity creation the list is filled and the first Fragment entry is checked. While
 * the fragment is resumed, a local broadcast receiver listens for vehicle changes. When the
 * insured vehicle type changes and multiple vehicles are supported, it reloads the items, rebuilds
 * the adapter and uses selectRow to re-check the entry that was selected before, falling back to
 * another screen when that entry is gone.
 */
package com.veldevan.aftermarket.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.models.NavigationObject;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.Utils;

import java.util.ArrayList;

public class NavigationFragment extends ListFragment {

    private InsuredVehicleChangedReceiver mInsuredVehicleChangedReceiver;
    private String lastSelectedUnitType;
    private NavigationObject lastSelectedItem;

    /**
     * 100 is a sentinel for no selected row: selectRowAtPosition ignores it and the receiver skips
     * the lookup of the previous item.
     */
    public int selectedMenuItem = 100;
    private View mView;
    private ArrayList<NavigationObject> mNavigationObjects;

    public class NavigationAdapter extends ArrayAdapter<NavigationObject> {
        NavigationAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View res = convertView;
            int viewType = getViewTypeForPosition(position);
            final NavigationObject object = getItem(position);

            switch (viewType) {
                case 0:
                    break;
                case 1:
                    res = LayoutInflater.from(getContext()).inflate(R.layout.navigation_list_item, parent, false);
                    if (object != null) {
                        if (object.icon != 0)
                            ((ImageView) res.findViewById(R.id.icon)).setImageResource(object.icon);
                        ((TextView) res.findViewById(R.id.titleTextView)).setText(object.title);
                    }

                    //hide divider of the last item or of an item followed by a separator or section
                    View divider = res.findViewById(R.id.divider);
                    // Hides the divider on the last row, and on any row whose next row is a
                    // separator (2) or section header (3), so there is no line directly above
                    // those rows.
                    if (position == getCount() - 1 || (position < getCount() - 1 && getViewTypeForPosition(position + 1) > 1)) {
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    res = LayoutInflater.from(getContext()).inflate(R.layout.navigation_separator_item, parent, false);
                    break;
                case 3:
                    res = LayoutInflater.from(getContext()).inflate(R.layout.navigation_section_item, parent, false);
                    TextView title = (TextView) res.findViewById(R.id.titleTextView);
                    if (object != null)
                        title.setText(object.title);

                    // Section headers are made non-interactive, so they act only as labels.
                    res.setEnabled(false);
                    res.setOnClickListener(null);
                    break;
            }

            return res;
        }

        //1 -> item, 2 -> separator, 3 -> section header
        private int getViewTypeForPosition(int position) {
            // A null item, or a detached fragment where getActivity() is null, falls back to the
            // separator type.
            NavigationObject object = getItem(position);
            if (object == null || getActivity() == null)
                return 2;
            // Fragment and Activity entries are normal items. Entries of any other class except
            // String are separators. String entries with an empty title are also separators.
            if (!Fragment.class.isAssignableFrom(object.itemClass) && !Activity.class.isAssignableFrom(object.itemClass)) {
                if (!String.class.isAssignableFrom(object.itemClass)) {
                    return 2;
                }
                if (object.title.equals("")) {
                    return 2;
                } else {
                    // A String entry whose title matches the logout, TIQ app or claim string is a
                    // clickable item. Every other titled String entry is a section header.
                    if (object.title.equals(getActivity().getString(R.string.action_logout)) ||
                            object.title.equals(getActivity().getString(R.string.action_tiq_app)) ||
                            object.title.equals(getActivity().getString(R.string.action_claim))) {
                        return 1;
                    }

                    return 3;
                }
            }
            return 1;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.list, container, false);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) mView.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout);
        // Pull-to-refresh is turned off because this list only navigates.
        swipe.setEnabled(false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mNavigationObjects = ConfigurationHelper.getInstance(getActivity()).getNavigationItems();
        // With no items, no adapter is set, so the list stays empty and nothing gets selected.
        if (mNavigationObjects == null)
            return;

        getListView().setDividerHeight(0);

        NavigationAdapter navigationAdapter = new NavigationAdapter(getActivity());
        navigationAdapter.addAll(mNavigationObjects);
        getListView().setAdapter(navigationAdapter);

        // Checks the first Fragment-backed entry. For example, if index 0 is a String header and
        // index 1 is a Fragment, row 1 is checked.
        for (int i = 0; i < mNavigationObjects.size(); i++) {
            Class checkedClass = Fragment.class;
            Class objectClass = mNavigationObjects.get(i).itemClass;
            if (checkedClass.isAssignableFrom(objectClass)) {
                selectRowAtPosition(i);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {

            // Adds a bottom margin as tall as the system navigation bar so the last rows are not
            // hidden behind it. This cast requires the view's parent to give FrameLayout layout
            // params.
            int height = Utils.getNavigationBarHeight(getActivity());
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mView.getLayoutParams();
            params.setMargins(0, 0, 0, height);
            mView.setLayoutParams(params);
        }

        // The receiver is created and registered on each resume and unregistered in onPause, so
        // vehicle changes are only handled while the fragment is visible.
        mInsuredVehicleChangedReceiver = new InsuredVehicleChangedReceiver();
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).registerReceiver(mInsuredVehicleChangedReceiver, new IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"));
    }

    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).unregisterReceiver(mInsuredVehicleChangedReceiver);
    }

    public void selectRowAtPosition(int menuItemIndex) {
        // Does nothing before the view exists or after it is destroyed, because getListView()
        // needs the view.
        if (getView() == null)
            return;
        if (menuItemIndex != 100) {
            getListView().setItemChecked(menuItemIndex, true);
            selectedMenuItem = menuItemIndex;
        }
    }

    private void selectRow() {
        int index = 0;
        if (lastSelectedItem != null) {
            // Searches only the Fragment entries of the reloaded list for the previous selection.
            // A Notifications selection can map to DrivingExceptions and the reverse, forcing a
            // refresh of that screen, and whichever of the two comes first is chosen.
            for (int k = 0; k < mNavigationObjects.size(); k++) {
                Class checkedClass = Fragment.class;
                NavigationObject object = mNavigationObjects.get(k);
                if (checkedClass.isAssignableFrom(object.itemClass)) {
                    if (lastSelectedItem.id.equals("ScreenNotifications") && object.id.equals("ScreenDrivingExceptions")) {
                        if (getActivity() == null) {
                            return;
                        }
                        MainActivity myActivity = (MainActivity) getActivity();
                        myActivity.forceRefreshSelectedItemWithId("ScreenDrivingExceptions");
                    } else if (lastSelectedItem.id.equals("ScreenDrivingExceptions") && object.id.equals("ScreenNotifications")) {
                        if (getActivity() == null) {
                            return;
                        }
                        MainActivity myActivity = (MainActivity) getActivity();
                        myActivity.forceRefreshSelectedItemWithId("ScreenNotifications");
                    } else if (!object.id.equals(lastSelectedItem.id)) {
                        continue;
                    }
                    index = k;
                    break;
                }
            }

            // For Logbook, the screen is force-refreshed and the index found above is kept, even
            // if that index is 0.
            if (lastSelectedItem.id.equals("ScreenLogbook")) {
                MainActivity myActivity = (MainActivity) getActivity();
                myActivity.forceRefreshSelectedItemWithId("ScreenLogbook");
            } else if (index == 0) {
                index = 1;
                for (int k = 0; k < mNavigationObjects.size(); k++) {
                    Class checkedClass = String.class;
                    NavigationObject object = mNavigationObjects.get(k);
                    if (!checkedClass.isAssignableFrom(object.itemClass)) {
                        MainActivity myActivity = (MainActivity) getActivity();
                        myActivity.forceRefreshSelectedItemWithId(object.id);
                        index = k;
                        break;
                    }
                }
            }
        }

        selectRowAtPosition(index);
    }


    public class InsuredVehicleChangedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String newUnitType = MyApplication.getInstance().getInsuredVehicleType();
            // Null vehicle types are replaced by a single space so the case-insensitive comparison
            // never runs on null. On the first broadcast the old type is still null, so any real
            // type counts as a change.
            if (newUnitType==null)
                newUnitType = " ";
            if (lastSelectedUnitType==null)
                lastSelectedUnitType = " ";
            if (!newUnitType.equalsIgnoreCase(lastSelectedUnitType)
                    && ConfigurationHelper.getInstance(NavigationFragment.this.getActivity()).supportMultipleVehicles()) {
                if (selectedMenuItem!=100)
                {
                    // The previous item is read from the old list before that list is replaced, so
                    // selectRow can find it again by id in the new list.
                    lastSelectedItem = mNavigationObjects.get(selectedMenuItem);
                }
                mNavigationObjects = ConfigurationHelper.getInstance(NavigationFragment.this.getActivity()).getNavigationItems();
                NavigationAdapter navigationAdapter = new NavigationAdapter(NavigationFragment.this.getActivity());

                navigationAdapter.addAll(mNavigationObjects);
                getListView().setAdapter(navigationAdapter);
                selectRow();
            }
            // The new type is recorded even when no rebuild happened, so the next broadcast
            // compares against the latest type.
            lastSelectedUnitType = newUnitType;
        }
    }

}
