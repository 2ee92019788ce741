/*
 * Shows a banner that slides in from the top while the device is offline, and reuses the same
 * banner for error messages sent by local broadcast. While the fragment is started, a Handler
 * polls ConnectionStatus every five seconds and networkStatusChanged acts only on changes. The
 * close button, a return of the connection and tabChanged slide the banner back up. A message that
 * arrives during that hide animation is queued and shown when the animation ends.
 * mViewManuallyClosed keeps a banner the user closed while offline from reappearing until the
 * connection returns.
 */
package com.veldevan.aftermarket.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veldevan.aftermarket.R;
import com.veldevan.lizy.utils.ConnectionStatus;

import timber.log.Timber;

public class NoNetworkFragment extends Fragment {

    private static final String TAG = NoNetworkFragment.class.getSimpleName();

    private static final int TIMER_TICK_INTERVAL = 5000;

    private View mErrorView;

    private TextView titleTextView;

    /**
     * Starts as true, so a first poll that finds the device offline shows the banner, while a
     * first poll that finds it online changes nothing.
     */
    private boolean mIsConnected = true;

    /**
     * Set when the user closes the banner while offline; cleared when the connection comes back.
     */
    private boolean mViewManuallyClosed = false;

    /**
     * Message queued while the hide animation runs; the end of that animation replays it through
     * showErrorMessage.
     */
    private String showStringAfterHideFinished;
    private boolean hidingInProgress = false;

    private Handler handler = new Handler();

    private Runnable checkConnectionTask = new Runnable() {

        @Override
        public void run() {
            // Reschedules itself before checking, so polling continues every TIMER_TICK_INTERVAL
            // ms until onStop removes the callback.
            handler.postDelayed(checkConnectionTask, TIMER_TICK_INTERVAL);

            ConnectionStatus connectionStatus = ConnectionStatus.getInstance(getActivity());
            final boolean isOnline = connectionStatus.isOnline();

            networkStatusChanged(isOnline);
        }
    };

    View.OnClickListener errorButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing while offline sets the flag; closing while online clears it.
            mViewManuallyClosed = !mIsConnected;
            hideNetworkErrorView();
        }
    };

    private BroadcastReceiver showErrorMessageBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives null, which showErrorMessage replaces with the default
            // no-network text.
            final String msg = intent.getStringExtra("com.veldevan.android.ERROR_MESSAGE");
            showErrorMessage(msg);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_no_network, container, false);

        mErrorView = rootView.findViewById(R.id.error_view);
        rootView.findViewById(R.id.error_button).setOnClickListener(errorButtonOnClickListener);
        titleTextView = rootView.findViewById(R.id.error_textView);

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(checkConnectionTask);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Polling runs from onStart to onStop, while the broadcast receiver is registered only
        // from onResume to onPause.
        handler.post(checkConnectionTask);
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(showErrorMessageBroadcast, new IntentFilter("com.veldevan.android.SHOW_ERROR_MESSAGE"));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(showErrorMessageBroadcast);
    }

    public void tabChanged(){
        if (getActivity()==null) return;
        // Hides broadcast error messages on a tab switch but leaves the no-network banner in
        // place.
        if  (!(titleTextView.getText().equals(getString(R.string.no_network_error))))
            hideNetworkErrorView();
    }

    private void networkStatusChanged(boolean isConnected) {
        if(mIsConnected != isConnected) {
            mIsConnected = isConnected;

            if (!mIsConnected) {
                Timber.i("Network connection lost");

                if (!mViewManuallyClosed) { // stays hidden if the user closed it while offline
                    titleTextView.setText(getActivity().getString(R.string.no_network_error));
                    // Clears the flag so that showErrorMessage calls made after this point set the
                    // text directly instead of queueing it.
                    hidingInProgress = false;
                    showNetworkErrorView();
                }
            } else {
                Timber.i( "Network connected");

                mViewManuallyClosed = false;
                hideNetworkErrorView();
            }
        }
    }

    private void showErrorMessage(String errorMsg) {
        // While the banner is sliding up, the message is stored and shown when the animation ends;
        // a null message becomes the no-network text.
        if(hidingInProgress) {
            if(errorMsg != null)
                showStringAfterHideFinished = errorMsg;
            else
                showStringAfterHideFinished = getActivity().getString(R.string.no_network_error);
        } else {
            if (errorMsg != null)
                titleTextView.setText(errorMsg);
            else
                titleTextView.setText(getActivity().getString(R.string.no_network_error));

            // Animates in only when the banner is hidden or not fully in place; otherwise just the
            // text changes.
            if ((mErrorView.getVisibility() == View.GONE) || (mErrorView.getTranslationY() != 0))
                showNetworkErrorView();

            showStringAfterHideFinished = null;
        }
    }

    private void hideNetworkErrorView() {
        // Acts only when the banner rests fully shown at translation 0, so repeated calls while it
        // is already moving start no second animation.
        if (mErrorView.getTranslationY() == 0) {
            mErrorView.setVisibility(View.VISIBLE);

            hidingInProgress = true;

            mErrorView.animate()
                    .translationY(-mErrorView.getHeight())
                    .alpha(1.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            // Ends parked above its own height and GONE, which is the state
                            // showNetworkErrorView starts from.
                            mErrorView.setTranslationY(-mErrorView.getHeight());
                            mErrorView.setVisibility(View.GONE);

                            hidingInProgress = false;

                            if(showStringAfterHideFinished != null)
                                showErrorMessage(showStringAfterHideFinished);
                        }
                    });
        }
    }

    private void showNetworkErrorView() {
        // Puts the banner one height above its slot, then slides it down to 0.
        mErrorView.setTranslationY(-mErrorView.getHeight());
        mErrorView.setVisibility(View.VISIBLE);

        mErrorView.animate()
                .translationY(0)
                .alpha(1.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        mErrorView.setTranslationY(0);
                        mErrorView.setVisibility(View.VISIBLE);
                    }
                });
    }
}
