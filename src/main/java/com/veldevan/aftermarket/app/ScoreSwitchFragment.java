/*
 * Hosts a two-way segmented control that swaps the child fragment in the R.id.layout container
 * between a driver-rating view and the score-history chart. The current child is kept in
 * mCurrentFragment so that visibility hints reaching this fragment can be passed on to it.
 */
package com.veldevan.aftermarket.app;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

public class ScoreSwitchFragment extends Fragment {

    private final static String TAG = ScoreSwitchFragment.class.getSimpleName();

    private Fragment mCurrentFragment;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (mCurrentFragment != null) mCurrentFragment.setUserVisibleHint(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_score_switch, null);

        RadioGroup mSegmentedControlContainer = (RadioGroup) rootView.findViewById(R.id.segmented_control);
        mSegmentedControlContainer.setOnCheckedChangeListener(segmentedCheckedListener);

        // The driver-rating child is placed on every view creation, whatever the radio group's
        // checked state.
        mCurrentFragment = new DriverRatingFragment();
        replaceFragment(mCurrentFragment);

        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.onPageView();
        }

        return rootView;
    }

    RadioGroup.OnCheckedChangeListener segmentedCheckedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // Each selection builds a fresh fragment, so switching back rebuilds the child and its
            // state from scratch; other ids are ignored.
            if (checkedId == R.id.segmented_1) {
                mCurrentFragment = new DriverRatingFragment();
                replaceFragment(mCurrentFragment);
            }

            if (checkedId == R.id.segmented_2) {
                mCurrentFragment = new ScoreHistoryFragment();
                replaceFragment(mCurrentFragment);
            }
        }
    };

    private void replaceFragment(Fragment fragment) {
        if (fragment == null) return;

        FragmentTransaction mFragmentTransaction = getChildFragmentManager().beginTransaction();

        // Every caller in this class passes a newly created fragment, so the replace-and-commit
        // branch is the one taken; a commit error such as an IllegalStateException after state
        // saving is logged, not thrown.
        if (!fragment.isAdded()) {

            try {
                mFragmentTransaction.replace(R.id.layout, fragment);
                mFragmentTransaction.commit();
            } catch (Exception ex) {
                Log.e(TAG, "ReplaceFragment error:" + ex.getLocalizedMessage());
            }
        } else {
            mFragmentTransaction.show(fragment);
        }
    }
}
