package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.app.notifications.db.NotificationsDb;
import com.veldevan.aftermarket.app.notifications.model.Notification;

import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 51 (current trip): after driver's first sign-in, the recording service's notification opens the current trip,
 * whose manual trip counts the distance driven; job 35: the local feed lists that trip's start once. Alone in its JVM:
 * the portal client keeps the units of an earlier test's sign-in, which the app's start would then know.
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
        shell.command("tap record_button");
        shell.settle(2000);
        // job 35: the trip once in the local feed
        int started = 0;
        for (Notification n : Executors.newSingleThreadExecutor().submit(() -> NotificationsDb.Companion.getInstance().notificationDao().getAll()).get())
            if (n.getType() == Notification.Type.TRIP_START) started++;
        assertEquals(1, started);
    }
}
