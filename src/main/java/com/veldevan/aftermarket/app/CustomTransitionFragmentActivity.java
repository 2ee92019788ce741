/*
 * Gives subclasses the same slide-up open and slide-down close transitions as the action-bar base,
 * without the beacon receiver. Its close and transition helpers are protected, so only subclasses
 * can call them.
 */
package com.veldevan.aftermarket.app;

import android.content.Intent;

import com.veldevan.aftermarket.R;

public class CustomTransitionFragmentActivity extends AbsBaseActivity {

    protected void slideInTransition() {
        overridePendingTransition(R.anim.slide_bottom_in, R.anim.fade_back);
    }

    protected void slideOutTransition() {
        overridePendingTransition(R.anim.fade_forward, R.anim.slide_bottom_out);
    }

    protected void closeActivityWithAnimation() {
        finish();
        slideOutTransition();
    }

    public void startActivityWithAnimation(Intent intent) {
        startActivity(intent);
        slideInTransition();
    }

}
