/*
 * Switches between two trip lists in a child container. The first segment shows a fragment of the
 * class SmartDriveHelper supplies for unsent trips, created by reflection and given a
 * TRIP_JOINING_ALLOWED flag from the configuration; the second shows a plain TripFragment.
 * onCreateView places the unsent-trip child first, and the RadioGroup listener replaces it on each
 * segment change through replaceFragment, which uses the child fragment manager. onStart and
 * onStop open and close a timed Flurry "Logbook Screen" event when Flurry is enabled, and a true
 * visibility hint is passed on to the current child.
 */
package com.veldevan.aftermarket.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.SmartDriveHelper;

public class TripSwitchFragment extends Fragment {
    //defines
    private static final String TAG = "TripSwitchFragment";

    //internal objects
    private Fragment mCurrentFragment;

    //public methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_trip_switch, container, false);

        RadioGroup rg = rootView.findViewById(R.id.segmented_control);
        // The listener is an instance field set at construction, so it already exists here; it
        // fires on later user changes to the segment.
        rg.setOnCheckedChangeListener(segmentedCheckedListener);

        try {
            // newInstance needs an accessible no-argument constructor on the supplied class; its
            // two checked exceptions are only printed.
            mCurrentFragment = (Fragment) SmartDriveHelper.INSTANCE.getUnsentTripFragment().newInstance();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        final Bundle bundle = new Bundle();
        // The child reads this flag under the key TRIP_JOINING_ALLOWED; setArguments has to come
        // before the child is added.
        bundle.putBoolean("TRIP_JOINING_ALLOWED", ConfigurationHelper.getInstance(getActivity()).isTripJoiningEnabled());
        mCurrentFragment.setArguments(bundle);
        replaceFragment(mCurrentFragment);

        return rootView;
    }

    @Override
    public 	 void onStart()
    {
        super.onStart();

        // logEvent with true starts a timed event that onStop ends under the same name, so the two
        // strings must stay equal.
        if(ConfigurationHelper.getInstance(this.requireActivity()).isFlurryEnabled()) {
            // Be sure to notify each elapsed flurry screen request
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Logbook Screen", true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if(ConfigurationHelper.getInstance(this.requireActivity()).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Logbook Screen");
        }
    }

    //listeners
    RadioGroup.OnCheckedChangeListener segmentedCheckedListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Each switch to the first segment builds a fresh instance with fresh arguments, so
            // the configuration flag is read again.
            if (checkedId == R.id.segmented_1) {
                try {
                    mCurrentFragment = (Fragment) SmartDriveHelper.INSTANCE.getUnsentTripFragment().newInstance();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                final Bundle bundle = new Bundle();
                bundle.putBoolean("TRIP_JOINING_ALLOWED", ConfigurationHelper.getInstance(getActivity()).isTripJoiningEnabled());
                mCurrentFragment.setArguments(bundle);
                replaceFragment(mCurrentFragment);
            }

            if (checkedId == R.id.segmented_2) {
                // TripFragment gets no arguments.
                mCurrentFragment = new TripFragment();
                replaceFragment(mCurrentFragment);
            }
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a true hint is forwarded; hiding this fragment leaves the child's hint unchanged.
        if (isVisibleToUser)
        {
            if (mCurrentFragment != null)
                mCurrentFragment.setUserVisibleHint(isVisibleToUser);
        }
    }

    /**
     * A fragment not yet added replaces whatever sits in R.id.layout. commit schedules the change
     * rather than running it, and any exception it throws, such as a commit after the state has
     * been saved, is swallowed.
     */
    private void replaceFragment (Fragment fragment){
        if (fragment == null) {
            return;
        }

        FragmentManager fragmentManager = this.getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (!fragment.isAdded()) {
            try {
                fragmentTransaction.replace(R.id.layout, fragment);
                fragmentTransaction.commit();
            } catch (Exception e) {
                // a failed commit is ignored
            }
        } else {
            fragmentTransaction.show(fragment);
        }
    }

}
