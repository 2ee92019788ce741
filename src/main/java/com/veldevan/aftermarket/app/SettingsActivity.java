package com.veldevan.aftermarket.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.veldevan.aftermarket.utils.SmartDriveHelper;

/**
 * Hosts SettingsFragment. Its listeners start screens through this activity's animated start
 * methods; the data feed picker returns here under MOCK_LOCATION_ACTIVITY_REQUEST.
 */
public class SettingsActivity extends CustomTransitionActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A feed file was picked: restart recording so the trip service reads the new feed.
        if (requestCode == SettingsFragment.MOCK_LOCATION_ACTIVITY_REQUEST && resultCode == RESULT_OK) {
            SmartDriveHelper.INSTANCE.runRecordTripService(this);
        }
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
