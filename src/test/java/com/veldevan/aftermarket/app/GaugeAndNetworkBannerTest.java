/*
 * Checks two views on their own under Robolectric. The score gauge is built on the application
 * context and given a score, then its text and needle rotation are read. The no-network fragment
 * is attached to a bare activity, and the shadowed ConnectivityManager's active network is removed
 * and then restored. After each network change the main looper is advanced six seconds, so
 * whatever the fragment has scheduled there runs before the banner's visibility is checked.
 */
package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.veldevan.aftermarket.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Views that build on this package's layouts: the score gauge and the no-network banner. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GaugeAndNetworkBannerTest {

    @Test
    public void speedometerShowsTheScoreAndTurnsTheNeedle() {
        // No activity is needed: the gauge inflates its own layout from the application context.
        SpeedometerView view = new SpeedometerView(RuntimeEnvironment.getApplication());
        // The one call sets both the score label and the needle angle. For 70 the angle is 46 +
        // 23.9 - 90, which gives about -20.1, checked to within 0.1 degree.
        view.setScore(70);
        assertEquals("70", ((TextView) view.findViewById(R.id.score_textView)).getText().toString());
        // 70 lies in the second range: 46 + 43 * 5/9 - 90 degrees
        assertEquals(-20.1f, ((ImageView) view.findViewById(R.id.needle_imageView)).getRotation(), 0.1f);
    }

    @Test
    public void networkBannerShowsWhileOfflineAndGoesWhenTheNetworkIsBack() {
        // setup() takes the activity through create, start and resume, so the fragment can be
        // committed at once.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NoNetworkFragment fragment = new NoNetworkFragment();
        // commitNow makes the view exist before requireView is called, and a commit would only
        // queue the transaction.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View banner = fragment.requireView().findViewById(R.id.error_view);
        // Robolectric starts with an active network, so the banner begins hidden.
        assertEquals(View.GONE, banner.getVisibility());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original NetworkInfo is kept so the same object can be put back afterwards.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is how the shadow reports no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(activity.getString(R.string.no_network_error),
                ((TextView) fragment.requireView().findViewById(R.id.error_textView)).getText().toString());

        // Restoring the saved info, then idling again, must hide the banner once more.
        shadowOf(cm).setActiveNetworkInfo(online);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(View.GONE, banner.getVisibility());
    }
}
