/*
 * Opens one activity from each feature package under Robolectric and checks that its content view
 * has at least one child. It then opens the AR screen with an intent built by ARActivity's
 * companion for a single location item. The names are resolved by reflection under
 * com.veldevan.aftermarket.app, so a moved or renamed screen fails at Class.forName rather than at
 * compile time.
 */
package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.veldevan.aftermarket.app.ar.ARActivity;
import com.veldevan.aftermarket.app.location.LocationItem;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One screen of each feature package opens and shows its layout (resources part 2). */
@RunWith(RobolectricTestRunner.class)
public class FeatureScreensTest {

    @Test
    public void oneScreenOfEachFeaturePackageOpens() throws Exception {
        String[] screens = {
                "aca.ACAInstallationTutorialActivity", "after_market.PickTaskActivity",
                "camera.CameraActivity", "fuel.FuelEntryActivity", "heritage.HeritageTrialSummaryActivity",
                "login2.Login2Activity", "restrata.RestrataPaymentHistoryActivity", "shares_screen.SharesActivity",
                "sura.SuraLoginActivity", "voice_control.VoiceControlActivity", "diagnostics.RDRequestActivity",
        };
        for (String screen : screens) {
            // asSubclass throws ClassCastException for a class that is not an Activity.
            Class<? extends Activity> type = Class.forName("com.veldevan.aftermarket.app." + screen).asSubclass(Activity.class);
            // setup() drives the activity through create, start, post-create, resume and visible.
            Activity activity = Robolectric.buildActivity(type).setup().get();
            View content = activity.findViewById(android.R.id.content);
            // The screen name is passed as the assertion message, so a failure names the activity.
            assertNotNull(screen, content);
            assertTrue(screen, ((ViewGroup) content).getChildCount() > 0);
        }
        // the AR guidance opens from the location screen with the items it shows
        ArrayList<LocationItem> items = new ArrayList<>();
        // The item's id "101" is the same one passed to getActivityIntent.
        items.add(new LocationItem("101", "My car", LocationItem.Type.MY_CAR, "Main Street 1", "now", new double[]{59.33, 18.06}));
        Activity ar = Robolectric.buildActivity(ARActivity.class,
                ARActivity.Companion.getActivityIntent(RuntimeEnvironment.getApplication(), "101", items)).setup().get();
        assertTrue(((ViewGroup) ar.findViewById(android.R.id.content)).getChildCount() > 0);
    }
}
