// Stands in for the text-recognition module of Google Play services (the OCR behind TextRecognizer): the handle
// (com.google.android.gms.internal.vision.zzai) is operational and finds, in the bitmap it is given, the text that a
// test put in front of the camera with showText(): blocks split at blank lines, lines at line breaks, words at spaces,
// laid out in rows over the bitmap. The library's own TextRecognizer.detect() turns them into TextBlocks.
package stubs.host;

import android.graphics.Bitmap;

import com.google.android.gms.internal.vision.zzac;
import com.google.android.gms.internal.vision.zzae;
import com.google.android.gms.internal.vision.zzag;
import com.google.android.gms.internal.vision.zzaj;
import com.google.android.gms.internal.vision.zzp;
import com.google.android.gms.internal.vision.zzw;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "com.google.android.gms.internal.vision.zzai", isInAndroidSdk = false)
public class VisionHost extends ShadowVisionHandle {
    private static String text = "";
    private static Object app; // the text of the test now running (Robolectric makes an Application per test)

    private static synchronized void thisTest() {
        if (app != org.robolectric.RuntimeEnvironment.getApplication()) {
            app = org.robolectric.RuntimeEnvironment.getApplication();
            text = "";
        }
    }

    /** The text printed on what the camera sees next. */
    public static synchronized void showText(String printed) {
        thisTest();
        text = printed == null ? "" : printed;
    }

    /** What the camera sees now (CameraHost draws it into the picture it takes). */
    static synchronized String shownText() {
        thisTest();
        return text;
    }

    @Implementation
    protected zzac[] zza(Bitmap bitmap, zzp frame, zzae options) {
        String[] blocks;
        synchronized (VisionHost.class) {
            thisTest();
            blocks = text.trim().isEmpty() ? new String[0] : text.trim().split("\\n\\s*\\n");
        }
        int rows = 0;
        for (String b : blocks)
            rows += b.split("\\n").length + 1;
        int w = bitmap.getWidth(), rowH = Math.max(1, bitmap.getHeight() / Math.max(1, rows)), margin = w / 20;
        List<zzac> lines = new ArrayList<>();
        int row = 0;
        for (int b = 0; b < blocks.length; b++) {
            String[] ls = blocks[b].split("\\n");
            for (int l = 0; l < ls.length; l++, row++) {
                String line = ls[l].trim();
                int charW = Math.max(1, (w - 2 * margin) / Math.max(1, line.length()));
                zzw box = new zzw(margin, row * rowH, charW * line.length(), rowH * 4 / 5, 0f);
                List<zzaj> words = new ArrayList<>();
                int at = 0;
                for (String word : line.split(" +")) {
                    int start = line.indexOf(word, at);
                    at = start + word.length();
                    zzw wb = new zzw(margin + start * charW, row * rowH, word.length() * charW, rowH * 4 / 5, 0f);
                    words.add(new zzaj(new zzag[0], wb, wb, word, 1f, "und", false));
                }
                lines.add(new zzac(words.toArray(new zzaj[0]), box, box, box, line, 1f, "und", 0, false, b, l));
            }
            row++;
        }
        return lines.toArray(new zzac[0]);
    }
}
