package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertTrue;

import com.veldevan.aftermarket.Shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 51 (current trip): after driver's first sign-in, the recording service's notification opens the current trip,
 * whose manual trip counts the distance driven. Alone in its JVM: the portal client keeps the units of an earlier
 * test's sign-in, which the app's start would then know.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentTripTest {

    @Test
    public void theRecordingNotificationOpensTheCurrentTripWhichCountsTheDistance() throws Exception {
        Shell shell = new Shell();
        shell.start();
        shell.signIn("driver", "drive2026");
        shell.command("notification 0");
        shell.command("tap record_button");
        assertTrue(shell.command("drive").contains("distanceTextView AppCompatTextView \"0.66 km\""));
    }
}
