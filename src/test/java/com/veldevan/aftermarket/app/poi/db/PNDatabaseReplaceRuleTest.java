/*
 * Checks that PNDatabase.replaceRule moves a stored rule to a new key. A rule with one location
 * and one time range is inserted under local id 40, loaded as a PNRuleFullSet, edited, and
 * replaced under id 41. The test body runs on a worker thread, and the result is read back through
 * the rule, full-set and time-range DAOs.
 */
package com.veldevan.aftermarket.app.poi.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.veldevan.aftermarket.app.poi.db.entities.PNLocation;
import com.veldevan.aftermarket.app.poi.db.entities.PNRule;
import com.veldevan.aftermarket.app.poi.db.entities.PNTimeRange;
import com.veldevan.aftermarket.app.poi.db.relations.PNRuleFullSet;

import java.util.Calendar;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 31's edit/switch path: the portal answers with a new rule id and the stored rule moves under it with its time ranges. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PNDatabaseReplaceRuleTest {

    @Test
    public void aRuleAndItsTimeRangesMoveToTheIdThePortalGives() throws Throwable {
        // Room refuses the main thread, as the app's callers know (they use coroutines and tasks)
        try {
            // The single-thread executor gives Room a thread other than the main one, and get()
            // blocks until the body ends so the test cannot pass early.
            Executors.newSingleThreadExecutor().submit(() -> {
                replaceRule();
                return null;
            }).get();
        } catch (ExecutionException e) {
            // Rethrowing the cause lets a failed assertion in the worker show up as itself, not
            // wrapped in ExecutionException.
            throw e.getCause();
        }
    }

    private static void replaceRule() {
        PNDatabase db = PNDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The tables are emptied first because the database obtained through getInstance may
        // already hold rows from other tests.
        db.getRuleDao().clear();
        db.getTimeRangeDao().clear();
        db.getLocationDao().clear();
        PNLocation home = new PNLocation();
        home.id = 7;
        home.name = "Home";
        db.getLocationDao().insert(home);
        PNRule rule = new PNRule();
        rule.id = 40;
        rule.ruleId = 4;
        rule.vehicleId = 3;
        rule.primaryLocationId = 7;
        rule.secondaryLocationId = 7;
        rule.enabled = true;
        db.getRuleDao().insert(new PNRule[]{rule});
        PNTimeRange range = new PNTimeRange();
        // The range points at the rule's id 40, not at its ruleId 4.
        range.ruleId = 40;
        // 8 * 3600 = 28800 seconds after midnight, which is 08:00, and the end of 32400 is 09:00.
        range.startTime = 8 * 3600;
        range.endTime = 9 * 3600;
        range.addDay(Calendar.MONDAY);
        db.getTimeRangeDao().insert(range);

        PNRuleFullSet stored = db.getRuleFullSetDao().getRuleById(40);
        // Disabling the loaded copy shows that replaceRule stores the state of the set passed in,
        // not the old row.
        stored.rule.enabled = false;
        db.replaceRule(stored, 41L);

        assertNull(db.getRuleDao().getRuleById(40));
        PNRuleFullSet moved = db.getRuleFullSetDao().getRuleById(41);
        assertEquals(false, moved.rule.enabled);
        assertEquals("Home", moved.getPrimaryLocation().name);
        assertEquals(1, moved.timeRanges.size());
        assertEquals(9 * 3600, moved.timeRanges.get(0).endTime);
        // A single row in the whole table means the range was moved to 41, not copied beside the
        // old one.
        assertEquals(1, db.getTimeRangeDao().getAll().size());
        // the database outlives the test in this JVM: leave it empty for the screens' tests
        db.getRuleDao().clear();
        db.getTimeRangeDao().clear();
        db.getLocationDao().clear();
    }
}
