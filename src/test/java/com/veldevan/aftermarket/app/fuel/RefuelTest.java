/*
 * Enters a refuel from the Fuel screen by scanning a receipt. VisionHost supplies the receipt
 * text, and the test picks the litres and the date by tapping their heights on the shown photo. It
 * then checks that the form is filled and that the saved entry reaches the portal stub. NATIVE
 * graphics mode is set at class level, so the photo has real bounds and a real image matrix.
 */
package com.veldevan.aftermarket.app.fuel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.widget.EditText;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.stubs.StubServers;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.host.VisionHost;

/** Jobs 60 and 61: a refuel entered from the Fuel screen, its litres and date read off a photographed receipt, is saved at the portal. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RefuelTest {

    @Test
    public void scannedReceiptFillsTheRefuelFormWhichIsSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so no permission dialog stands between the scan button and the
        // capture.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Formatted with the device's own date format, so the string matches the form's date field
        // exactly.
        LocalDate filled = LocalDate.now().minusDays(2);
        String date = DateFormat.getDateFormat(app).format(filled.toDate());
        VisionHost.showText("ESSO PART-DIEU\n\n38.20\n\n" + date);

        Shell shell = new Shell();
        shell.start();
        // Sign-in is skipped when an earlier test in the JVM has left the app signed in.
        if (!shell.current().getClass().getSimpleName().equals("MainActivity")) {
            shell.signIn("driver", "drive2026");
        }
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        shell.command("menu Fuel");
        shell.command("tap btn_refueling_welcome");
        shell.command("tap fuel_entry_scan_button");
        shell.command("tap captureButton");
        // Gives text recognition time to finish before the scanned-receipt screen is checked.
        shell.command("wait 2");
        assertEquals("ScannedReceiptActivity", shell.current().getClass().getSimpleName());
        shell.command("tap tv_got_it"); // the scanning tip's dialog

        // the litres are on the second of the three printed lines, the date on the third (rows 2 and 4 of 6)
        tapPhoto(shell.current(), 2.4f / 6);
        // 2.4/6 is 0.4 of the height, just inside row 2 (0.333 to 0.5), clear of its edges.
        shell.command("tap btn_next");
        // 4.4/6 is about 0.733 of the height, inside row 4 (0.667 to 0.833).
        tapPhoto(shell.current(), 4.4f / 6);
        shell.command("tap btn_next");
        Activity form = shell.current();
        assertEquals("FuelEntryActivity", form.getClass().getSimpleName());
        assertEquals("38.20", ((EditText) form.findViewById(R.id.fuel_entry_amount)).getText().toString());
        assertEquals(date, ((EditText) form.findViewById(R.id.fuel_entry_date)).getText().toString());

        shell.command("type fuel_entry_odometer 48650");
        shell.command("tap fuel_entry_save_button");
        shell.settle(2000);
        JsonArray entries = StubServers.portalData("FuelEntries");
        // The newly saved entry is taken as the last element of the stub's list.
        JsonObject saved = entries.get(entries.size() - 1).getAsJsonObject();
        assertEquals(38.2, saved.get("Amount").getAsDouble(), 0.001);
        assertEquals(48650, saved.get("Odometer").getAsInt());
        // startsWith allows a time after the date; Joda's LocalDate.toString gives the yyyy-MM-dd
        // form.
        assertTrue(saved.get("FillDate").getAsString(), saved.get("FillDate").getAsString().startsWith(filled.toString()));
    }

    /** A tap on the receipt photo at this height (a fraction of the picture), across its middle. */
    private static void tapPhoto(Activity receipt, float y) {
        PhotoView photo = receipt.findViewById(R.id.iv_photo);
        // Drawable bounds are in image pixels, before any scaling.
        RectF shown = new RectF(photo.getDrawable().getBounds());
        // The image matrix maps them to where the picture is drawn inside the view's content area.
        photo.getImageMatrix().mapRect(shown);
        // The matrix leaves out padding, so the rectangle is shifted to view coordinates.
        shown.offset(photo.getPaddingLeft(), photo.getPaddingTop());
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent, at the picture's horizontal middle; with top 100, height 600
        // and y 0.4, it lands at 340.
        photo.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, shown.centerX(), shown.top + shown.height() * y, 0));
    }
}
