package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.veldevan.aftermarket.Shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Job 73 (parking meter): the meter started with a 15-minute reminder runs in its service; with 15 minutes left the
 * reminder is posted, and tapping it, with the app closed, opens the parking meter on the time left, once: back goes home.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingMeterTest {

    @Test
    public void reminderTappedOpensTheRunningMeter() throws Exception {
        Shell shell = new Shell();
        shell.start();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        shell.command("menu Parking meter");
        shell.command("tap segmented_3");
        assertTrue(shell.command("tap button_timer").contains("\"Time left\""));
        shell.command("back");
        shell.command("back");
        assertTrue(shell.command("notification").contains(" Aftermarket: The parking meter is running."));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).plusSeconds(2));
        // beside the recording service's ongoing notification (driver has a SmartDrive unit)
        Matcher posted = Pattern.compile("(\\d+) Aftermarket: Your parking time ends in 15 minutes.").matcher(shell.command("notification"));
        assertTrue(posted.find());
        String screen = shell.command("notification " + posted.group(1));
        assertEquals("ParkingMeterActivity", shell.current().getClass().getSimpleName());
        assertTrue(screen, screen.contains("timer_text AppCompatTextView \"14:5"));
        screen = shell.command("back");
        assertTrue(screen, screen.startsWith("== the home screen"));
    }
}
