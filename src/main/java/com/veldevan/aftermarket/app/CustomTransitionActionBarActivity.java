/*
 * Base activity that gives subclasses a slide-up open and slide-down close animation for starting
 * and finishing screens. While it is in the foreground, it can also show a low-battery alert for
 * the beacons. The receiver is registered in onResume only when the feature is enabled and a user
 * is logged in, and it is removed in onPause. Because of this, the alert appears only on the
 * visible activity.
 */
package com.veldevan.aftermarket.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

public abstract class CustomTransitionActionBarActivity extends
        AbsBaseActivity {

    public void slideInTransition() {
        overridePendingTransition(R.anim.slide_bottom_in, R.anim.fade_back);
    }

    protected void slideOutTransition() {
        overridePendingTransition(R.anim.fade_forward, R.anim.slide_bottom_out);
    }

    /**
     * finish() comes first and the transition override right after it, because
     * overridePendingTransition applies to the transition that was just requested.
     */
    public void closeActivityWithAnimation() {
        finish();
        slideOutTransition();
    }

    /**
     * The animation is overridden after startActivity for the same reason; calling it earlier
     * would not affect this launch.
     */
    public void startActivityWithAnimation(Intent intent) {
        startActivity(intent);
        slideInTransition();
    }

    public void startActivityWithAnimationForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
        slideInTransition();
    }

    //iBeacons Low Battery Broadcast
    private BroadcastReceiver iBeaconLowBatteryBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Login is checked again when the broadcast arrives, because the receiver stays
            // registered until onPause even if the user logs out in the meantime.
            if (MyApplication.getInstance().isLoggedIn()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CustomTransitionActionBarActivity.this);
                // The dialog cannot be cancelled, so the user must tap OK or the tutorial button,
                // and each of those dismisses it.
                builder.setTitle(R.string.beacons_low_battery_dialog_title)
                        .setMessage(R.string.beacons_low_battery_dialog_description)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(R.string.beacons_low_battery_dialog_tutorial_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the battery tutorial screen with the same slide-in
                                // transition and then closes the dialog.
                                Intent intent = new Intent(CustomTransitionActionBarActivity.this, iBeaconsChangeBatteryActivity.class);
                                startActivityWithAnimation(intent);
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registration waits for onResume, so only the visible activity raises the alert. When the
        // feature is disabled or nobody is logged in at resume time, the receiver is not
        // registered at all.
        if (ConfigurationHelper.getInstance(this).isSmartDriveEnabled() && MyApplication.getInstance().isLoggedIn()) {
            // A local broadcast reaches only receivers in this process, and the action string must
            // match the sender's exactly.
            LocalBroadcastManager.getInstance(this).registerReceiver(iBeaconLowBatteryBroadcast, new IntentFilter("com.veldevan.ibeacons.IBEACON_LOW_BATTERY_BROADCAST"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters without checking whether onResume registered; LocalBroadcastManager just
        // returns when it does not hold the receiver, so this does no harm.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(iBeaconLowBatteryBroadcast);
    }

}
