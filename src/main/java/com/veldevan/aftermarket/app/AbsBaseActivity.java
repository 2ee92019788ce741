package com.veldevan.aftermarket.app;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Base of the app's activities: wraps the base context with ViewPump, so the custom fonts set up
 * in MyApplication reach every view these activities inflate.
 */
public abstract class AbsBaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
