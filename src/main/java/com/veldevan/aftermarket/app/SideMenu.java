/*
 * Wraps a drawer layout so callers can open the left drawer, open the right drawer or close both,
 * without passing gravities themselves.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * MainActivity's sliding menu: the screens list slides in from the left, the vehicle list from
 * the right.
 */
public class SideMenu extends DrawerLayout {

    public SideMenu(Context context) {
        super(context);
    }

    public SideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showContent() {
        closeDrawers();
    }

    public void showMenu() {
        openDrawer(Gravity.LEFT);
    }

    public void showSecondaryMenu() {
        openDrawer(Gravity.RIGHT);
    }

    public boolean isMenuShowing() {
        return isDrawerOpen(Gravity.LEFT) || isDrawerOpen(Gravity.RIGHT);
    }

    /**
     * If either side is open, both close; only from the fully closed state does this open a
     * drawer, and then it is the left one.
     */
    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }
}
