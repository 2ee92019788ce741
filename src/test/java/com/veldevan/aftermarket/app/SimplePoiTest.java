package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.CompoundButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.app.poi.db.PNDatabase;
import com.veldevan.aftermarket.app.poi.db.entities.PNLocation;
import com.veldevan.aftermarket.app.poi.db.entities.PNRule;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 29: a simple place from the "Places" screen, stored on the phone with its arrive and leave rules. */
@RunWith(RobolectricTestRunner.class)
public class SimplePoiTest {

    /** Runs once the app's own classes are all in the build (see the pom's exclusion list). */
    @BeforeClass
    public static void appIsJoined() {
        for (String name : new String[]{"MyApplication", "MainActivity", "PoiListFragment", "PoiDetailsActivity"}) {
            try {
                Class.forName("com.veldevan.aftermarket.app." + name);
            } catch (ClassNotFoundException e) {
                Assume.assumeNoException(name + " is not in the build yet", e);
            }
        }
    }

    @Test
    public void aNewPlaceIsStoredWithItsArriveAndLeaveRules() throws Exception {
        Shell shell = new Shell();
        shell.start();
        shell.command("type username driver");
        shell.command("type password drive2026");
        shell.command("tap login_button");
        shell.settle(3000);
        shell.command("menu Places");
        shell.command("tap btn_new");
        Activity details = shell.current();
        assertEquals("PoiDetailsActivity", details.getClass().getSimpleName());

        shell.command("type etext_name Office");
        // the map's tap (the host's part) sets the center
        Field listener = details.getClass().getDeclaredField("mOnMapClickListener");
        listener.setAccessible(true);
        ((GoogleMap.OnMapClickListener) listener.get(details)).onMapClick(new LatLng(45.76, 4.83));
        boolean arriving = ((CompoundButton) details.findViewById(R.id.switch_arriving)).isChecked();
        boolean leaving = ((CompoundButton) details.findViewById(R.id.switch_leaving)).isChecked();
        shell.command("tap btn_save");
        shell.settle(2000);

        PNDatabase db = PNDatabase.getInstance(details);
        List<PNLocation> places = Executors.newSingleThreadExecutor().submit(() -> db.getLocationDao().getAll()).get();
        assertEquals(1, places.size());
        assertEquals("Office", places.get(0).name);
        List<PNRule> rules = Executors.newSingleThreadExecutor().submit(() -> db.getRuleDao().getAll()).get();
        assertEquals(2, rules.size());
        for (PNRule rule : rules) {
            assertEquals(places.get(0).id, rule.primaryLocationId);
            assertEquals(rule.ruleId == 1 ? arriving : leaving, rule.enabled);
        }
    }
}
