package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.veldevan.aftermarket.Shell;
import com.veldevan.mhub.app.SCPSmartDriveManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Trips. Jobs 19-20: the SmartDrive logbook's unsent trips, recorded on the phone, under their day's header with "Send all
 * trips" and "Join trips"; one removed, the other sent, then listed by the portal with its start and end addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class TripsLogbookTest {

    @Test
    public void unsentTripsAreListedUnderTheirDayWithSendAllAndJoinAndSentOnesWithTheirAddresses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the phone's location is on and the app may use it
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        Shell shell = new Shell();
        shell.start();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        // driver's phone unit
        shell.command("drawer right");
        shell.command("tap Weekend car (HJ-789-NP)");
        shell.settle(2000);

        // two drives a few minutes apart, recorded by the phone as the trip screen's record switch starts and stops them
        long time = System.currentTimeMillis();
        drive(shell, time, 45.75);
        drive(shell, time + 120_000, 45.76);

        String screen = shell.command("menu Trips");
        assertTrue(screen, screen.contains("date_text_view") && screen.contains("\"Send all trips\"") && screen.contains("\"Join trips\""));

        // a trip swiped aside shows its Remove, which deletes it
        assertTrue(shell.command("swipe startLocationTextView left").contains("removeButton AppCompatButton \"Remove\""));
        shell.command("tap Remove");
        assertEquals(1, shell.screen().split("startLocationTextView").length - 1);
        shell.command("tap Send all trips");
        shell.settle(5000);
        // the places of stubs/places.txt nearest to where each drive started and ended
        screen = shell.command("tap segmented_2");
        assertTrue(screen, screen.contains("\"12 Rue des Lilas, Lyon\"") && !screen.contains("N/A"));
    }

    /** One trip: started, 45 fixes a second apart driving north at 54 km/h, stopped. */
    private static void drive(Shell shell, long time, double latitude) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SCPSmartDriveManager.getInstance(app).manualTripStart();
        shell.settle(1000);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 45; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude + i * 0.000135);
            fix.setLongitude(4.85);
            fix.setAccuracy(5);
            fix.setSpeed(15);
            fix.setTime(time + i * 1000L);
            shadowOf(locations).simulateLocation(fix);
            shell.settle(100);
        }
        SCPSmartDriveManager.getInstance(app).manualTripStop();
        shell.settle(1000);
    }
}
