/*
 * Pushes beacon changes made offline to the portal when there are any, then reloads the beacons
 * from the portal, and reports loading state to the subscribed view. mDataLoadingInProgress stops
 * portal refreshes from overlapping and is cleared only in the load callback. After each portal
 * load, or at once when offline, it makes sure a my-car activity exists.
 */
package com.veldevan.aftermarket.app;

import com.veldevan.aftermarket.utils.Utils;
import com.veldevan.ibeacons.SCPBeaconManager;
import com.veldevan.ibeacons.api.ServiceCallback;
import com.veldevan.ibeacons.api.ServiceResponse;

/**
 * Listens to user actions from the UI (..Fragment), retrieves the data and updates the
 * UI as required.
 */
class BeaconsPresenter implements BeaconsContract.Presenter {

    private SCPBeaconManager mSCPBeaconManager;
    private BeaconsContract.View mView;
    private boolean mDataLoadingInProgress;

    BeaconsPresenter (){
        mSCPBeaconManager = SCPBeaconManager.getInstance(MyApplication.getInstance());
    }

    @Override
    public void subscribe(BeaconsContract.View view) {
        mView = view;
    }

    @Override
    public void unSubscribe() {
        mView = null;
    }

    @Override
    public void refreshIBeaconsData() {
        // Must be called between subscribe and unSubscribe, since mView is used here without a
        // null check.
        mView.onLoadingStatusChange(true);
        if (Utils.isOnline(MyApplication.getInstance())) {
            // A call made during a refresh shows loading and returns, leaving the running refresh
            // to clear the indicator.
            if (mDataLoadingInProgress) return;
            mDataLoadingInProgress = true;
            // Upload runs first and the load follows in its callback whatever the upload result,
            // so the reload comes after the local changes were sent.
            if (mSCPBeaconManager.changedOffline()) {
                int userSmartDriveSubscriptionId = Utils.getUserSmartDriveSubscriptionId();
                mSCPBeaconManager.uploadChangesToPortal(userSmartDriveSubscriptionId, new ServiceCallback<ServiceResponse<?>>() {
                    @Override
                    public void onResult(ServiceResponse<?> arg) {
                        loadDataFromPortal();
                    }
                });
            } else {
                loadDataFromPortal();
            }
        } else {
            checkMyCarActivity();
            mView.onLoadingStatusChange(false);
        }
    }

    private void loadDataFromPortal() {
        mSCPBeaconManager.loadItemsFromPortal(new ServiceCallback<ServiceResponse<?>>() {
            @Override
            public void onResult(ServiceResponse<?> arg) {
                checkMyCarActivity();
                mDataLoadingInProgress = false;
                // If the view unsubscribed or is closing while the request ran, only the flag
                // reset and the my-car check happen.
                if (mView == null || mView.isClosing()) return;
                mView.onIBeaconsDataRefreshed();
                mView.onLoadingStatusChange(false);
            }
        });
    }

    private void checkMyCarActivity() {
        if (mSCPBeaconManager.getMyCarActivity() == null) {
            mSCPBeaconManager.createMyCarActivity();
        }
    }
}
