/*
 * Lists two installation options and opens the matching guide for the tapped one in
 * ACAWebViewActivity, each option mapped to a fixed address. The activity registers itself as the
 * click listener of its two option views. It handles the up button by finishing with a slide-out
 * transition, and it times an analytics page event from onResume to onStop.
 */
package com.veldevan.aftermarket.app.aca;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

public class ACAInstallationTutorialActivity extends CustomTransitionActionBarActivity implements View.OnClickListener {
    /**
     * Fixed addresses passed unchanged to the web view, one for each option handled in onClick.
     */
    private static final String URL_ON_SOCKET = "https://docs.google.com/viewer?url=https://files.example/pdf/AUTO/Tracker/Tracker_installation_OBD.pdf&embedded=true";
    private static final String URL_ON_BATTERY = "https://docs.google.com/viewer?url=https://files.example/pdf/AUTO/Tracker/Tracker_installation_batterie.pdf&embedded=true";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aca_installation_tutorial);
        findViewById(R.id.tv_on_socket).setOnClickListener(this);
        findViewById(R.id.tv_on_battery).setOnClickListener(this);

        // Up navigation is enabled only when the theme supplies an action bar.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Installation Tutorial Screen", true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Installation Tutorial Screen");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home (up) item is handled; any other item returns false, so it is left to other
        // handlers.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                slideOutTransition();
                return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Both options use the same title and differ only in the address they open.
        switch (v.getId()) {
            case R.id.tv_on_socket:
                ACAWebViewActivity.open(this, getString(R.string.action_bar_text_installation), URL_ON_SOCKET);
                break;
            case R.id.tv_on_battery:
                ACAWebViewActivity.open(this, getString(R.string.action_bar_text_installation), URL_ON_BATTERY);
                break;
        }
    }
}
