package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veldevan.aftermarket.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The score gauge builds itself from view_speedometer; the trip list screen holds what TripFragment looks up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScoreLayoutsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void speedometerShowsTheScoreAndTurnsTheNeedle() {
        SpeedometerView view = new SpeedometerView(context);
        view.setScore(70);
        assertEquals("70", ((TextView) view.findViewById(R.id.score_textView)).getText().toString());
        // 70 lies in the second range: 46 + 43 * 5/9 - 90 degrees
        assertEquals(-20.1f, ((ImageView) view.findViewById(R.id.needle_imageView)).getRotation(), 0.1f);
    }

    @Test
    public void tripListScreenHasTheListTheDateBarAndBothRefreshLayouts() {
        View root = LayoutInflater.from(context).inflate(R.layout.fragment_trips, null);
        assertTrue(root.findViewById(android.R.id.list) instanceof ListView);
        assertTrue(root.findViewById(R.id.date_text_view) instanceof TextView);
        assertTrue(root.findViewById(R.id.swipe_refresh_layout) instanceof SwipeRefreshLayout);
        assertEquals(View.GONE, root.findViewById(R.id.swipe_refresh_layout_empty).getVisibility());
    }
}
