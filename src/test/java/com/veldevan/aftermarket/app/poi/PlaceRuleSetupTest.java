package com.veldevan.aftermarket.app.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.app.poi.db.PNDatabase;
import com.veldevan.aftermarket.app.poi.db.entities.PNLocation;
import com.veldevan.aftermarket.app.poi.db.entities.PNRule;
import com.veldevan.stubs.StubServers;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 29-31: from the side menu, a new place and an arrival rule for it, then the rule switched off; PNDatabase and the portal stub follow. */
// a tall screen: the rules list shows all its sections at once
@Config(qualifiers = "w411dp-h2000dp")
@RunWith(RobolectricTestRunner.class)
public class PlaceRuleSetupTest {

    /** Runs once the app's own classes are all in the build (see the pom's exclusion list). */
    @BeforeClass
    public static void appIsJoined() {
        for (String name : new String[]{"app.MyApplication", "app.MainActivity", "app.poi.RulesDefinitionFragment", "app.poi.AddLocationActivity"}) {
            try {
                Class.forName("com.veldevan.aftermarket." + name);
            } catch (ClassNotFoundException e) {
                Assume.assumeNoException(name + " is not in the build yet", e);
            }
        }
    }

    @Test
    public void aNewPlaceAndItsArrivalRuleAreStoredLocallyAndOnThePortalThenSwitchedOff() throws Exception {
        Shell shell = placeWithArrivalRule();

        PNDatabase db = PNDatabase.getInstance(shell.current());
        List<PNLocation> places = off(() -> db.getLocationDao().getAll());
        assertEquals(1, places.size());
        assertEquals("Home", places.get(0).name);
        List<PNRule> stored = off(() -> db.getRuleDao().getAll());
        assertEquals(1, stored.size());
        assertEquals(places.get(0).id, stored.get(0).primaryLocationId);
        assertEquals(1, stored.get(0).ruleId);

        JsonObject place = StubServers.portalItem("Places", "Id", places.get(0).id);
        assertEquals("Home", place.get("Name").getAsString());
        JsonObject rule = StubServers.portalItem("PlaceRules", "Id", stored.get(0).id);
        assertEquals(stored.get(0).vehicleId, rule.get("PolicyVehicleUnitId").getAsLong());
        assertEquals(places.get(0).id, rule.getAsJsonObject("Params").get("PlaceId").getAsLong());
        // with the rule saved, the screen shows the places and their rules (job 31): the rule switched off
        assertNotNull(fragment(shell, "PlacesFragment"));
        RecyclerView list = shell.current().findViewById(R.id.places_recycler_view);
        SwitchCompat ruleSwitch = null;
        for (int i = 0; i < list.getChildCount() && ruleSwitch == null; i++) {
            SwitchCompat s = list.getChildAt(i).findViewById(R.id.item_switch);
            if (s != null && s.getVisibility() == View.VISIBLE && s.isChecked()) ruleSwitch = s;
        }
        assertNotNull("no rule shown", ruleSwitch);
        // a finger on the switch: the screen reacts to pressed switches only
        shell.command("tap item_switch");
        shell.settle(1500);

        stored = off(() -> db.getRuleDao().getAll());
        assertEquals(1, stored.size());
        assertFalse(stored.get(0).enabled);
        rule = StubServers.portalItem("PlaceRules", "Id", stored.get(0).id);
        assertFalse(rule.get("IsEnabled").getAsBoolean());
    }

    /** Job 30: one Save of an arrival rule for two vehicles at two places stores the four rules, then lists them. */
    @Test
    public void oneSaveForTwoVehiclesAtTwoPlacesStoresTheFourRules() throws Exception {
        Shell shell = new Shell();
        shell.startSignedOut();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        shell.command("menu Place notifications");
        // the process's PNDatabase keeps the place of a case before in this JVM: deleted, the rules screen shows
        if (shell.screen().contains("places_recycler_view")) {
            shell.settle(1000);
            shell.command("tap delete_button");
            shell.command("tap OK");
            shell.settle(2000);
        }
        shell.command("tap Notify me when arriving");
        PNDatabase db = PNDatabase.getInstance(shell.current());
        int before = off(() -> db.getRuleDao().getAll()).size();
        RecyclerView rules = shell.current().findViewById(R.id.rules_recycler_view);
        switchOn(row(rules, "Family car (FG-123-HK)"));
        switchOn(row(rules, "City car (GB-456-LM)"));
        shell.settle(1000);
        newPlace(shell, "Office", 45.761, 4.852);
        newPlace(shell, "Gym", 45.764, 4.832);
        switchOn(row(rules, "Office"));
        switchOn(row(rules, "Gym"));
        shell.settle(1000);
        shell.command("tap save_button");
        shell.settle(3000);

        assertEquals(before + 4, off(() -> db.getRuleDao().getAll()).size());
        assertNotNull(fragment(shell, "PlacesFragment"));
    }

    /** Signs in, opens the rules screen from the side menu and saves an arrival rule for a new place "Home". */
    private static Shell placeWithArrivalRule() throws Exception {
        Shell shell = new Shell();
        shell.start();
        if (shell.screen().contains("username")) {
            shell.signIn("driver", "drive2026");
        }
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        shell.command("menu Place notifications");

        // quick definition "arriving": vehicles open; picking one opens the places
        shell.command("tap Notify me when arriving");
        RecyclerView rules = shell.current().findViewById(R.id.rules_recycler_view);
        switchOn(firstUnchecked(rules));
        shell.settle(1000);

        newPlace(shell, "Home", 45.75, 4.85);

        switchOn(row(rules, "Home"));
        shell.settle(1000);
        shell.command("tap save_button");
        shell.settle(3000);
        return shell;
    }

    /** A new place from the rules screen: the map's tap (the host's part) sets the center. */
    private static void newPlace(Shell shell, String name, double lat, double lng) throws Exception {
        shell.command("tap New place");
        Activity addLocation = shell.current();
        assertEquals("AddLocationActivity", addLocation.getClass().getSimpleName());
        shell.command("type etext_name " + name);
        Field listener = addLocation.getClass().getDeclaredField("onMapClickListener");
        listener.setAccessible(true);
        ((GoogleMap.OnMapClickListener) listener.get(addLocation)).onMapClick(new LatLng(lat, lng));
        shell.settle(1000); // the map moves there and the radius follows the circle
        shell.command("tap btn_save");
        shell.settle(3000);
        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
    }

    /** Room refuses the main thread, as the app's own callers know. */
    private static <T> T off(Callable<T> read) throws Exception {
        return Executors.newSingleThreadExecutor().submit(read).get();
    }

    private static void switchOn(View row) {
        ((SwitchCompat) row.findViewById(R.id.item_switch)).setChecked(true);
    }

    private static View firstUnchecked(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            SwitchCompat s = list.getChildAt(i).findViewById(R.id.item_switch);
            if (s != null && s.getVisibility() == View.VISIBLE && !s.isChecked()) return list.getChildAt(i);
        }
        throw new AssertionError("no row to pick");
    }

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.child_title_text_view);
            if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    private static Fragment fragment(Shell shell, String name) {
        for (Fragment f : ((FragmentActivity) shell.current()).getSupportFragmentManager().getFragments()) {
            if (f.getClass().getSimpleName().equals(name)) return f;
        }
        return null;
    }
}
