/*
 * A static instruction page with two exits, the done button and the up arrow, and both leave
 * through the same animated close.
 */
package com.veldevan.aftermarket.app;

import android.os.Bundle;
import android.view.MenuItem;

import com.veldevan.aftermarket.R;

/**
 * How to replace a beacon's battery; opened from the low-battery dialog of
 * CustomTransitionActionBarActivity.
 */
public class iBeaconsChangeBatteryActivity extends CustomTransitionActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ibeacons_change_battery);
        // getSupportActionBar() returns null when the theme has no action bar, and this check
        // avoids a crash in that case.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        findViewById(R.id.change_battery_done_button).setOnClickListener(v -> closeActivityWithAnimation());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeActivityWithAnimation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
