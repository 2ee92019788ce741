package com.veldevan.ibeacons;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the beacon scanning notification: brings the app's launcher activity to the front.
 */
public class BeaconForegroundActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            startActivity(launchIntent);
        }
        finish();
    }
}
