/*
 * Shows the details of the currently insured vehicle and lets the user rename it. onCreateView
 * binds the views and starts VehicleDetailsTask, which fetches the vehicle through PortalApi for
 * the user and vehicle ids held by MyApplication. Its callback switches to the UI thread, stores
 * the result in mVehicle and fills the fields. The save button sends the edited name through
 * UpdateVehicleTask, and a local broadcast receiver, registered between onStart and onStop,
 * reloads the details when the insured vehicle changes. Both tasks show and hide the same progress
 * bar.
 */
package com.veldevan.aftermarket.app.aca;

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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ResponseMode;
import com.veldevan.aftermarket.apiclient.ServiceError;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity;
import com.veldevan.aftermarket.app.MyApplication;
import com.veldevan.aftermarket.models.PolicyVehicleUnitUser;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

/**
 * Fragment for one vehicle's name, model and policy number, plus a link to the installation
 * tutorial.
 */
public class ACAVehicleDetailsFragment extends Fragment implements View.OnClickListener {
    private ProgressBar mProgressBar;
    private ACAEditText mNameTextView;
    private TextView mModelTextView;
    private TextView mContractTextView;
    /**
     * Null until the first successful load, so save clicks are ignored until then; this same
     * object is edited and sent on save.
     */
    private PolicyVehicleUnitUser mVehicle;
    /**
     * Holds the latest load so it can be cancelled when a new load starts or the view is
     * destroyed.
     */
    private VehicleDetailsTask mVehicleDetailsTask = null;
    /**
     * Set when a save carries a different name and cleared only after a successful update. If an
     * update fails, the flag stays true, so the next successful save logs the rename event even if
     * the name did not change again.
     */
    private boolean mNameChanged = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_aca_vehicle_details, container, false);
        mProgressBar = (ProgressBar) view.findViewById( com.veldevan.surabraJac.R.id.progress );
        mNameTextView = (ACAEditText)view.findViewById( com.veldevan.surabraJac.R.id.etext_name );
        mModelTextView = (TextView)view.findViewById( R.id.tv_model );
        mContractTextView = (TextView)view.findViewById( R.id.tv_contract );
        view.findViewById( com.veldevan.surabraJac.R.id.save_button ).setOnClickListener( this );
        view.findViewById( R.id.tv_install ).setOnClickListener( this );
        // The views are bound first, because the load's callback writes into them.
        requestVehicleDetails();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if( mVehicleDetailsTask != null ) {
            // Stops the pending load once its views are gone.
            mVehicleDetailsTask.cancel( true );
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            // Timed event, ended under the same name in onStop.
            FlurryAgent.logEvent("Vehicle Details Screen", true);
        }
        // Registered here and unregistered in onStop, so reloads on a vehicle change happen only
        // while the fragment is started.
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext())
                .registerReceiver(mInsuredVehicleChangedReceiver,
                        new IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext())
                .unregisterReceiver(mInsuredVehicleChangedReceiver);
        super.onStop();
        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Vehicle Details Screen");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == com.veldevan.surabraJac.R.id.save_button) {
            // Nothing to save until the vehicle details have been loaded
            if (mVehicle == null) {
                return;
            }
            String newName = mNameTextView.editText.getText().toString();
            // Compared before FriendlyName is overwritten. The local object takes the new name
            // before the server answers, so it keeps that name even if the update fails.
            if (!newName.equals(mVehicle.FriendlyName)) {
                mNameChanged = true;
            }
            mVehicle.FriendlyName = newName;
            UpdateVehicleTask updateTask = new UpdateVehicleTask();
            // A fresh task is created on each click because an AsyncTask can run only once.
            updateTask.execute(mVehicle);
        } else if (id == R.id.tv_install) {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), ACAInstallationTutorialActivity.class);
                ((CustomTransitionActionBarActivity) getActivity()).startActivityWithAnimation(intent);
            }
        }
    }

    /**
     * Sends the vehicle to PortalApi with itself as the listener. The outcome arrives in
     * responseReceived rather than onPostExecute, so the progress bar is hidden there.
     */
    private class UpdateVehicleTask extends AsyncTask< PolicyVehicleUnitUser, Void, Void > implements ResponseListener {
        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Void doInBackground( PolicyVehicleUnitUser... params ) {
            // Returns at once; completion is reported only through the listener callback.
            new PortalApi().updateVehicleDetails( params[ 0 ], this );
            return null;
        }

        @Override
        public void responseReceived(final ServiceResponse response) {
            final Activity activity = getActivity();
            // With no activity, the fragment is detached, and nothing is done, not even hiding the
            // progress bar.
            if( activity != null ) {
                activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        // A NO_DATA error counts as success, so an update with an empty reply
                        // still shows the updated message.
                        if( response.isSuccess() || ( response.error == ServiceError.NO_DATA ) ) {
                            if (mNameChanged) {
                                if (ConfigurationHelper.getInstance(activity).isFlurryEnabled()) {
                                    FlurryAgent.logEvent("Vehicle Friendly Name Change Event");
                                }
                                mNameChanged = false;
                            }
                            // Vehicle details were updated successfully
                            if( mVehicle != null && mVehicle.PolicyVehicleUnitId == MyApplication.getInstance().getInsuredVehicleId() ) {
                                // Only the name changes in application state; the stored vehicle
                                // id and type are written back unchanged. Once another vehicle is
                                // insured, the name is not the insured vehicle's and is not stored.
                                int vehicleId = MyApplication.getInstance().getInsuredVehicleId();
                                String vehicleType = MyApplication.getInstance().getInsuredVehicleType();

                                MyApplication.getInstance().setInsuredVehicle( vehicleId,
                                                                               mVehicle.FriendlyName,
                                                                               vehicleType );
                            }
                            Toast.makeText( activity, getString( R.string.toast_vehicle_updated ), Toast.LENGTH_SHORT ).show();
                        }
                        else {
                            Toast.makeText( activity, getString( R.string.toast_update_failed ), Toast.LENGTH_SHORT ).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * The ids are read when this is called, so a reload after a vehicle-change broadcast fetches
     * the newly insured vehicle.
     */
    private void requestVehicleDetails() {
        if( mVehicleDetailsTask != null ) {
            mVehicleDetailsTask.cancel( true );
        }
        int vehicleId = MyApplication.getInstance().getInsuredVehicleId();
        int userId = MyApplication.getInstance().getAppUserId();
        mVehicleDetailsTask = new VehicleDetailsTask( userId, vehicleId );
        mVehicleDetailsTask.execute();
    }

    private class VehicleDetailsTask extends AsyncTask< Void, Void, Void > implements ResponseListener {
        private int userId;
        private int policyVehicleUnitId;

        VehicleDetailsTask(int userId, int policyVehicleUnitId ) {
            this.userId = userId;
            this.policyVehicleUnitId = policyVehicleUnitId;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Void doInBackground( Void... params ) {
            // FORCE_REFRESH is passed so the screen does not show a cached copy.
            new PortalApi().getVehicleDetails( userId, policyVehicleUnitId, ResponseMode.FORCE_REFRESH, this );
            return null;
        }

        @Override
        public void responseReceived(final ServiceResponse response) {
            final Activity activity = getActivity();
            if( activity != null ) {
                activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        if( response.isSuccess() ) {
                            // A null result shows the same no-data message as a failed request and
                            // leaves mVehicle unchanged.
                            PolicyVehicleUnitUser vehicle = (PolicyVehicleUnitUser)response.result;
                            if( vehicle != null ) {
                                mVehicle = vehicle;
                                fillFields( vehicle );
                            }
                            else
                                Toast.makeText( activity, getResources().getString( R.string.no_data_error ), Toast.LENGTH_SHORT ).show();
                        }
                        else
                            Toast.makeText( activity, getResources().getString( R.string.no_data_error ), Toast.LENGTH_SHORT ).show();
                    }
                });
            }
        }
    }

    private void fillFields( PolicyVehicleUnitUser vehicle ) {
        mNameTextView.editText.setText( vehicle.FriendlyName );
        // Missing parts are dropped. Make "X" with Model "Y" gives "X Y", Make "X" with no model
        // gives "X ", no make with Model "Y" gives "Y", and neither gives "".
        String modelText = ((vehicle.Make == null) ? "" : (vehicle.Make + " ")) +
                ((vehicle.Model == null) ? "" : vehicle.Model);
        mModelTextView.setText( modelText );
        mContractTextView.setText( vehicle.PolicyNumber );
    }


    /**
     * A broadcast receiver that notifies about insured vehicle changes
     */
    private BroadcastReceiver mInsuredVehicleChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // Any broadcast with the vehicle-picker action triggers a fresh load, which cancels
            // the one in progress.
            requestVehicleDetails();
        }
    };

    private void showProgress() {
        // One bar serves both tasks, so whichever finishes first hides it even if the other is
        // still waiting.
        mProgressBar.setVisibility( View.VISIBLE );
    }

    private void hideProgress() {
        mProgressBar.setVisibility( View.GONE );
    }
}
