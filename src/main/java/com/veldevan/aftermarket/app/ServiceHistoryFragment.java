/*
 * Lists finished service jobs fetched from PortalApiClient, newest first, and reloads them on
 * resume, on a pull-to-refresh gesture on either of two swipe layouts, and when a local broadcast
 * for the vehicle-picker action arrives. All three triggers go through refresh, whose callback
 * stops every loading indicator, replaces mItems, builds a fresh ServiceJobListAdapter and shows
 * or hides the empty-state layout. The broadcast receiver is registered only between onResume and
 * onPause, so changes made while the fragment is paused are picked up by the reload in the next
 * onResume. When Flurry is enabled in the configuration, an analytics timed event runs from
 * onStart to onStop.
 */
package com.veldevan.aftermarket.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.portalapiclient.PortalApiClient;
import com.veldevan.portalapiclient.ServiceCallback;
import com.veldevan.portalapiclient.ServiceResponse;
import com.veldevan.portalapiclient.models.ServiceJob;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ServiceHistoryFragment extends ListFragment {
    private ServiceJobListAdapter mAdapter;
    private ProgressBar mProgressBar;
    /**
     * Row layout id handed to ServiceJobListAdapter's ArrayAdapter constructor; the adapter's
     * getView builds its own item views instead of inflating this one.
     */
    private int mResId = R.layout.service_history_list_item;
    /**
     * Starts empty so the list is never null before the first load, and is replaced by a new list
     * on every refresh result.
     */
    private List<ServiceJob> mItems = new LinkedList<ServiceJob>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SwipeRefreshLayout mSwipeRefreshLayoutEmpty;
    private InsuredVehicleChangedReceiver mInsuredVehicleChangedReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_service_job_list, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.ProgressBar);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // The list layout and the empty-state layout share one listener, so pull-to-refresh works
        // whether or not any jobs are shown.
        mSwipeRefreshLayout.setOnRefreshListener(swipeUpListener);

        mSwipeRefreshLayoutEmpty = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout_empty);
        mSwipeRefreshLayoutEmpty.setOnRefreshListener(swipeUpListener);

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if(ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled())
        {
            FlurryAgent.onPageView();
            // Started as a timed event and ended in onStop under the same name, so the two strings
            // must change together.
            FlurryAgent.logEvent("Score Screen", true);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if(ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled())
        {
            FlurryAgent.endTimedEvent("Score Screen");
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Every resume re-fetches with the progress bar shown, even if jobs are already on screen.
        refresh(false);

        // A new receiver is made on each resume, and onPause unregisters that same instance from
        // the same application-context LocalBroadcastManager, so registration and unregistration
        // stay paired.
        mInsuredVehicleChangedReceiver = new InsuredVehicleChangedReceiver();
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).registerReceiver(
                mInsuredVehicleChangedReceiver, new IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).unregisterReceiver(mInsuredVehicleChangedReceiver);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    public SwipeRefreshLayout.OnRefreshListener swipeUpListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            // Silent refresh: the swipe spinner already shows progress, so the progress bar is not
            // shown.
            refresh(true);
        }
    };

    private void refresh(boolean silent)
    {
        if(!silent)
        {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        PortalApiClient.getInstance().getServiceJobsByStatus(
                ServiceJob.Status.Finished,
                new ServiceCallback<ServiceResponse<List<ServiceJob>>>() {

                    @Override
                    public void onResult(ServiceResponse<List<ServiceJob>> response) {
                        // Indicators are reset before the getActivity check, so they stop even if
                        // the fragment detached while the request was running.
                        mProgressBar.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                        mSwipeRefreshLayoutEmpty.setRefreshing(false);

                        if(getActivity() == null)
                        {
                            // fragment is not active, no need to update
                            return;
                        }

                        // Default for the error branch, so a failed request still produces an
                        // empty list and the empty-state layout.
                        mItems = new LinkedList<ServiceJob>();
                        if (response.isSuccessful()) {
                            mItems = response.getResult();

                            // Sorts the result in place, newest actual date first; jobs with
                            // no date sort after dated ones.
                            Collections.sort(mItems, new Comparator<ServiceJob>()
                            {
                                public int compare(ServiceJob j1, ServiceJob j2)
                                {
                                    // Trace: j1 dated and j2 null returns -1, so j1 goes first;
                                    // both dated compares j2 to j1, reversing natural order so the
                                    // later date comes first.
                                    if (j2.getActualDate() == null)
                                        return j1.getActualDate() == null ? 0 : -1;
                                    else if (j1.getActualDate() == null)
                                        return 1;
                                    else
                                        return j2.getActualDate().compareTo(j1.getActualDate());
                                }
                            });
                        } else if (getActivity() != null) {
                            ((MainActivity) getActivity()).handleServiceError(response.getErrorCode());
                        }
                        // A new adapter is built on every result instead of updating the old one,
                        // so the configuration button flags are re-read on each load.
                        mAdapter = new ServiceJobListAdapter(getActivity(), mResId, mItems);

                        setListAdapter(mAdapter);

                        mAdapter.notifyDataSetChanged();

                        // The empty-state layout appears whenever there are no jobs, whether the
                        // request succeeded with none or failed.
                        if (mItems.isEmpty())
                        {
                            mSwipeRefreshLayoutEmpty.setVisibility(View.VISIBLE);
                        } else
                        {
                            mSwipeRefreshLayoutEmpty.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Any local broadcast matching the filter registered in onResume triggers a full, non-silent
     * reload.
     */
    public class InsuredVehicleChangedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh(false);
        }
    }
}
