// Stands in for the phone's own apps that the app hands work to, which Robolectric's phone lacks: the phone app's
// dialer (DIAL and CALL of tel: numbers), the camera app (IMAGE_CAPTURE: a picture of what is in front of the camera,
// VisionHost.showText, kept in DCIM/Camera and written to EXTRA_OUTPUT, or handed back small in the "data" extra), the
// gallery (PICK of images: the pictures on the phone's storage), the system's chooser (the apps for EXTRA_INTENT and
// EXTRA_INITIAL_INTENTS), the BankID app (BankIdApp) and the mail app's inbox (the mails the portal stub sent).
// install() puts them on the phone. For the intent that opened one of them, choices() is what its screen offers and
// choose() the user tapping one: it opens the next app (the chooser), or the app closes with a result for the app
// that started it.
package stubs.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PhoneApps {
    public static final String DIALER = "com.android.dialer";
    public static final String CAMERA = "com.android.camera2";
    public static final String GALLERY = "com.android.gallery3d";
    public static final String CHOOSER = "android";
    private static final String TAKE_PICTURE = "Take picture";
    private static final String IDENTIFY = "Identify";
    private static final Map<String, String> LABELS = new HashMap<>();

    static {
        LABELS.put(DIALER, "Phone");
        LABELS.put(CAMERA, "Camera");
        LABELS.put(GALLERY, "Gallery");
        LABELS.put(CHOOSER, "Choose an app");
        LABELS.put(BankIdApp.PACKAGE, "BankID");
    }

    /** What the user's tap does in the app in front: opens the next app, or closes this one with a result. */
    public static final class Step {
        public final Intent next;
        public final int resultCode;
        public final Intent data;

        private Step(Intent next, int resultCode, Intent data) {
            this.next = next;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    private PhoneApps() {
    }

    /** Puts the dialer, the camera app, the gallery, the chooser and the BankID app on the phone. */
    public static void install(Context context) {
        ShadowPackageManager pm = Shadows.shadowOf(context.getPackageManager());
        add(pm, DIALER, filter(Intent.ACTION_DIAL, "tel", null), filter(Intent.ACTION_CALL, "tel", null));
        add(pm, CAMERA, filter(MediaStore.ACTION_IMAGE_CAPTURE, null, null));
        add(pm, GALLERY, filter(Intent.ACTION_PICK, null, "image/*"));
        add(pm, CHOOSER, filter(Intent.ACTION_CHOOSER, null, null));
        BankIdApp.install(context);
    }

    private static IntentFilter filter(String action, String scheme, String type) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null)
            filter.addDataScheme(scheme);
        try {
            if (type != null)
                filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        return filter;
    }

    private static void add(ShadowPackageManager pm, String pkg, IntentFilter... filters) {
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        if (pm.getIntentFiltersForActivity(main).isEmpty()) {
            for (IntentFilter filter : filters)
                pm.addIntentFilterForActivity(main, filter);
        }
    }

    /** The name of the app (of this phone's) that the intent opens, or null if it opens none of them. */
    public static String label(Context context, Intent opened) {
        ResolveInfo app = context.getPackageManager().resolveActivity(opened, 0);
        if (app != null && app.activityInfo.packageName.equals(CHOOSER) && opened.getCharSequenceExtra(Intent.EXTRA_TITLE) != null)
            return opened.getCharSequenceExtra(Intent.EXTRA_TITLE).toString();
        return app == null ? null : LABELS.get(app.activityInfo.packageName);
    }

    /** What the screen of the app that the intent opened offers to tap. */
    public static List<String> choices(Context context, Intent opened) {
        List<String> choices = new ArrayList<>();
        String app = context.getPackageManager().resolveActivity(opened, 0).activityInfo.packageName;
        if (app.equals(CAMERA)) {
            choices.add(TAKE_PICTURE);
        } else if (app.equals(BankIdApp.PACKAGE)) {
            choices.add(IDENTIFY);
        } else if (app.equals(GALLERY)) {
            for (File picture : pictures(Environment.getExternalStorageDirectory(), new ArrayList<>()))
                choices.add(Environment.getExternalStorageDirectory().toURI().relativize(picture.toURI()).getPath());
        } else if (app.equals(CHOOSER)) {
            for (Intent offered : offered(context, opened))
                choices.add(label(context, offered));
        }
        return choices;
    }

    /** The user taps this choice (or the first that starts so) in the app that the intent opened. */
    public static Step choose(Context context, Intent opened, String tapped) throws Exception {
        String choice = null;
        for (String c : choices(context, opened)) {
            if (choice == null && c.startsWith(tapped) || c.equals(tapped))
                choice = c;
        }
        if (choice == null)
            throw new IllegalArgumentException("no " + tapped + " in " + label(context, opened));
        String app = context.getPackageManager().resolveActivity(opened, 0).activityInfo.packageName;
        if (app.equals(CHOOSER)) {
            for (Intent offered : offered(context, opened)) {
                if (choice.equals(label(context, offered)))
                    return new Step(offered, 0, null);
            }
        }
        if (app.equals(BankIdApp.PACKAGE)) {
            BankIdApp.sign(opened);
            return new Step(null, Activity.RESULT_OK, null);
        }
        if (app.equals(GALLERY)) {
            return new Step(null, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), choice))));
        }
        // the camera: a picture of 1600 x 1200, kept in the phone's photos (DCIM/Camera) and written into the file asked
        // for, else handed back small in the result
        Uri output = opened.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] picture = CameraHost.picture(1600, 1200);
        File photos = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        photos.mkdirs();
        Files.write(new File(photos, new SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss'.jpg'", Locale.US).format(new Date())).toPath(), picture);
        if (output == null) {
            Bitmap small = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(picture, 0, picture.length), 160, 120, true);
            return new Step(null, Activity.RESULT_OK, new Intent().putExtra("data", small));
        }
        try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
            out.write(picture);
        }
        return new Step(null, Activity.RESULT_OK, null);
    }

    /** The intents a chooser offers: its initial ones, then the apps for its intent. */
    private static List<Intent> offered(Context context, Intent chooser) {
        List<Intent> offered = new ArrayList<>();
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        if (initial != null) {
            for (Parcelable p : initial)
                offered.add((Intent) p);
        }
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        if (target != null)
            offered.add(target);
        offered.removeIf(i -> context.getPackageManager().resolveActivity(i, 0) == null);
        return offered;
    }

    private static List<File> pictures(File dir, List<File> found) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory())
                    pictures(f, found);
                else if (f.getName().matches("(?i).*\\.(jpe?g|png)"))
                    found.add(f);
            }
        }
        return found;
    }

    /** The mail app's inbox: the mails the portal sent, oldest first, each as "To, Subject" and its text. */
    public static List<String> inbox() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("https://portal.example/stub/data/Outbox").openConnection();
        List<String> mails = new ArrayList<>();
        try (InputStream in = c.getInputStream()) {
            for (JsonElement e : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject mail = e.getAsJsonObject();
                mails.add("To: " + mail.get("To").getAsString() + ", " + mail.get("Sent").getAsString() + ": "
                        + mail.get("Subject").getAsString() + "\n" + mail.get("Body").getAsString());
            }
        }
        return mails;
    }
}
