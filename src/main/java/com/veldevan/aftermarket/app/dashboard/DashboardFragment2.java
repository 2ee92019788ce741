/*
 * Shows the dashboard as a vertical RecyclerView list whose rows live in a DashboardAdapter, while
 * a DashboardPresenter created in onCreate loads the data and pushes it back through the
 * DashboardContract.View callbacks below. Reloads start from onResume, from a pull to refresh and
 * from a local vehicle-picker broadcast, and only the pull forces a refresh. Row clicks come back
 * through DashboardItemClickListener and become presenter calls, navigation in MainActivity, a
 * view intent or a badge popup. The presenter is subscribed in onCreate and unsubscribed in
 * onDestroy, so it outlives each view, while the receiver is registered only between onResume and
 * onPause.
 */
package com.veldevan.aftermarket.app.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.MainActivity;
import com.veldevan.aftermarket.app.MyApplication;
import com.veldevan.aftermarket.app.gamification.BadgePopup;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.ConnectivityUtils;
import com.veldevan.portalapiclient.ServiceError;
import com.veldevan.portalapiclient.models.Badge;
import com.veldevan.portalapiclient.models.DashboardStatistics;
import com.veldevan.portalapiclient.models.ExperienceLevel;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Dashboard screen
 */
public class DashboardFragment2 extends Fragment implements DashboardContract.View, DashboardItemClickListener {
    /**
     * Recreated on every onResume and unregistered in onPause, so the field holds the instance
     * that is currently registered.
     */
    private InsuredVehicleChangedReceiver mInsuredVehicleChangedReceiver;
    /**
     * Kept so that a second send failure does not stack another error dialog on top of one that is
     * still showing.
     */
    private AlertDialog alertDialog;
    /**
     * Last count passed to onUnsentTripsLoaded; it is written only inside the Runnable posted to
     * the main thread.
     */
    private int unsentTripCount = 0;

    private DashboardAdapter mDashboardAdapter;
    private DashboardContract.Presenter mPresenter;

    private View mProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter belongs to the fragment instance rather than to its view, so it keeps its
        // state across view recreation until onDestroy.
        mPresenter = new DashboardPresenter();
        mPresenter.subscribe(this);
        mDashboardAdapter = new DashboardAdapter(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.unSubscribe();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        RecyclerView dashboardListRecyclerView = (RecyclerView) rootView.findViewById(R.id.dashboard_list);
        // The progress bar and swipe layout ids come from a different R class than the list id,
        // and both views must exist in fragment_dashboard.
        mProgressBar = rootView.findViewById(com.veldevan.surabraJac.R.id.progress_bar);
        mSwipeRefreshLayout = rootView.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout);

        dashboardListRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // After the adapter is set, change animations are turned off so that rows updated in place
        // redraw without a cross-fade; the cast relies on the default animator being a
        // SimpleItemAnimator.
        dashboardListRecyclerView.setAdapter(mDashboardAdapter);
        ((SimpleItemAnimator) dashboardListRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // attaching the touch helper to recycler view
        new ItemTouchHelper(mSimpleItemTouchCallback).attachToRecyclerView(dashboardListRecyclerView);

        // A pull passes true to force a refresh, and the spinner it starts is stopped again in
        // dataLoadingStatusChanged.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshScreen(true);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        mInsuredVehicleChangedReceiver = new InsuredVehicleChangedReceiver();
        // Registered on the app-wide LocalBroadcastManager so that vehicle-picker broadcasts
        // trigger a refresh only while this fragment is resumed; onPause must unregister this same
        // instance.
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).registerReceiver(
                mInsuredVehicleChangedReceiver, new IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"));

        // update data
        refreshScreen(false);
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
        // The timed event started here is closed in onStop under the same name, so the two strings
        // must stay equal.
        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Dashboard Screen", true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Dashboard Screen");
        }
    }

    /**
     * Single path for every reload; only the pull to refresh passes true, while onResume and the
     * broadcast receiver pass false.
     */
    private void refreshScreen(boolean forceRefresh) {
        mPresenter.configureDashboardItemsList(forceRefresh);
    }

    @Override
    public void onTripsSentFinished(boolean isSuccess) {
        Activity activity = getActivity();
        // A result that arrives after the fragment is detached or its activity is finishing is
        // dropped, so no dialog is built on a dead window.
        if (activity != null && !activity.isFinishing()) {
            if (!isSuccess) {
                // At most one error dialog is shown at a time; after a failure the presenter
                // rebuilds the unsent-trips row, and after a success the row is removed.
                if (alertDialog == null || !alertDialog.isShowing()) {
                    alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.error))
                            .setMessage(getString(R.string.send_trips_error_text))
                            .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            }).create();
                    alertDialog.show();
                }
                // update unsent trips obj
                mPresenter.setupUnsentTripsRow();
            } else {
                mDashboardAdapter.removeUnsentTripsRow();
            }
        }
    }

    @Override
    public void onSendTripsClicked() {
        mPresenter.sendAllTrips();
    }

    @Override
    public void onViewClicked(String pageName) {
        // The host must be MainActivity, because the cast throws ClassCastException for any other
        // activity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).selectItemWithId(pageName);
        }
    }

    @Override
    public void openUrl(String url) {
        // Hands the URL to whichever app handles ACTION_VIEW for it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @Override
    public void onNotificationClick(int position) {
        // Builds a Badge from fixed field values and shows it in a BadgePopup tagged with that
        // class's simple name; nothing is shown while the fragment has no FragmentManager.
        Badge badge = new Badge();
        badge.badgeImageUrl = "http://assets.example/GZone/Dev/MetaData//MetaData/Badge/Small/09Aug2017_090050.png";
        badge.badgeName = "Traveller";
        badge.descriptionFull = "Travels make life more interesting";
        badge.currencyAmountAwarded = 84;
        badge.status = "Active";
        badge.dateCreatedUtc = DateTime.now();
        DialogFragment dlg = BadgePopup.Companion.newInstance(badge);
        if (getFragmentManager() != null) {
            dlg.show(getFragmentManager(), BadgePopup.class.getSimpleName());
        }
    }

    @Override
    public void onNotificationRemove(int position) {
    }

    @Override
    public boolean isClosing() {
        Activity activity = getActivity();
        // True once the fragment is detached (no activity) or its activity is finishing.
        return activity == null || activity.isFinishing();
    }

    @Override
    public void onNetworkError(ServiceError e) {
        // A null error is ignored; any other error is handed to ConnectivityUtils together with
        // the host activity.
        if (e != null) {
            ConnectivityUtils.handleServiceError(getActivity(), e);
        }
    }

    @Override
    public void dataLoadingStatusChanged(boolean isBusy) {
        // Only the progress bar follows isBusy, and every status change hides the pull-to-refresh
        // spinner, so after a pull the progress bar becomes the busy indicator.
        mProgressBar.setVisibility(isBusy ? View.VISIBLE : View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onDashboardItemsConfigured(List<DashboardAdapter.DashboardItem> dashboardItems) {
        mDashboardAdapter.setDashboardItems(dashboardItems);
    }

    @Override
    public void onUnsentTripsLoaded(final int tripCount) {
        if (getActivity() != null) {
            // The adapter update is posted to the main thread, so this callback can be invoked
            // from any thread; nothing happens once the fragment is detached.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    unsentTripCount = tripCount;
                    // Example: a tripCount of 3 picks the plural form for 3, formats 3 into it and
                    // updates the row, while 0 or a negative count removes the row.
                    if (unsentTripCount > 0) {
                        String msg = getResources().
                                getQuantityString(
                                        R.plurals.unsent_trips_text,
                                        unsentTripCount,
                                        unsentTripCount);
                        mDashboardAdapter.updateUnsentTripsRow(msg, false);
                    } else {
                        mDashboardAdapter.removeUnsentTripsRow();
                    }
                }
            });
        }
    }

    @Override
    public void onDashboardSummaryLoaded(List<SummaryItem> dashboardSummaryList, DashboardStatistics summary) {
        mDashboardAdapter.updateSummary(dashboardSummaryList, summary);
    }

    @Override
    public void onCurrencyDataLoaded(String currency) {
        mDashboardAdapter.updateCurrencyInfo(currency);
    }

    @Override
    public void onExperienceDataLoaded(String title, ExperienceLevel experienceLevel) {
        mDashboardAdapter.updateExperienceInfo(title, experienceLevel);
    }

    /**
     * Receiver for vehicle change broadcasts; refreshes the dashboard
     */
    private class InsuredVehicleChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads without forcing, just as onResume does.
            refreshScreen(false);
        }
    }

    /**
     * Touch callback for swipe to remove items
     */
    ItemTouchHelper.SimpleCallback mSimpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0,
            0) {
        // Dragging is off, because the callback was built with no drag directions and onMove
        // refuses every move.
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int position) {
            // ItemTouchHelper passes the swipe direction as the second argument, so the row index
            // is read from the view holder.
            int adapterPosition = viewHolder.getAdapterPosition();
            mDashboardAdapter.removeItem(adapterPosition);
        }

        // The superclass returns the swipe directions given to the constructor, which are 0, so no
        // other row can be swiped.
        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // only view type 6 can be swiped, in both horizontal directions
            return viewHolder.getItemViewType() == 6
                    ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
                    : super.getSwipeDirs(recyclerView, viewHolder);
        }
    };

    /**
     * Data for one summary row
     */
    static class SummaryItem {
        String mName;
        int mImageResource;
        int mTitleResource;
        int mIconValue;

        /**
         * Parameters come in the order name, title, image, icon, which differs from the field
         * order, so callers must pass the title resource before the image resource.
         */
        SummaryItem(String name, int titleResource, int imageResource, int iconValue) {
            mName = name;
            mTitleResource = titleResource;
            mImageResource = imageResource;
            mIconValue = iconValue;
        }
    }
}
