/*
 * Drives RuleTimePickerActivity from the intent its companion builds. A repeating 09:00 to 17:30
 * Monday range with index 2 goes in, and the screen's time labels, repeat switch and day toggles
 * are checked. Tuesday is then switched on and the save menu action is fired. The activity must
 * finish with RESULT_OK and hand back the edited range and the same index as intent extras.
 */
package com.veldevan.aftermarket.app.poi.ruleDetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SwitchCompat;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.poi.db.entities.PNTimeRange;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** The time window screen of a place rule: shows the range it is given, edits its days, saves it back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RuleTimePickerScreenTest {

    @Test
    public void showsTheRangeAndSavesTheDaysPicked() {
        PNTimeRange range = new PNTimeRange();
        range.startTime = 9 * 3600;
        // 17 * 3600 + 30 * 60 = 63000 seconds after midnight, shown as 17:30.
        range.endTime = 17 * 3600 + 30 * 60;
        range.repeating = true;
        range.addDay(Calendar.MONDAY);
        // The index 2 travels with the range and must come back unchanged in the result intent.
        Intent intent = RuleTimePickerActivity.Companion.getActivityIntent(RuntimeEnvironment.getApplication(), range, 2);

        // setup() takes the activity through create, start and resume, so the views are filled
        // before they are read.
        RuleTimePickerActivity activity = Robolectric.buildActivity(RuleTimePickerActivity.class, intent).setup().get();

        assertEquals(time(9, 0), ((TextView) activity.findViewById(R.id.startTime_textView)).getText().toString());
        assertEquals(time(17, 30), ((TextView) activity.findViewById(R.id.endTime_textView)).getText().toString());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.repeat_switch)).isChecked());
        assertTrue(((ToggleButton) activity.findViewById(R.id.m_toggleButton)).isChecked());
        ToggleButton tuesday = activity.findViewById(R.id.t_toggleButton);
        assertFalse(tuesday.isChecked());

        // performClick flips the toggle to checked and runs any click listener, as a tap would.
        tuesday.performClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        PNTimeRange saved = result.getParcelableExtra(RuleTimePickerActivity.EXTRA_TIME_RANGE);
        // The expected list is ordered, so the saved days must be Monday then Tuesday.
        assertEquals(Arrays.asList(Calendar.MONDAY, Calendar.TUESDAY), saved.days);
        // The default of -1 makes a missing index extra fail the check instead of matching.
        assertEquals(2, result.getIntExtra(RuleTimePickerActivity.EXTRA_TIME_RANGE_INDEX, -1));
    }

    /**
     * Formats today's date at the given hour and minute in the default locale's short time style,
     * so the expected label matches whether the locale uses a 12-hour or a 24-hour clock.
     */
    private static String time(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(calendar.getTime());
    }
}
