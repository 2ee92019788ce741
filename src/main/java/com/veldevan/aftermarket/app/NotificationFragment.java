/*
 * Builds a two-tab notification screen. A radio group swaps a child fragment into the layout
 * container, and the teen-safety view is shown first. Options-menu clicks are handed to whichever
 * child is current. mCurrentFragment is the state shared by the tab listener, the menu handler and
 * replaceFragment.
 */
package com.veldevan.aftermarket.app;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

public class NotificationFragment extends Fragment {

    /**
     * Reassigned before every replaceFragment call, so menu dispatch targets the most recently
     * requested child.
     */
    private Fragment mCurrentFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_notification, container, false);
        // Without this, the host never receives onOptionsItemSelected, so nothing would be
        // forwarded to the child.
        setHasOptionsMenu(true);


        RadioGroup segmentedControl = (RadioGroup) view.findViewById(R.id.segmented_control);
        segmentedControl.setOnCheckedChangeListener(segmentedCheckedListener);



        // Loaded directly because attaching the listener does not fire it for the radio button
        // that is already checked.
        mCurrentFragment = new TeenSafetyFragment();
        replaceFragment(mCurrentFragment);


        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.onPageView();
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(mCurrentFragment instanceof AreaNotificationFragment){
            mCurrentFragment.onOptionsItemSelected(item);
        }else if(mCurrentFragment instanceof TeenSafetyFragment){
            mCurrentFragment.onOptionsItemSelected(item);
        }
        // The child's own return value is discarded, and false lets other handlers also see the
        // item.
        return false;

    }


    /**
     * Each check builds a new child instance, so the previous tab's fragment state is not reused.
     * Ids other than the two segments leave the current child in place.
     */
    RadioGroup.OnCheckedChangeListener segmentedCheckedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            if (checkedId == R.id.segmented_1) {
                mCurrentFragment = new TeenSafetyFragment();
                replaceFragment(mCurrentFragment);
            }

            if (checkedId == R.id.segmented_2 ) {
                mCurrentFragment = new AreaNotificationFragment();
                replaceFragment(mCurrentFragment);
            }
        }
    };

    /**
     * Works on the child fragment manager, so swapped fragments live inside this fragment's
     * container. A new instance is not yet added, so the replace path is the one normally taken.
     * Each replace goes on the back stack, so Back steps through earlier tabs. Commit failures,
     * such as committing after state has been saved, are logged and swallowed.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        boolean added = fragment.isAdded();
        if (!added) {
            try {
                transaction.replace(R.id.layout, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            } catch (Exception e) {
                Log.e("NotificationFragment", "replaceFragment failed: " + e.getLocalizedMessage());
            }

        } else {
            transaction.show(fragment);
        }
    }

}
