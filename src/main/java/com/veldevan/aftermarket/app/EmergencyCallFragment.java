/*
 * A dialog offering an emergency call and a breakdown call; each option is hidden when
 * ConfigurationHelper reports it unavailable. build inflates the layout, asks for CALL_PHONE if it
 * is not granted, and posts enableControls after DELAY. Until enableControls runs, the options
 * have no click handler. A tap notifies the positive-button listeners with code 4 or 5, then
 * places an ACTION_CALL if permission is held or asks for it otherwise, and then dismisses. The
 * positive button, labelled cancel, notifies with 0 and dismisses.
 */
package com.veldevan.aftermarket.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

/**
 * The emergency call dialog
 */
public class EmergencyCallFragment extends SimpleDialogFragment {
    public static final String TAG = "EmergencyCall";
    /**
     * Milliseconds before the options become active; even at 0 the runnable runs later from the
     * handler queue, not inside build.
     */
    public static final int DELAY = 0;
    public static final int SHOW_NOTIFICATION_MINUTES = 30;
    /**
     * Request code sent with the CALL_PHONE request; the result goes to the activity passed to
     * requestPermissions.
     */
    private static final int PERMISSION_REQUEST_CALL = 2;
    private View mView;

    /**
     * Makes enableControls apply its changes once.
     */
    private boolean mIsEnabled = false;
    /**
     * Bound to the looper of the thread that creates the fragment; delayedRunnable runs on that
     * thread.
     */
    private Handler mHandler = new Handler();
    private Runnable delayedRunnable = new Runnable() {
        @Override
        public void run() {
            enableControls();
        }
    };


    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_ecall, null);
        if (!ConfigurationHelper.getInstance(getActivity()).bCallAvailable())
            ((LinearLayout) mView.findViewById(R.id.breakdown_call_layout)).setVisibility(View.GONE);
        if (!ConfigurationHelper.getInstance(getActivity()).eCallAvailable())
            ((LinearLayout) mView.findViewById(R.id.emergency_call_layout)).setVisibility(View.GONE);
        // Asked up front so the permission can already be granted when an option is tapped.
        requestCallPhonePermission();
        mHandler.postDelayed(delayedRunnable, DELAY);

        builder.setView(mView);
        // Listeners receive 0 here, which tells cancel apart from the 4 and 5 that callListener
        // sends.
        builder.setPositiveButton(R.string.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (IPositiveButtonDialogListener listener : getPositiveButtonDialogListeners()) {
                    listener.onPositiveButtonClicked(0);
                }

                dismiss();
            }
        });

        return builder;
    }

    public static void show(FragmentActivity activity) {
        final EmergencyCallFragment emergencyCallFragment = new EmergencyCallFragment();
        emergencyCallFragment.show(activity.getSupportFragmentManager(), TAG);
    }

    private void requestCallPhonePermission() {
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                // Permission is not granted
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL);

        }
    }

    /** Informs the user that an automatic emergency call has been made */
    private void showInfoPopup() {
        SimpleDialogFragment.createBuilder(super.getActivity(), super.getActivity().getSupportFragmentManager())
                .setMessage(R.string.error_automatic_ecall_made)
                .setPositiveButtonText(R.string.button_ok)
                .show();
    }

    public View.OnClickListener callListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each listener learns which option was tapped: 4 for emergency, 5 for breakdown;
            // other view ids send nothing.
            for (IPositiveButtonDialogListener listener : getPositiveButtonDialogListeners()) {
                if (v.getId() == R.id.emergency_call_layout) {
                    listener.onPositiveButtonClicked(4);
                } else if (v.getId() == R.id.breakdown_call_layout) {
                    listener.onPositiveButtonClicked(5);
                }
            }

            if (v.getId() == R.id.emergency_call_layout || v.getId() == R.id.breakdown_call_layout) {
                final Intent callIntent = new Intent(Intent.ACTION_CALL);
                if (v.getId() == R.id.emergency_call_layout) {
                    // Each option dials its own fixed number.
                    callIntent.setData(Uri.parse("tel:" + "0800 555 0100"));
                } else if (v.getId() == R.id.breakdown_call_layout) {
                    callIntent.setData(Uri.parse("tel:" + "555 0199"));
                }

                // Checked again at tap time because the earlier request may have been denied;
                // without the permission this tap places no call and asks again.
                if (ActivityCompat.checkSelfPermission (getActivity(),android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED ){
                    startActivity(callIntent);

                } else{
                    // Permission is not granted
                    requestCallPhonePermission();

                }
            }
            // Dismisses in every case, including when no call was placed.
            dismiss();
        }
    };



    private void enableControls() {
        if (!mIsEnabled) {
            ((ImageView) mView.findViewById(R.id.emergency_call_image)).setImageResource(R.drawable.ic_krankenwagen);
            ((ImageView) mView.findViewById(R.id.breakdown_call_image)).setImageResource(R.drawable.ic_pannenhilfe);
            ((TextView) mView.findViewById(R.id.emergency_call_text)).setTextColor(MyApplication.getInstance().getResources().getColor(R.color.primary_color));
            ((TextView) mView.findViewById(R.id.breakdown_call_text)).setTextColor(MyApplication.getInstance().getResources().getColor(R.color.primary_color));
            // The selector backgrounds and the click listeners below are attached only here, so
            // the options do not respond before the delayed runnable runs.
            mView.findViewById(R.id.emergency_call_layout).setBackgroundResource(R.drawable.notruf_selector);
            mView.findViewById(R.id.breakdown_call_layout).setBackgroundResource(R.drawable.notruf_selector);
            mView.findViewById(R.id.emergency_call_layout).setOnClickListener(callListener);
            mView.findViewById(R.id.breakdown_call_layout).setOnClickListener(callListener);
        }
        // Set after the block, so later calls skip all restyling.
        mIsEnabled = true;
    }
}
