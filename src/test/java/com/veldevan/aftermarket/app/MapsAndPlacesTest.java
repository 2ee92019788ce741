/*
 * Runs two menu jobs in one app session, because the app's singletons outlive a single test in the
 * JVM. First it checks the cars-and-assets map: the layers panel, the satellite map type and the
 * search suggestions. Then it creates a place with both rules and reads it back from the Room
 * database. openMenuItem finds a menu row by its screen class. The off helper moves each database
 * read to a worker thread and waits for the result.
 */
package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.app.location.LocationFragment;
import com.veldevan.aftermarket.app.poi.Rule;
import com.veldevan.aftermarket.app.poi.db.PNDatabase;
import com.veldevan.aftermarket.app.poi.db.entities.PNLocation;
import com.veldevan.aftermarket.app.poi.db.entities.PNRule;
import com.veldevan.aftermarket.models.NavigationObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.MapsHost;

/** Maps and places. Job 27: the cars & assets map (layers, search); job 29: a simple place with its two rules, saved and listed. */
@RunWith(RobolectricTestRunner.class)
public class MapsAndPlacesTest {

    @Test
    public void theMapSwitchesLayersAndSearchesItsItemsAndASimplePlaceIsSavedWithItsTwoRules() throws Exception {
        // one run of the app for the class: its singletons outlive a test in this JVM
        Shell shell = new Shell();
        // The session starts from the launcher, and the sign-in below leaves a permission dialog
        // to dismiss.
        shell.start();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in

        // job 27
        openMenuItem(shell, LocationFragment.class);
        // The map screen loads its items from the stub, and the settle gives that time to finish.
        shell.settle(3000);

        shell.command("tap layers_button");
        assertEquals(View.VISIBLE, shell.current().findViewById(R.id.layers_view).getVisibility());
        // the map's buttons move up above the panel
        View buttons = shell.current().findViewById(R.id.buttons_container);
        // With the panel open, the buttons' bottom margin must equal the panel height so they sit
        // just above it.
        assertEquals(shell.current().getResources().getDimensionPixelSize(R.dimen.layers_view_height),
                ((RelativeLayout.LayoutParams) buttons.getLayoutParams()).bottomMargin);
        shell.command("tap satellite_layer");
        List<MapsHost.HostMap> maps = MapsHost.maps();
        // The newest recorded map is the one this screen uses, and its map type must now be
        // satellite.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, maps.get(maps.size() - 1).get("MapType"));

        // the search field lists the map's items whose name holds the text
        shell.command("type search_src_text family");
        // Only laid-out children are read, not the adapter, so the check covers the rows actually
        // shown.
        RecyclerView suggestions = shell.current().findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < suggestions.getChildCount(); i++) {
            names.add(((TextView) suggestions.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        // Of the map's items, only one name holds the searched text, so the list has one row.
        assertEquals("[Family car (FG-123-HK)]", names.toString());

        // job 29
        openMenuItem(shell, PoiListFragment.class);
        // The places list needs time to load before its new-place button is tapped.
        shell.settle(1500);
        shell.command("tap btn_new");
        assertEquals("PoiDetailsActivity", shell.current().getClass().getSimpleName());
        shell.command("type etext_name Office");
        shell.command("tap tv_vehicle");
        shell.command("tap Family car (FG-123-HK)");
        // Both switches start off, so one tap each turns on the arrival and the leaving rule.
        shell.command("tap switch_arriving");
        shell.command("tap switch_leaving");
        // the address typed letter by letter, then the suggestion picked
        shell.command("type etext_search Garibald");
        // Each typed stage replaces the field's text, as partial input would. The full address
        // then matches a suggestion, which supplies the coordinates.
        shell.command("type etext_search Garibaldi");
        shell.command("type etext_search 10 Rue Garibaldi, 69003 Lyon, France");
        shell.command("tap btn_save");
        // Saving returns to MainActivity after the writes have had time to complete.
        shell.settle(2000);

        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
        PNDatabase db = PNDatabase.getInstance(shell.current());
        PNLocation office = null;
        // The loop keeps the last place named Office. If none is found, office stays null and the
        // next assertion fails.
        for (PNLocation place : off(() -> db.getLocationDao().getAll())) {
            if (place.name.equals("Office")) office = place;
        }
        // The coordinates come from the picked address suggestion, so they are checked to within a
        // millionth of a degree.
        assertEquals(45.761, office.latitude, 1e-6);
        assertEquals(4.852, office.longitude, 1e-6);
        List<String> rules = new ArrayList<>();
        for (PNRule rule : off(() -> db.getRuleDao().getAll())) {
            // Rules are matched to the place by its generated id, and each is labelled with its
            // enabled state.
            if (rule.primaryLocationId == office.id) rules.add(rule.ruleId + (rule.enabled ? " on" : " off"));
        }
        // Exactly two rules must point at the place, and both must be enabled.
        assertEquals(2, rules.size());
        assertTrue(rules.toString(), rules.contains(Rule.NOTIFY_WHEN_ARRIVING.getRuleEnumId() + " on"));
        assertTrue(rules.toString(), rules.contains(Rule.NOTIFY_WHEN_LEAVING.getRuleEnumId() + " on"));
        // the Places list shows it
        assertTrue(shell.screen(), shell.screen().contains("\"Office\""));
    }

    /** Room refuses the main thread, as the app's own callers know. */
    private static <T> T off(Callable<T> read) throws Exception {
        // Each call submits to a new single-thread executor and blocks on get. A failure in the
        // read comes back wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(read).get();
    }

    private static void openMenuItem(Shell shell, Class<?> screen) throws Exception {
        ListView menu = shell.menuList();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Rows are compared by class identity, and the first matching row is opened.
            if (((NavigationObject) menu.getAdapter().getItem(i)).itemClass == screen) {
                shell.openMenuRow(i);
                return;
            }
        }
        // A screen with no menu row fails the test here instead of silently doing nothing.
        throw new AssertionError("no menu entry for " + screen.getSimpleName());
    }
}
