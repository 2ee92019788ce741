/*
 * Drives the Settings screen, voice features and file logging while signed in as driver, and
 * checks the results in preferences, spoken text, sent intents and log files. Robolectric keeps
 * static state between tests, so each test first clears the speech manager singleton and
 * FileProvider's cache, and afterwards drops the loaded configuration so the next test reads the
 * shipped file. Settings rows are found by preference key: settingKeys reads the keys from the
 * list adapter and tapSetting taps the row at that key's index. Spoken text is read from the last
 * TextToSpeech instance, and intents the app sends outside itself are read from the shell's
 * outside list. Logging tests edit the loaded configuration before the app reads it.
 */
package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.FileLoggingTree;
import com.veldevan.lizy.LizyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.host.DeviceIdHost;

/**
 * Settings, voice and tools, signed in as driver: jobs 53 (the thresholds screen behind the version), 55 (voice
 * messages), 56 (voice test), 57 (spoken prompts at the app's start), 58 (the Settings screen), 78 (log files).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndVoiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** As in a new process: the speech manager and the log files' provider are this app's, not an earlier test's. */
    @Before
    public void newProcess() {
        // Without this, the speech manager built for an earlier test's application would be
        // reused.
        ReflectionHelpers.setStaticField(LizyManager.class, "sInstance", null);
        // Empties FileProvider's static map so the log files' provider is resolved again against
        // this test's application.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** The configuration is read once per process: back to the shipped file. */
    @After
    public void shippedConfiguration() {
        // With jObject null, the next read loads the file again, so the logging settings the tests
        // put into it do not carry over.
        ReflectionHelpers.setField(ConfigurationHelper.getInstance(app), "jObject", null);
    }

    private static Shell signedIn() throws Exception {
        Shell shell = new Shell();
        shell.startSignedOut();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        return shell;
    }

    /** The Settings rows' preference keys, in order. */
    private static List<String> settingKeys(Shell shell) {
        ListView list = shell.current().findViewById(android.R.id.list);
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item is a Preference, group headers such as Account included, so the
            // keys line up with row indices.
            keys.add(((Preference) list.getAdapter().getItem(i)).getKey());
        }
        return keys;
    }

    /** Taps the Settings row of this preference key. */
    private static void tapSetting(Shell shell, String key) throws Exception {
        // Taps by row index; a key that is not listed gives index -1.
        shell.command("list list " + settingKeys(shell).indexOf(key));
    }

    private static List<String> spoken() {
        // Only the most recently created TextToSpeech instance's texts, in the order spoken.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private static Intent lastOpened(Shell shell) {
        // The most recent intent sent outside the app; an empty list throws.
        return shell.outside.get(shell.outside.size() - 1);
    }

    @Test
    public void settingsListTheConfiguredItemsAndCallSupport() throws Exception {
        Shell shell = signedIn();
        shell.command("menu Settings");
        // ScreenSettings' groups, then smartDrive.settings' (the ids the app keeps under other keys)
        assertEquals(Arrays.asList("Account", "SettingsItemAccount", "SettingsChangePassword", "SettingsItemLogout",
                "General", "SettingsItemDistanceUnits", "SettingsItemTimeZone", "SettingsItemUnitID", "SettingsItemVersion",
                "SettingsItemLegal", "Assistance", "SettingsItemCallSupport", "SettingsItemSupportUrl", "SettingsItemSendLog",
                "Recording", "Autostart", "com.veldevan.mhub.TRIP_AUTO_SENDING_PREF", "StopThreshold", "SpeechToTextEnabled",
                "SMART_DRIVE_VOICE_CONTROL_PREF", "VoiceRecognitionPref"), settingKeys(shell));
        ListView list = shell.current().findViewById(android.R.id.list);
        Preference unitId = (Preference) list.getAdapter().getItem(settingKeys(shell).indexOf("SettingsItemUnitID"));
        // The unit ID row's summary is the fixed prefix followed by the stub host's Android ID.
        assertEquals("SURABRA_JAC_Android_" + DeviceIdHost.ANDROID_ID, unitId.getSummary());

        tapSetting(shell, "SettingsItemCallSupport");
        shell.command("tap Call");
        assertEquals(Intent.ACTION_CALL, lastOpened(shell).getAction());
        assertEquals("tel:00000000", lastOpened(shell).getDataString());
    }

    @Test
    public void fiveTapsOnTheVersionOpenTheRecordersThresholds() throws Exception {
        Shell shell = signedIn();
        shell.command("menu Settings");
        // Four taps leave the Settings screen in place; the fifth opens the thresholds screen.
        for (int i = 0; i < 4; i++) {
            tapSetting(shell, "SettingsItemVersion");
        }
        assertEquals("SettingsActivity", shell.current().getClass().getSimpleName());
        tapSetting(shell, "SettingsItemVersion");
        assertEquals("ConfigurableActivity", shell.current().getClass().getSimpleName());
        shell.command("type brakingThreshold 0.5");
        shell.command("tap Save");
        // The typed braking threshold is stored as a string under the BreakingThreshold key in the
        // default preferences.
        assertEquals("0.5", PreferenceManager.getDefaultSharedPreferences(app).getString("BreakingThreshold", null));
    }

    @Test
    public void aGreetingWrittenByTheUserIsWhatIsSpoken() throws Exception {
        Shell shell = signedIn();
        shell.command("menu Settings");
        tapSetting(shell, "SMART_DRIVE_VOICE_CONTROL_PREF");
        shell.command("tap Greetings");
        // The good-morning message row is found by its label from the string resources.
        shell.command("tap " + app.getString(R.string.voice_text_good_morning));
        shell.command("type enter_text_view Morning Jo, mind the frost");
        shell.command("tap done_button");
        shell.command("tap voice_message_play");
        assertEquals("Morning Jo, mind the frost", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void theVoiceTestEndsASilentListenAndRepeatsTheAnswerHeard() throws Exception {
        // the user allowed the microphone (as the voice messages screen asks)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Shell shell = signedIn();
        shell.command("menu Settings");
        tapSetting(shell, "VoiceRecognitionPref");
        shell.command("tap start_button");
        // the driver says nothing: the recogniser ends the listen with its timeout error, which the app speaks
        shell.command("wait 6");
        // The last spoken text is the recogniser's timeout message.
        assertEquals("No speech input", spoken().get(spoken().size() - 1));
        shell.command("tap start_button");
        assertEquals("Say yes - or no - after beep", spoken().get(spoken().size() - 1));

        // the driver says "no" after the beep
        shell.command("say no");
        assertEquals("You said no", spoken().get(spoken().size() - 1));
    }

    @Test
    public void atTheStartTheAppGreetsAndCountsTodaysTrips() throws Exception {
        Shell shell = signedIn();
        shell.settle(3000);
        // the greeting of the hour, then the count of today's trips: driver's portal data has none today
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int greeting = hour >= 18 ? R.string.voice_text_good_evening : hour >= 12 ? R.string.voice_text_good_afternoon
                : R.string.voice_text_good_morning;
        // Exactly these two texts in this order; any extra speech fails the comparison.
        assertEquals(Arrays.asList(app.getString(greeting), app.getString(R.string.voice_text_summary_no_trips)), spoken());
    }

    @Test
    public void atTheAppsStartLogFilesOlderThanTheConfiguredDaysGo() throws Exception {
        JSONObject config = ReflectionHelpers.getField(ConfigurationHelper.getInstance(app), "jObject");
        // Keeps two days of logs at INFO level, put into the loaded configuration before the app's
        // start reads it.
        config.put("logging", new JSONObject().put("numberOfDays", 2).put("logLevel", Log.INFO));
        File logs = new File(app.getCacheDir(), FileLoggingTree.LOG_DIRECTORY);
        SimpleDateFormat name = new SimpleDateFormat("dd-MM-yyyy'.txt'", Locale.getDefault());
        // A file named for three days ago, 3 × 86400000 ms back, is beyond the two-day limit;
        // today's file is within it.
        File old = new File(logs, name.format(new Date(System.currentTimeMillis() - 3 * 86400000L)));
        File today = new File(logs, name.format(new Date()));
        logs.mkdirs();
        // createNewFile returns false if the file already exists, so both must be new here.
        assertTrue(old.createNewFile() && today.createNewFile());
        app.onCreate(); // the app's start, as in a new process on this phone
        assertFalse(old.exists());
        assertTrue(today.exists());
    }

    @Test
    public void withLoggingConfiguredTheDaysLogIsWrittenAndSentFromSettings() throws Exception {
        JSONObject config = ReflectionHelpers.getField(ConfigurationHelper.getInstance(app), "jObject");
        config.put("logging", new JSONObject().put("numberOfDays", 2).put("logLevel", Log.INFO));
        Shell shell = signedIn();
        shell.command("menu Settings");
        tapSetting(shell, "SettingsItemSendLog");

        // The intent sent out wraps the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = lastOpened(shell).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@portal.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("App log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is opened through the content resolver, so the URI must resolve through
        // the app's provider, as a mail app would read it.
        try (ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(attached))) {
            ZipEntry entry = zip.getNextEntry();
            // The first zip entry is today's log, named dd-MM-yyyy.txt.
            assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()) + ".txt", entry.getName());
            String log = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            // the header the app wrote at its start (its unit id), then the lines above the log level, dated today
            String today = new SimpleDateFormat("MM dd ", Locale.getDefault()).format(new Date());
            // With (?s) the dots also match newlines: the header line, any lines, a blank line,
            // then a line starting with today's month and day.
            assertTrue(log, log.matches("(?s)DEVICE ID:\\w+_Android_" + DeviceIdHost.ANDROID_ID + "\n.*\n\n" + today + ".*"));
        }
    }
}
