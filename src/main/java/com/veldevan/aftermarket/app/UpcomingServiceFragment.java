/*
 * Lists the upcoming service jobs that PortalApiClient returns for the vehicle. refresh is the one
 * path that loads data. It runs on each onResume, on a pull of either swipe layout (one wraps the
 * list, one the empty view), and on a local vehicle-picker broadcast, which is only received
 * between onResume and onPause. Each result replaces the item list and the adapter; a failure goes
 * to MainActivity's error handler and shows the empty state. onStart and onStop open and close a
 * timed Flurry event when Flurry is enabled.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

import java.util.LinkedList;
import java.util.List;

public class UpcomingServiceFragment extends ListFragment
{
    /**
     * Row layout handed to each new ServiceJobListAdapter.
     */
    private final int mResId = R.layout.upcoming_service_list_item;

    private InsuredVehicleChangedReceiver mInsuredVehicleChangedReceiver;
    private ServiceJobListAdapter mAdapter;
    /**
     * Replaced, not appended to, on every result.
     */
    private List<ServiceJob> mItems = new LinkedList<>();
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SwipeRefreshLayout mSwipeRefreshLayoutEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.fragment_service_job_list, container, false);

        mProgressBar = (ProgressBar)view.findViewById(com.veldevan.surabraJac.R.id.ProgressBar);

        ListView listView = (ListView)(view.findViewById(android.R.id.list));
        // The ListView shows the android.R.id.empty view itself whenever the adapter has no rows.
        listView.setEmptyView(view.findViewById(android.R.id.empty));

        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout);
        // Both layouts share one listener, so pulling on the list or on the empty state refreshes
        // the same way.
        mSwipeRefreshLayout.setOnRefreshListener(swipeUpListener);
        mSwipeRefreshLayoutEmpty = (SwipeRefreshLayout)view.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout_empty);
        mSwipeRefreshLayoutEmpty.setOnRefreshListener(swipeUpListener);
        TextView txt = (TextView )view.findViewById(R.id.emptyTitle);
        txt.setText(getActivity().getString(R.string.upcoming_service_empty));
        return view;
    }


    /**
     * Passes true so the progress bar stays hidden; the swipe layout shows its own spinner, which
     * onResult stops.
     */
    public SwipeRefreshLayout.OnRefreshListener swipeUpListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refresh(true);
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();

        // Data is fetched again on every resume, not only the first.
        refresh(false);

        // A new receiver is registered through the application context on each resume and removed
        // in onPause, so each registration is matched by the next pause.
        mInsuredVehicleChangedReceiver = new InsuredVehicleChangedReceiver();
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).registerReceiver(mInsuredVehicleChangedReceiver, new IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"));
    }

    @Override
    public void onPause()
    {
        super.onPause();

        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).unregisterReceiver(mInsuredVehicleChangedReceiver);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if(ConfigurationHelper.getInstance(this.getActivity()).isFlurryEnabled()) {
            // Be sure to notify each elapsed flurry screen request
            FlurryAgent.onPageView();
            // Timed event, ended in onStop under the same name.
            FlurryAgent.logEvent("Upcoming Services Screen", true);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if(ConfigurationHelper.getInstance(this.getActivity()).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Upcoming Services Screen");
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    private void refresh(boolean fromSwipe)
    {
        // The progress bar is shown only for refreshes not started by a swipe.
        if (!fromSwipe) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        PortalApiClient.getInstance().getUpcomingServiceJobsForVehicle(new ServiceCallback<ServiceResponse<List<ServiceJob>>>() {
            @Override
            public void onResult(ServiceResponse<List<ServiceJob>> result) {
                // Indicators are cleared before the activity check, so they stop even when the
                // result is then dropped.
                mProgressBar.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayoutEmpty.setRefreshing(false);

                // The callback may arrive after the fragment has left its activity; nothing is
                // bound then.
                if (getActivity()==null)
                {
                    return; // activity not ready or maybe already terminated
                }

                // Starts empty so that a failed call shows the empty state rather than old rows.
                mItems = new LinkedList<ServiceJob>();
                if (result.isSuccessful()) {
                    mItems = result.getResult();
                } else {
                    if (getActivity()!=null)
                    {
                        ((MainActivity)getActivity()).handleServiceError(result.getErrorCode());
                    }
                }

                // A new adapter is set on every result instead of updating the old one.
                mAdapter = new ServiceJobListAdapter(getActivity(), mResId, mItems);
                setListAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                // The ListView handles its own empty view; this toggles the swipe layout around it
                // so pull-to-refresh also works when there are no jobs.
                if (mItems.isEmpty()) {
                    mSwipeRefreshLayoutEmpty.setVisibility(View.VISIBLE);
                } else {
                    mSwipeRefreshLayoutEmpty.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Any intent matching the vehicle-picker filter triggers a refresh with the progress bar; as
     * an inner class it calls this fragment's refresh directly.
     */
    public class InsuredVehicleChangedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refresh(false);
        }
    }
}
