/*
 * Shows the DTCs of the currently selected insured vehicle as a list, loading them from the portal
 * API on a background task each time the fragment starts, on a pull-to-refresh from either swipe
 * layout, or when a vehicle-change broadcast arrives. refresh starts a DtcTask only while
 * mAsyncTask is null. The task's response callback runs on the UI thread, where it clears
 * mAsyncTask, turns the JSON array into Dtc objects and binds a new adapter. It then shows or
 * hides the empty layout and the progress bar. The receiver is registered in onResume and
 * unregistered in onPause, so broadcasts are handled only while the fragment is resumed.
 */
package com.veldevan.aftermarket.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ResponseMode;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.models.Dtc;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DtcFragment extends ListFragment {

    /**
     * Row layout id handed to every DtcListAdapter this fragment builds; fixed in the constructor.
     */
    private final int mResId;

    /**
     * Non-null while a load is running, which is what refresh checks to keep to one task at a
     * time; cleared on the UI thread when a response is handled or when the task is cancelled.
     */
    private DtcTask mAsyncTask = null;

    /**
     * Replaced, not mutated, on each response, and the adapter is rebuilt over the new list, so a
     * clicked position indexes the same list the rows were drawn from.
     */
    private List<Dtc> mDtcs = new ArrayList<>();

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Shown only when the loaded list is empty, so pull-to-refresh still works on an empty screen.
     */
    private SwipeRefreshLayout mSwipeRefreshLayoutEmpty;

    private ProgressBar mProgressBar;

    private View mView;

    private DtcListAdapter mAdapter;

    private InsuredVehicleChangedReceiver mInsuredVehicleChangedReceiver;

    public DtcFragment() {
        mResId = R.layout.trip_list_item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_dtc, container, false);

        setHasOptionsMenu(true);

        mProgressBar = (ProgressBar) mView.findViewById(com.veldevan.surabraJac.R.id.ProgressBar);

        mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout);
        // Both swipe layouts share one listener, so either gesture runs the same refresh(true).
        mSwipeRefreshLayout.setOnRefreshListener(swipeUpListener);

        mSwipeRefreshLayoutEmpty = (SwipeRefreshLayout) mView.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout_empty);
        mSwipeRefreshLayoutEmpty.setOnRefreshListener(swipeUpListener);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh receiver on each resume; onPause unregisters this same instance, keeping
        // registration paired.
        mInsuredVehicleChangedReceiver = new InsuredVehicleChangedReceiver();
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext())
                .registerReceiver(mInsuredVehicleChangedReceiver, new IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext())
                .unregisterReceiver(mInsuredVehicleChangedReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads on every start, so returning to the screen refetches; false shows the centered
        // progress bar.
        refresh(false);

        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Vehicle Messages Screen", true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Vehicle Messages Screen");
        }
    }

    @Override
    public void onDestroyView() {
        if (mAsyncTask != null) {
            // After cancellation, AsyncTask calls onCancelled, which clears mAsyncTask so a later
            // refresh can start.
            mAsyncTask.cancel(true);
        }

        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The adapter was built over mDtcs, so the list position maps straight to this index.
        final Dtc dtc = mDtcs.get(position);

        if (getActivity() != null) {
            ((MainActivity) getActivity()).openDtcActivity(dtc);
        }
    }

    /**
     * Clear current list shown from the screen
     */
    private void clearListView() {
        if (mAdapter != null) {
            mAdapter.clear();
        }
    }

    /**
     * Start the refresh of the data (asynchronous)
     *
     * @param forceProgressBar when true (pull to refresh) the progress bar is not shown
     */
    private void refresh(boolean forceProgressBar) {
        // A call while a load is running does nothing; for example, a pull during the first load
        // starts no second task, and the running task's response stops the swipe indicator.
        if (mAsyncTask == null) {
            // Pull-to-refresh passes true, so only the swipe layout's own indicator shows; the
            // other callers pass false and show the centered bar.
            if (!forceProgressBar) {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            mAsyncTask = new DtcTask();
            mAsyncTask.execute();
        }
    }

    /**
     * An asynchronous task for loading the data for the DTCs
     */
    public class DtcTask extends AsyncTask<Void, Void, Void> implements ResponseListener {
        @Override
        protected void onPreExecute() {
            // Hides the empty layout during loading; the response decides its visibility again.
            mSwipeRefreshLayoutEmpty.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The vehicle id is read when the task runs, so a refresh after a vehicle change
            // fetches the new vehicle.
            final int insuredVehicleId = MyApplication.getInstance().getInsuredVehicleId();

            PortalApi api2 = new PortalApi();
            // The task passes itself as listener, so the result comes back through
            // responseReceived.
            api2.getDtcs2(insuredVehicleId, ResponseMode.FORCE_REFRESH, this);

            return null;
        }

        @Override
        public void responseReceived(final ServiceResponse response) {
            final Activity activity = getActivity();

            // If the activity is gone or finishing, the response is dropped and no view is
            // touched.
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before any early return below, so the next refresh can always
                        // start a task.
                        mAsyncTask = null;

                        // Both indicators are stopped because either layout may have started this
                        // refresh.
                        mSwipeRefreshLayout.setRefreshing(false);
                        mSwipeRefreshLayoutEmpty.setRefreshing(false);

                        // check if the activity is still alive
                        if (getActivity() == null) {
                            return;
                        }

                        if (response.isSuccess()) {
                            try {
                                // If any element fails to parse, every element is discarded; for
                                // example, a bad third object yields an empty list and the empty
                                // layout.
                                mDtcs = new ArrayList<>();
                                // A success result must be a JSONArray; any other type throws here
                                // and is caught below, giving an empty list.
                                for (int i = 0; i < ((JSONArray) response.result).length(); i++) {
                                    final JSONObject jsonObject = ((JSONArray) response.result).getJSONObject(i);
                                    final Dtc dtc = new Dtc(jsonObject);

                                    mDtcs.add(dtc);
                                }
                            } catch (Exception ex) {
                                mDtcs = new ArrayList<>();
                            }
                        } else {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).handleServiceError(response.error);
                            }

                            // Items from an earlier load are cleared when the service reports an
                            // error.
                            mDtcs = new ArrayList<>();
                        }

                        // A new adapter over the new list keeps the rows and the click positions
                        // in step.
                        mAdapter = new DtcListAdapter(getActivity(), mResId, mDtcs);
                        mAdapter.notifyDataSetChanged();

                        setListAdapter(mAdapter);

                        if (mDtcs.isEmpty()) {
                            mSwipeRefreshLayoutEmpty.setVisibility(View.VISIBLE);
                        } else {
                            mSwipeRefreshLayoutEmpty.setVisibility(View.GONE);
                        }

                        // Hidden on both success and failure.
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        }

        @Override
        protected void onCancelled() {
            // Lets a later refresh create a new task.
            mAsyncTask = null;
        }
    }

    /**
     * A listener for listening to the swipe action of a 'pull to refresh' action
     */
    public SwipeRefreshLayout.OnRefreshListener swipeUpListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // true: the swipe indicator gives the feedback, so the centered bar stays hidden.
            refresh(true);
        }
    };

    /**
     * A broadcast receiver for handling insured vehicle changed intents
     */
    public class InsuredVehicleChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When insuredVehicleIsSmartDrive is true, the hosting MainActivity switches to item 0
            // and no reload happens; otherwise the list reloads with the progress bar.
            if (MyApplication.getInstance().insuredVehicleIsSmartDrive()) {
                ((MainActivity) getActivity()).selectItem(0, true);
            } else {
                refresh(false);
            }
        }
    }
}
