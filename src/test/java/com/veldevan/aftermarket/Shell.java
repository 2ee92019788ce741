package com.veldevan.aftermarket;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.QueuedWork;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.veldevan.aftermarket.models.NavigationObject;
import com.veldevan.portalapiclient.PortalApiClient;
import com.veldevan.stubs.StubServers;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.internal.TextListener;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.AndroidKeyStoreHost;
import stubs.host.ClockHost;
import stubs.host.JobSchedulerHost;
import stubs.host.MapsHost;
import stubs.host.PushHost;
import stubs.host.PhoneApps;
import stubs.host.VisionHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The start command: the app opened from its launcher activity under Robolectric, on the stub
 * servers, driven by commands read from stdin until "quit" (see the README). After each command
 * the screen is printed as text. Tests drive it through command().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class Shell {

    public static void main(String[] args) throws Exception {
        System.setProperty("shell.interactive", "true");
        JUnitCore junit = new JUnitCore();
        junit.addListener(new TextListener(System.err));
        boolean done = junit.run(Shell.class).wasSuccessful();
        if (Boolean.getBoolean("shell.reboot")) {
            // the phone restarts: the app's next process (this command again) on what the phone kept
            List<String> command = new ArrayList<>();
            command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
            command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
            command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), Shell.class.getName()));
            System.exit(new ProcessBuilder(command).inheritIO().start().waitFor());
        }
        System.exit(done ? 0 : 1);
    }

    /**
     * What the start command's phone keeps between its runs (the README names it; delete it for a new phone): the app's
     * data folder (preferences, databases, files), the permissions allowed, its key store, how far the phone's clock runs
     * ahead, and the portal stub's data.
     */
    private static final File PHONE = new File("phone");
    /** How far the phone's clock runs ahead of this machine's: the time `wait` skipped. */
    private long ahead;
    /**
     * The phone was off since the app last ran on it (the start command on a kept phone, `reboot`): the system tells the
     * app it has booted before anything is opened. What the phone's system held for the app (alarms, jobs, geofences) is
     * gone, as after a restart.
     */
    private boolean booted;
    /** The permissions the user allowed on a kept phone. */
    private final List<String> allowed = new ArrayList<>();
    private static boolean providersMade;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** An activity started for a result: its caller and the intent that started it. */
    private final Map<Activity, Map.Entry<Activity, Intent>> callers = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private PermissionsRequest answered;
    private Bitmap frame;
    private PrintStream out = System.out;
    /** The other app of the phone in front (the intent that opened it), and the app's start for a result that led to it. */
    private Intent away;
    private IntentForResult awayFor;
    /** The intents the app sent to other apps, oldest first; the screen shows those since it was last printed. */
    public final List<Intent> outside = new ArrayList<>();
    private int outsideShown;
    private int logShown;
    /** The alarms the app has set, and when each comes due (alarmsDue). */
    private final Map<ScheduledAlarm, Long> alarmsDue = new IdentityHashMap<>();
    /** The toasts, and what each text-to-speech engine said, printed so far. */
    private int toastsShown;
    private final Map<TextToSpeech, Integer> spokenShown = new LinkedHashMap<>();

    @Test
    public void interactive() throws Exception {
        Assume.assumeTrue(System.getProperty("shell.interactive") != null);
        // the app's data folder: the application is made on first use (@LazyApplication), so the phone's can be put there first
        Path data = RuntimeEnvironment.getTempDirectory().createIfNotExists(R.class.getPackage().getName() + "-dataDir");
        restore(data);
        start();
        if (!data.equals(Paths.get(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir))) {
            throw new IllegalStateException("the app's data are not in " + data);
        }
        out.println(screen());
        String line;
        while ((line = readLine()) != null && !line.trim().equals("quit") && !line.trim().equals("reboot")) {
            if (line.trim().isEmpty()) continue;
            try {
                out.println(command(line.trim()));
            } catch (Exception e) {
                out.println("error: " + e);
            }
        }
        keep(data);
        if (line != null && line.trim().equals("reboot")) {
            StubServers.stop();
            System.setProperty("shell.reboot", "true");
        }
    }

    /**
     * The phone as it was left: the app's data, the permissions allowed, its key store, its clock, and the portal with what
     * it was sent.
     */
    private void restore(Path data) throws IOException {
        booted = new File(PHONE, "app").isDirectory();
        copy(new File(PHONE, "app").toPath(), data);
        File permissions = new File(PHONE, "permissions");
        if (permissions.exists()) allowed.addAll(Files.readAllLines(permissions.toPath()));
        File keys = new File(PHONE, "keystore");
        if (keys.exists()) AndroidKeyStoreHost.load(keys.toPath());
        File clock = new File(PHONE, "clock");
        ahead = clock.exists() ? Long.parseLong(new String(Files.readAllBytes(clock.toPath()), StandardCharsets.UTF_8).trim()) : 0;
        SystemClock.setCurrentTimeMillis(ClockHost.now() + ahead);
        StubServers.kept = new File(PHONE, "portal.json");
    }

    /** The phone keeps what the app wrote (SharedPreferences.apply() writes still queued first) and the rest restore() reads. */
    private void keep(Path data) throws Exception {
        QueuedWork.waitToFinish();
        delete(new File(PHONE, "app").toPath());
        copy(data, new File(PHONE, "app").toPath());
        allowed.clear();
        Application app = RuntimeEnvironment.getApplication();
        for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) allowed.add(permission);
        }
        Files.write(new File(PHONE, "permissions").toPath(), allowed);
        AndroidKeyStoreHost.save(new File(PHONE, "keystore").toPath());
        Files.write(new File(PHONE, "clock").toPath(), String.valueOf(ahead).getBytes(StandardCharsets.UTF_8));
        StubServers.save();
    }

    /** A line of stdin, read byte by byte: what follows stays in stdin for the app's next process after a `reboot`. */
    private static String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = STDIN.read()) != '\n'; ) {
            if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static final FileInputStream STDIN = new FileInputStream(FileDescriptor.in);

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target); else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void delete(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) Files.delete(path);
        }
    }

    /** Starts the stub servers and the activity the launcher opens (MAIN/LAUNCHER in the manifest). */
    public void start() throws Exception {
        StubServers.portal();
        StubServers.google();
        StubServers.rd();
        Context context = RuntimeEnvironment.getApplication();
        // the phone's animator duration scale is off, as for UI tests: an animation ends at its first frame (a pressed
        // button's ripple would otherwise run the clock on by seconds)
        ValueAnimator.setDurationScale(0);
        // a view's animation runs as the window is drawn, and tells the view its start and end
        ShadowView.setUseRealViewAnimations(true);
        // the host's part at install: the manifest's install-time (normal) permissions are granted with the app (at target
        // SDK 30 the Bluetooth calls check BLUETOOTH in the app)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.WAKE_LOCK, Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.VIBRATE);
        // and on a kept phone, the permissions the user allowed before
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(allowed.toArray(new String[0]));
        // a phone has a camera, a gyroscope, a rotation-vector sensor and a Bluetooth LE radio; its Bluetooth is on
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SensorManager sensors = context.getSystemService(SensorManager.class);
        if (sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        }
        // and its own apps: the dialer, a camera app, a gallery, the system's chooser ("send with..."), the BankID app
        PhoneApps.install(context);
        // the host's part at the process start: the manifest's content providers (androidx.startup's runs WorkManager's
        // initializer); as the libraries' state, once per process
        if (!providersMade) {
            providersMade = true;
            for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        }
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance(); // what an earlier run of this JVM spoke is not shown
        if (engine != null) spokenShown.put(engine, shadowOf(engine).getSpokenTextList().size());
        // a phone that was off: the system tells the manifest's receivers that it has booted
        if (booted) {
            booted = false;
            context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            settle(3000);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        push(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup());
        settle(2000);
    }

    /**
     * start() on a phone nobody is signed in on: the portal client keeps its session for the process, and an earlier
     * test of this JVM may have signed in.
     */
    public void startSignedOut() throws Exception {
        RuntimeEnvironment.getApplication();
        PortalApiClient.getInstance().setAuthToken(null);
        start();
    }

    /** Signs in on the login screen that shows, and runs the app until the next screen shows (30 s at the most). */
    public void signIn(String user, String password) throws Exception {
        Activity login = current();
        command("type username " + user);
        command("type password " + password);
        command("tap login_button");
        for (long end = System.currentTimeMillis() + 30000; !stack.isEmpty() && current() == login && System.currentTimeMillis() < end; ) {
            settle(500);
        }
        settle(1500);
    }

    /** Opens the side-menu entry of this screen class; returns what the content shows then (null for an activity). */
    public Fragment openScreen(Class<?> screen) throws InterruptedException {
        ListView menu = menuList();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((NavigationObject) menu.getAdapter().getItem(i)).itemClass == screen) {
                openMenuRow(i);
                settle(4000);
                return current() instanceof FragmentActivity
                        ? ((FragmentActivity) current()).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
            }
        }
        throw new AssertionError("no menu entry for " + screen);
    }

    public Activity current() {
        if (stack.isEmpty()) throw new IllegalArgumentException("the home screen shows: no activity of the app is open");
        return stack.peek().get();
    }

    /** Runs one command and returns the screen that shows then. */
    public String command(String line) throws Exception {
        String[] parts = line.split(" ", 3);
        if (away != null && (parts[0].equals("tap") || parts[0].equals("back"))) {
            // in another app: a tap on what it offers opens the next app or closes it with its result; back closes it
            PhoneApps.Step step = parts[0].equals("tap") ? PhoneApps.choose(RuntimeEnvironment.getApplication(), away, line.substring(4).trim()) : null;
            if (step != null && step.next != null) {
                away = step.next;
            } else {
                backFromOtherApp(step != null ? step.resultCode : Activity.RESULT_CANCELED, step != null ? step.data : null);
            }
            settle(1500);
            return screen();
        }
        switch (parts[0]) {
            case "tap":
                // a finger on the view (by id name or text; "tap ID X Y": at this point of it, fractions of its width and
                // height), else on the marker of a map that shows, by its title (or the start of it)
                if (tapMarker(line.substring(4).trim())) break;
                touch(line.substring(4).trim(), 50);
                break;
            case "hold":
                // a long press (a second), at the same point
                touch(line.substring(5).trim(), 1000);
                break;
            case "swipe":
                // a finger drawn across the view that way ("swipe ID|TEXT up|down|left|right")
                swipe(find(line.substring(6, line.lastIndexOf(' ')).trim()), line.substring(line.lastIndexOf(' ') + 1));
                break;
            case "drawer":
                // an edge swipe: opens the drawer on that side unless the app locked it
                DrawerLayout drawer = (DrawerLayout) first(current().getWindow().getDecorView(), DrawerLayout.class);
                if (drawer == null) throw new IllegalArgumentException("no drawer here");
                if (!visibleViews(true).contains(drawer)) throw new IllegalArgumentException("a dialog is over the drawer");
                int side = "right".equals(parts[1]) ? Gravity.RIGHT : Gravity.LEFT;
                if (drawer.getDrawerLockMode(side) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                    drawer.openDrawer(side, false);
                }
                break;
            case "notification":
                // the status bar: lists the posted notifications, or taps one (sends its intent; auto-cancel closes it)
                NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
                StatusBarNotification[] posted = notifications.getActiveNotifications();
                if (parts.length == 1) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < posted.length; i++) {
                        Bundle extras = posted[i].getNotification().extras;
                        sb.append("  ").append(i).append(' ').append(extras.getCharSequence(Notification.EXTRA_TITLE))
                                .append(": ").append(extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
                    }
                    return sb.toString();
                }
                StatusBarNotification tapped = posted[Integer.parseInt(parts[1])];
                if ((tapped.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    notifications.cancel(tapped.getTag(), tapped.getId());
                }
                if (tapped.getNotification().contentIntent != null) {
                    tapped.getNotification().contentIntent.send();
                }
                break;
            case "type":
                ((EditText) find(parts[1])).setText(parts.length > 2 ? parts[2] : "");
                break;
            case "menu":
                openMenuEntry(line.substring(5).trim());
                break;
            case "back":
                // closes the top window: a dialog, a popup (its back key), else the activity's back
                View top = windows().get(0);
                Dialog dialog = dialogOf(top);
                if (dialog != null) {
                    dialog.dismiss();
                } else if (top != current().getWindow().getDecorView()) {
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } else {
                    current().onBackPressed();
                }
                break;
            case "list":
                clickRow(find(parts[1]), Integer.parseInt(parts[2]));
                break;
            case "shot":
                View root = current().getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream file = new FileOutputStream(parts[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
                }
                break;
            case "wait":
                settle((long) (Double.parseDouble(parts[1]) * 1000));
                return screen();
            case "gps":
                // the phone's GPS receiver has a fix here ("gps LAT LNG")
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(parts[1]));
                fix.setLongitude(Double.parseDouble(parts[2]));
                fix.setAccuracy(5);
                fix.setTime(ClockHost.now());
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
                break;
            case "drive":
                drive();
                return screen();
            case "push":
                // the portal sends a push message of this type (to the tokens the app registered with it), and the phone's
                // push service carries it to the app (stubs.host.PushHost)
                for (JsonElement sent : StubServers.push(parts[1], parts.length > 2 ? parts[2] : "")) {
                    PushHost.deliver(sent.getAsJsonObject().get("Token").getAsString(), sent.getAsJsonObject().getAsJsonObject("Data"));
                }
                break;
            case "log":
                // the phone's log (logcat) since the last look, the lines holding a word if one is given
                StringBuilder logged = new StringBuilder();
                List<ShadowLog.LogItem> items = ShadowLog.getLogs();
                for (; logShown < items.size(); logShown++) {
                    ShadowLog.LogItem item = items.get(logShown);
                    String text = "  " + "VDIWEA".charAt(Math.max(0, Math.min(5, item.type - Log.VERBOSE))) + "/" + item.tag + ": " + item.msg;
                    if (parts.length == 1 || text.toLowerCase().contains(line.substring(4).trim().toLowerCase())) logged.append(text).append('\n');
                }
                return logged.toString();
            case "show":
                // a text held in front of the phone's camera ("\n" a line break)
                VisionHost.showText(line.substring(4).trim().replace("\\n", "\n"));
                break;
            case "say":
                // the user speaks: the app's speech recognizer hears the words
                if (ShadowSpeechRecognizer.getLatestSpeechRecognizer() == null) throw new IllegalStateException("no speech recognizer listens");
                Bundle heard = new Bundle();
                heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(line.substring(3).trim())));
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
                break;
            case "mail":
                // the phone's mail app: lists the mails the portal sent, or taps the link in one
                List<String> inbox = PhoneApps.inbox();
                if (parts.length > 1) {
                    open(inbox.get(Integer.parseInt(parts[1])).replaceFirst("(?s).*?((intent:|https?:|aca:)\\S+).*", "$1"));
                    break;
                }
                StringBuilder mails = new StringBuilder();
                for (int i = 0; i < inbox.size(); i++) mails.append("  ").append(i).append(' ').append(inbox.get(i).replace("\n", "\n    ")).append('\n');
                return mails.toString();
            case "open":
                open(line.substring(4).trim());
                break;
            default:
                return "commands: tap ID|TEXT [X Y], hold ID|TEXT [X Y], swipe ID|TEXT up|down|left|right, type ID TEXT, menu ENTRY, "
                        + "drawer left|right, back, list ID N, notification [N], shot FILE.png, wait S, gps LAT LNG, drive, push TYPE [TEXT], "
                        + "log [WORD], reboot, show TEXT, say WORDS, mail [N], open LINK, quit";
        }
        settle(1500);
        return screen();
    }

    /**
     * The phone is driven along a short route: from its last GPS fix (or Lyon) 45 fixes, one a second, north at 54 km/h,
     * and a last one where the car stops, through the phone's LocationManager (which stubs.host.LocationHost hands to the
     * app).
     */
    private void drive() throws InterruptedException {
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location last = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        for (int i = 1; i <= 46; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude((last != null ? last.getLatitude() : 45.75) + Math.min(i, 45) * 0.000135);
            fix.setLongitude(last != null ? last.getLongitude() : 4.85);
            fix.setAccuracy(5);
            fix.setSpeed(i <= 45 ? 15 : 0);
            fix.setTime(ClockHost.now());
            shadowOf(locations).simulateLocation(fix);
            settle(1000);
        }
    }

    /**
     * Runs the main looper (and its clock, the phone's: stubs.host.ClockHost) while background work such as network calls
     * ends, with the system's alarms and jobs. Past the first 10 s, a stretch in which the app waits for nothing (no job
     * runs) is skipped at once (the clock jumps to the next alarm or job, or the end), so that hours and days pass in
     * little time.
     */
    public void settle(long millis) throws InterruptedException {
        long quiet = 0;
        for (long t = 0; t < millis; ) {
            long skip = Math.min(millis - t, nextAlarmOrJob() - SystemClock.elapsedRealtime());
            if (t >= 10000 && quiet >= 500 && skip > 100 && !JobSchedulerHost.running()) {
                // a minute at a time: what the app's threads schedule meanwhile is not passed over
                skip = Math.min(skip, 60000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(skip));
                ahead += skip;
                t += skip;
                continue;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            t += 100;
            Thread.sleep(20);
            quiet = fireAlarmsAndJobs() ? 0 : quiet + 100;
            follow();
            frame();
        }
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /**
     * As the phone's system: fires the alarms that are due (AlarmManager) and starts the jobs that are due (JobScheduler:
     * stubs.host.JobSchedulerHost). True if there were any.
     */
    private boolean fireAlarmsAndJobs() {
        AlarmManager manager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        boolean fired = false;
        for (Map.Entry<ScheduledAlarm, Long> due : alarmsDue().entrySet()) {
            ScheduledAlarm alarm = due.getKey();
            long late = SystemClock.elapsedRealtime() - due.getValue();
            if (late < 0) continue;
            shadowOf(manager).fireAlarm(alarm);
            fired = true;
            // a repeating alarm comes again an interval later (once if it missed more: the next after now)
            for (ScheduledAlarm next : shadowOf(manager).getScheduledAlarms()) {
                if (alarm.getIntervalMs() > 0 && next.operation == alarm.operation && !alarmsDue.containsKey(next)) {
                    alarmsDue.put(next, due.getValue() + (late / alarm.getIntervalMs() + 1) * alarm.getIntervalMs());
                }
            }
        }
        try {
            return JobSchedulerHost.runDue() > 0 || fired;
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** When the next alarm or job is due, on the clock of SystemClock.elapsedRealtime(). */
    private long nextAlarmOrJob() {
        long next = JobSchedulerHost.nextDue();
        for (long due : alarmsDue().values()) next = Math.min(next, due);
        return next;
    }

    /**
     * When each alarm set now comes due, on the clock of SystemClock.elapsedRealtime(). The app reckons the time of a
     * wall-clock (RTC) alarm by the clock its own code reads (Date, Calendar: this machine's, which `wait` does not move
     * on), so such an alarm comes due as long after it was set as its time was ahead of that clock then.
     */
    private Map<ScheduledAlarm, Long> alarmsDue() {
        Map<ScheduledAlarm, Long> due = new IdentityHashMap<>();
        for (ScheduledAlarm alarm : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            due.put(alarm, alarmsDue.containsKey(alarm) ? alarmsDue.get(alarm)
                    : wallClock ? SystemClock.elapsedRealtime() + alarm.getTriggerAtMs() - System.currentTimeMillis() : alarm.getTriggerAtMs());
        }
        alarmsDue.clear();
        alarmsDue.putAll(due);
        return due;
    }

    /**
     * Draws the windows of the top activity, as the phone does every frame, at the frame's drawing time: views that wait
     * for their first draw, and animations such as a drawer sliding or a view's animation, go on.
     */
    private void frame() {
        if (stack.isEmpty()) return;
        View own = current().getWindow().getDecorView();
        if (own.getWidth() == 0 || own.getHeight() == 0) return;
        if (frame == null || frame.getWidth() != own.getWidth() || frame.getHeight() != own.getHeight()) {
            frame = Bitmap.createBitmap(own.getWidth(), own.getHeight(), Bitmap.Config.ARGB_8888);
        }
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            Object attached = ReflectionHelpers.getField(windows.get(i), "mAttachInfo");
            if (attached == null) continue;
            ReflectionHelpers.setField(attached, "mDrawingTime", SystemClock.uptimeMillis());
            windows.get(i).draw(new Canvas(frame));
        }
    }

    /**
     * As the system would: answers permission requests, starts what the top activity (or a notification) started (the
     * app's own activities, also by intent filter), drops finished activities and hands the result of one started for a
     * result to its caller before it resumes.
     */
    private void follow() {
        runServices();
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            Activity top = stack.isEmpty() ? null : current();
            // the system's permission dialog, answered "Allow"
            PermissionsRequest asked = top == null ? null : shadowOf(top).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
                top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                continue;
            }
            // started by the top activity (with its request code), or from the home screen (a notification): each start is
            // in both of Robolectric's lists, taken from both
            IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
            Intent next = shadowOf(app).getNextStartedActivity(); // the same start, in the list without request codes
            if (started != null) next = started.intent;
            ResolveInfo target = next == null ? null : app.getPackageManager().resolveActivity(next, 0);
            if (next != null && (target == null || !target.activityInfo.packageName.equals(app.getPackageName()))
                    && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                outside.add(next); // another app opens (a browser, the mail app, ...)
                if (target != null) {
                    // one the phone has comes in front: the app's activity stops until the user comes back
                    if (away == null && top != null) stack.peek().pause().stop();
                    away = next;
                    awayFor = started;
                    continue;
                }
            }
            if (target != null && target.activityInfo.packageName.equals(app.getPackageName())) {
                try {
                    Class<? extends Activity> cls = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
                    if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                        // a new task: the activities of the old one end
                        while (!stack.isEmpty()) pop();
                        top = null;
                    }
                    boolean inStack = false;
                    for (ActivityController<? extends Activity> c : stack) inStack |= c.get().getClass() == cls;
                    if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && inStack) {
                        while (stack.peek().get().getClass() != cls) {
                            pop();
                        }
                        stack.peek().newIntent(next).restart().start().resume();
                        continue;
                    }
                    if (top != null) stack.peek().pause().stop();
                    push(Robolectric.buildActivity(cls, next).setup());
                    if (started != null && started.requestCode >= 0) {
                        callers.put(current(), new AbstractMap.SimpleEntry<>(top, next));
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                continue;
            }
            if (top != null && top.isFinishing()) {
                Map.Entry<Activity, Intent> caller = callers.remove(top);
                pop();
                if (!stack.isEmpty() && !current().isFinishing()) {
                    stack.peek().restart().start();
                    if (caller != null && caller.getKey() == current()) {
                        shadowOf(current()).receiveResult(caller.getValue(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                    }
                    stack.peek().resume();
                }
                continue;
            }
            break;
        }
    }

    /** A link tapped in a mail or a web page, opened as the mail app or the browser does (an intent: link with its extras). */
    private void open(String link) throws Exception {
        Intent opened = link.startsWith("intent:") ? Intent.parseUri(link, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        opened.addCategory(Intent.CATEGORY_BROWSABLE).setComponent(null).setSelector(null);
        RuntimeEnvironment.getApplication().startActivity(opened.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The other app in front closes: the app's activity comes back, with the result if it started the other for one. */
    private void backFromOtherApp(int resultCode, Intent data) {
        IntentForResult asked = awayFor;
        away = null;
        awayFor = null;
        if (stack.isEmpty()) return;
        stack.peek().restart().start();
        if (asked != null && asked.requestCode >= 0) shadowOf(current()).receiveResult(asked.intent, resultCode, data);
        stack.peek().resume();
    }

    /**
     * Runs the app's own services that were started (startService, startForegroundService) and ends stopped ones, as the
     * system would; the running ones are what ActivityManager.getRunningServices reports.
     */
    private void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            ResolveInfo info = app.getPackageManager().resolveService(started, 0);
            if (info == null || !info.serviceInfo.packageName.equals(app.getPackageName())) continue;
            ServiceController<? extends Service> service = services.get(info.serviceInfo.name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), started).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(info.serviceInfo.name, service);
                listRunningServices(); // running from its creation on, for the app's background threads too
            }
            service.withIntent(started).startCommand(0, ++startId);
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            ResolveInfo info = app.getPackageManager().resolveService(stopped, 0);
            ServiceController<? extends Service> service = info == null ? null : services.remove(info.serviceInfo.name);
            if (service != null) service.destroy();
        }
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
        listRunningServices();
    }

    /** What ActivityManager.getRunningServices tells the app. */
    private void listRunningServices() {
        Application app = RuntimeEnvironment.getApplication();
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            info.uid = app.getApplicationInfo().uid;
            info.started = true;
            running.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
    }

    private void push(ActivityController<? extends Activity> controller) {
        // activities that finished themselves when they started this one go now
        for (ActivityController<? extends Activity> below : new ArrayList<>(stack)) {
            if (below.get().isFinishing()) {
                stack.remove(below);
                below.destroy();
            }
        }
        stack.push(controller);
    }

    private void pop() {
        ActivityController<? extends Activity> controller = stack.pop();
        controller.pause().stop().destroy();
    }

    /** The side menu's list (the drawer at the left of the top activity). */
    public ListView menuList() {
        DrawerLayout drawer = (DrawerLayout) first(current().getWindow().getDecorView(), DrawerLayout.class);
        if (drawer == null) throw new IllegalArgumentException("no side menu here");
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View child = drawer.getChildAt(i);
            if (((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity == Gravity.LEFT) {
                return (ListView) first(child, ListView.class);
            }
        }
        throw new IllegalStateException("no side menu");
    }

    /** Opens the side menu and taps its row at this position. */
    public void openMenuRow(int position) throws InterruptedException {
        DrawerLayout drawer = (DrawerLayout) first(current().getWindow().getDecorView(), DrawerLayout.class);
        if (!visibleViews(true).contains(drawer)) throw new IllegalArgumentException("a dialog is over the side menu");
        drawer.openDrawer(Gravity.LEFT);
        settle(300);
        ListView list = menuList();
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    private void openMenuEntry(String title) throws InterruptedException {
        ListView list = menuList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(list.getAdapter().getView(i, null, list)).contains(title)) {
                openMenuRow(i);
                return;
            }
        }
        throw new IllegalArgumentException("no menu entry " + title);
    }

    /** Brings row N of a list or recycler view on the screen, as a finger scrolls it, and taps it. */
    private void clickRow(View view, int n) throws InterruptedException {
        View row;
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            if (n < list.getFirstVisiblePosition() || n > list.getLastVisiblePosition()) {
                list.setSelection(n);
                settle(100);
            }
            row = list.getChildAt(n - list.getFirstVisiblePosition());
        } else {
            RecyclerView recycler = (RecyclerView) view;
            recycler.scrollToPosition(n);
            settle(100);
            row = recycler.findViewHolderForAdapterPosition(n).itemView;
        }
        touch(row, Float.NaN, Float.NaN, 50);
    }

    /** A finger on the view with this id name or text ("ID X Y": at this point of it), held this long. */
    private void touch(String key, long millis) {
        String[] words = key.split(" ");
        String fraction = "0?\\.\\d+|[01]";
        if (words.length > 2 && findAll(key).isEmpty() && words[words.length - 1].matches(fraction)
                && words[words.length - 2].matches(fraction)) {
            View view = find(key.substring(0, key.lastIndexOf(' ', key.lastIndexOf(' ') - 1)));
            touch(view, Float.parseFloat(words[words.length - 2]), Float.parseFloat(words[words.length - 1]), millis);
        } else {
            touch(find(key), Float.NaN, Float.NaN, millis);
        }
    }

    /**
     * A finger down on the view, at this point of it (fractions of its width and height; NaN: the middle of its part on
     * the screen), held this long and lifted: touch events through its window, which hands them to the view there
     * (a disabled view takes them and does nothing).
     */
    private void touch(View view, float x, float y, long millis) {
        Rect shown = shown(view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float left = Float.isNaN(x) ? shown.exactCenterX() : at[0] + x * view.getWidth();
        float top = Float.isNaN(y) ? shown.exactCenterY() : at[1] + y * view.getHeight();
        if (!shown.contains((int) left, (int) top)) throw new IllegalArgumentException("that point of the view is not on the screen");
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        finger(window, down, MotionEvent.ACTION_DOWN, left, top);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        finger(window, down, MotionEvent.ACTION_UP, left, top);
    }

    /**
     * A finger flicked this way across the nearest view from this one that scrolls that way (a list, a form, a pager), else
     * across its list row (a row's hidden buttons), else across it: from 80% of its part on the screen to 20% (or back) in
     * 200 ms, down, a move every 20 ms, up.
     */
    private void swipe(View view, String way) {
        int dx = way.equals("left") ? -1 : way.equals("right") ? 1 : 0, dy = way.equals("up") ? -1 : way.equals("down") ? 1 : 0;
        if (dx == 0 && dy == 0) throw new IllegalArgumentException("swipe ID up|down|left|right");
        View across = null, row = null;
        for (View v = view; v != null && across == null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (dy != 0 ? v.canScrollVertically(-dy) : v.canScrollHorizontally(-dx)) across = v;
            if (row == null && (v.getParent() instanceof AbsListView || v.getParent() instanceof RecyclerView)) row = v;
        }
        if (across == null) across = row != null ? row : view;
        Rect shown = shown(across);
        float moveX = 0.6f * dx * shown.width(), moveY = 0.6f * dy * shown.height();
        float x = shown.exactCenterX() - moveX / 2, y = shown.exactCenterY() - moveY / 2;
        View window = across.getRootView();
        long down = SystemClock.uptimeMillis();
        finger(window, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            finger(window, down, MotionEvent.ACTION_MOVE, x + moveX * i / 10, y + moveY * i / 10);
        }
        finger(window, down, MotionEvent.ACTION_UP, x + moveX, y + moveY);
    }

    /** The part of the view on the screen, in its window. */
    private static Rect shown(View view) {
        Rect shown = new Rect();
        if (!view.getGlobalVisibleRect(shown)) {
            throw new IllegalArgumentException((idName(view) != null ? idName(view) : "the view") + " is not on the screen");
        }
        return shown;
    }

    private static void finger(View window, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    private boolean tapMarker(String title) {
        for (View v : visibleViews(true)) {
            if (title.equals(idName(v)) || (v instanceof TextView && title.equals(((TextView) v).getText().toString().replace('\n', ' ')))) return false;
        }
        for (MapsHost.HostMap map : MapsHost.maps()) {
            if (!visibleViews(true).contains(map.view())) continue;
            for (MapsHost.Shape marker : map.markers()) {
                if (marker.title() != null && marker.title().startsWith(title)) {
                    map.click(marker);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The view named so: by its id name, or else by its text (as the screen prints it), the first one on the screen, else
     * the first; "ID N": the N-th of them (from 0) as the screen lists them.
     */
    private View find(String key) {
        List<View> found = findAll(key);
        for (View v : found) {
            if (v.getGlobalVisibleRect(new Rect())) return v;
        }
        if (!found.isEmpty()) return found.get(0);
        int space = key.lastIndexOf(' ');
        if (space > 0 && key.substring(space + 1).matches("\\d+")) {
            found = findAll(key.substring(0, space));
            int n = Integer.parseInt(key.substring(space + 1));
            if (n < found.size()) return found.get(n);
        }
        throw new IllegalArgumentException("no view " + key);
    }

    private List<View> findAll(String key) {
        List<View> found = new ArrayList<>();
        for (View v : visibleViews(true)) {
            if (key.equals(idName(v))) found.add(v);
        }
        if (!found.isEmpty()) return found;
        for (View v : visibleViews(true)) {
            if (v instanceof TextView && key.equals(((TextView) v).getText().toString().replace('\n', ' '))) found.add(v);
        }
        return found;
    }

    /**
     * The views of the windows that show over the top activity, the top window's first; reached: only those a finger
     * reaches, down to the first window that takes all touches (a dialog, a drop-down's popup: a focusable window that is
     * touch-modal), as a phone's window manager hands them.
     */
    private List<View> visibleViews(boolean reached) {
        List<View> views = new ArrayList<>();
        for (View window : windows()) {
            collect(window, views);
            int flags = ((WindowManager.LayoutParams) window.getLayoutParams()).flags;
            if (reached && (flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0) break;
        }
        return views;
    }

    /**
     * The windows showing over the top activity, the top one first: its popups and dialogs (and their popups), then its
     * own window.
     */
    private List<View> windows() {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        List<View> roots = ReflectionHelpers.getField(global, "mViews");
        List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(global, "mParams");
        View own = current().getWindow().getDecorView();
        List<IBinder> tokens = new ArrayList<>();
        tokens.add(current().getWindow().getAttributes().token);
        tokens.add(own.getWindowToken());
        List<View> windows = new ArrayList<>();
        windows.add(own);
        for (int i = 0; i < roots.size(); i++) {
            View root = roots.get(i);
            if (root == own || !tokens.contains(params.get(i).token)) continue;
            if (root.getWindowToken() != null) tokens.add(root.getWindowToken());
            if (root.getVisibility() == View.VISIBLE) windows.add(0, root);
        }
        return windows;
    }

    /** The dialog whose window this is, if it is one. */
    private static Dialog dialogOf(View window) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getWindow() != null && dialog.getWindow().peekDecorView() == window) return dialog;
        }
        return null;
    }

    private static void collect(View v, List<View> views) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getParent() instanceof DrawerLayout && ((DrawerLayout.LayoutParams) v.getLayoutParams()).gravity != Gravity.NO_GRAVITY
                && !((DrawerLayout) v.getParent()).isDrawerOpen(v)) {
            return;
        }
        if (outsideParent(v)) return;
        views.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), views);
            }
        }
    }

    /** A view moved wholly out of the part of its parent that shows (a form slid off the screen) is not seen. */
    private static boolean outsideParent(View v) {
        if (!(v.getParent() instanceof ViewGroup) || v.getWidth() == 0 || v.getHeight() == 0) return false;
        ViewGroup parent = (ViewGroup) v.getParent();
        float left = v.getX() - parent.getScrollX(), top = v.getY() - parent.getScrollY();
        return left >= parent.getWidth() || top >= parent.getHeight() || left + v.getWidth() <= 0 || top + v.getHeight() <= 0;
    }

    private static View first(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID || (v.getId() >>> 24) == 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** The activity, then each visible view: id name, class, text, checked/enabled; then the markers on a map. */
    public String screen() {
        StringBuilder sent = new StringBuilder(); // what went to another app: a chooser shows the intent it offers
        for (; outsideShown < outside.size(); outsideShown++) {
            Intent i = outside.get(outsideShown);
            if (Intent.ACTION_CHOOSER.equals(i.getAction())) i = i.getParcelableExtra(Intent.EXTRA_INTENT);
            sent.append("  sent ").append(i.getAction()).append(' ').append(i.getData()).append('\n');
        }
        // and the toasts shown and the text spoken since
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            Toast toast = toasts.get(toastsShown);
            String text = ReflectionHelpers.getField(shadowOf(toast), "text");
            sent.append("  toast \"").append(text != null ? text : text(toast.getView()).trim()).append("\"\n");
        }
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (engine != null) spokenShown.putIfAbsent(engine, 0);
        for (Map.Entry<TextToSpeech, Integer> spoken : spokenShown.entrySet()) {
            List<String> said = shadowOf(spoken.getKey()).getSpokenTextList();
            for (String text : said.subList(spoken.getValue(), said.size())) sent.append("  spoken \"").append(text).append("\"\n");
            spoken.setValue(said.size());
        }
        if (away != null) {
            StringBuilder other = new StringBuilder("== " + PhoneApps.label(RuntimeEnvironment.getApplication(), away) + " (another app)\n");
            for (String choice : PhoneApps.choices(RuntimeEnvironment.getApplication(), away)) other.append("  \"").append(choice).append("\"\n");
            return other.append(sent).toString();
        }
        if (stack.isEmpty()) return "== the home screen (no activity of the app is open)\n" + sent;
        StringBuilder sb = new StringBuilder("== " + current().getClass().getSimpleName()
                + (current().getTitle() != null ? " \"" + current().getTitle() + "\"" : "") + "\n");
        List<View> views = visibleViews(false);
        for (View v : views) {
            String id = idName(v);
            String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
            if (v instanceof NumberPicker) { // its wheel shows the value
                NumberPicker picker = (NumberPicker) v;
                text = picker.getDisplayedValues() != null ? picker.getDisplayedValues()[picker.getValue() - picker.getMinValue()]
                        : String.valueOf(picker.getValue());
            }
            if (v instanceof RatingBar) text = ((RatingBar) v).getRating() + " stars";
            if (id == null && (text == null || text.isEmpty())) continue;
            sb.append("  ").append(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
            if (text != null && !text.isEmpty()) sb.append(" \"").append(text.replace('\n', ' ')).append('"');
            if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
            if (!v.isEnabled()) sb.append(" (disabled)");
            if (v.getWidth() > 0 && v.getHeight() > 0 && !v.getGlobalVisibleRect(new Rect())) sb.append(" (off the screen)");
            sb.append('\n');
        }
        sb.append(sent);
        // what a map shows (stubs.host.MapsHost)
        for (MapsHost.HostMap map : MapsHost.maps()) {
            if (!views.contains(map.view())) continue;
            for (MapsHost.Shape marker : map.markers()) {
                if (Boolean.FALSE.equals(marker.get("Visible"))) continue;
                sb.append("  marker \"").append(marker.title()).append("\" ").append(marker.position().latitude)
                        .append(',').append(marker.position().longitude).append('\n');
            }
        }
        return sb.toString();
    }
}
