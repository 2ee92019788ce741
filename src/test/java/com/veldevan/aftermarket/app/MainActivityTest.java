/*
 * Walks the whole side menu after a real sign-in through the Shell. A class-level assumption skips
 * the test while any of the app's core classes cannot be loaded. For each menu row backed by an
 * activity or fragment, the test opens the row and checks what appeared. Activities and dialog
 * fragments are closed with back, plain fragments stay in the content frame, and every row must
 * leave MainActivity current for the next one.
 */
package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.models.NavigationObject;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the launcher to the side menu: sign in on the portal stub, then open every menu entry. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Runs once the app's own classes are all in the build (see the pom's exclusion list). */
    @BeforeClass
    public static void appIsJoined() {
        // The classes are loaded by name so this test still compiles when any of them is absent.
        for (String name : new String[]{"MyApplication", "SplashActivity", "LoginActivity", "MainActivity"}) {
            try {
                Class.forName("com.veldevan.aftermarket.app." + name);
            } catch (ClassNotFoundException e) {
                // assumeNoException marks the whole class as skipped rather than failed.
                Assume.assumeNoException(name + " is not in the build yet", e);
            }
        }
    }

    @Test
    public void signInOpensMainActivityAndEveryMenuEntryOpensItsScreen() throws Exception {
        Shell shell = new Shell();
        shell.start();
        // Without a stored sign-in, start() lands on the login screen.
        assertEquals("LoginActivity", shell.current().getClass().getSimpleName());

        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
        // the password is kept for signing in again, encrypted
        assertFalse(PreferenceManager.getDefaultSharedPreferences(shell.current()).getAll().containsValue("drive2026"));

        ListView menu = shell.menuList();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            NavigationObject item = (NavigationObject) menu.getAdapter().getItem(i);
            // Rows with no id, or whose class is neither a fragment nor an activity, are skipped.
            if (item.id == null || !(Fragment.class.isAssignableFrom(item.itemClass)
                    || Activity.class.isAssignableFrom(item.itemClass))) {
                continue;
            }
            shell.openMenuRow(i);
            // The settle gives the opened screen time to be created before it is checked.
            shell.settle(1500);
            if (Activity.class.isAssignableFrom(item.itemClass)) {
                // An activity entry must make that exact class the current activity, and back
                // returns to the menu's activity.
                assertEquals(item.id, item.itemClass, shell.current().getClass());
                shell.command("back");
            } else if (DialogFragment.class.isAssignableFrom(item.itemClass)) {
                assertNotNull(item.id, ((FragmentActivity) shell.current()).getSupportFragmentManager().findFragmentByTag(item.id));
                shell.command("back");
            } else {
                // Other fragments replace content_frame inside MainActivity, so no back is needed.
                Fragment content = ((FragmentActivity) shell.current()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
                assertEquals(item.id, item.itemClass, content.getClass());
            }
            // Every branch must end in MainActivity, or the next openMenuRow would work on the
            // wrong screen.
            assertEquals(item.id, "MainActivity", shell.current().getClass().getSimpleName());
        }
    }
}
