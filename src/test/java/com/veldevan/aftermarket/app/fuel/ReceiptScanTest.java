package com.veldevan.aftermarket.app.fuel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.github.chrisbanes.photoview.PhotoView;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.camera.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubs.host.VisionHost;

/**
 * Job 61 (receipt OCR): a receipt photographed in CameraActivity is scanned in ScannedReceiptActivity; a tap on a
 * recognised line copies it into the field asked for, and the filled fields are the screen's result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptScanTest {

    @Test
    public void photographedReceiptIsScannedIntoTheAskedFields() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VisionHost.showText("ESSO PART-DIEU\n\nTOTAL 42.50 EUR");

        FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CameraActivity.Companion.open(caller, 1, "Receipt", null, null, null);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        camera.findViewById(R.id.captureButton).performClick();
        String file = shadowOf(camera).getResultIntent().getStringExtra(CameraActivity.KEY_FILE_NAME);

        Intent scan = new Intent(app, ScannedReceiptActivity.class)
                .putExtra(ScannedReceiptActivity.KEY_FILE_NAME, file)
                .putExtra(ScannedReceiptActivity.KEY_FIELDS, new String[]{"Total"});
        ScannedReceiptActivity receipt = Robolectric.buildActivity(ScannedReceiptActivity.class, scan).setup().get();
        for (int i = 0; i < 200 && receipt.getTexts().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals(2, receipt.getTexts().size());

        // the second block sits on the third of four text rows
        PhotoView photo = receipt.findViewById(R.id.iv_photo);
        RectF shown = new RectF(photo.getDrawable().getBounds());
        photo.getImageMatrix().mapRect(shown);
        shown.offset(photo.getPaddingLeft(), photo.getPaddingTop());
        long now = SystemClock.uptimeMillis();
        photo.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                shown.left + shown.width() * 0.3f, shown.top + shown.height() * 0.6f, 0));
        assertEquals("TOTAL 42.50 EUR", ((EditText) receipt.findViewById(R.id.etext_value)).getText().toString());

        receipt.findViewById(R.id.btn_next).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(receipt).getResultCode());
        Map<String, String> fields = new HashMap<>();
        fields.put("Total", "TOTAL 42.50 EUR");
        assertEquals(fields, shadowOf(receipt).getResultIntent().getSerializableExtra(ScannedReceiptActivity.KEY_FIELDS));
    }
}
