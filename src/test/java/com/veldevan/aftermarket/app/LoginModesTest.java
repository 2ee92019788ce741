/*
 * Runs the app's alternative sign-in flows against the stub servers by editing the in-memory
 * configuration before the app starts. configure writes a key into a screen block, or into the
 * smartDrive item, and records the pair. The @After method then removes every recorded key, so
 * later tests see the shipped configuration. Each test starts a signed-out Shell, types and taps
 * through its text commands and lets time pass with settle. It then checks the resulting
 * activity's class name, dialog texts, the portal client's username or the stub servers' stored
 * data.
 */
package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.ibeacons.BluetoothDeviceManager;
import com.veldevan.mhub.app.SCPSmartDriveManager;
import com.veldevan.portalapiclient.PortalApiClient;
import com.veldevan.stubs.StubServers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Login modes other than the shipped one, each set in the app's configuration (as a user edits
 * res/raw/configuration.json): job 2 with Cognito, EnsureUser and SmartDrive registration, job 3 (token login), job 4 (Login2, then its vehicle list), job 5 (Sura), job 8 (Heritage
 * sign-up); job 6 (BankID) is in BankIdLoginTest.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginModesTest {

    /**
     * Holds [block, key] pairs in the order they were set. Only keys are kept, not earlier values,
     * so cleanup removes a key rather than restoring it.
     */
    private final List<String[]> changed = new ArrayList<>();

    /** Sets a key of a configuration block (the app reads the configuration once per process). */
    private void configure(String block, String key, Object value) throws Exception {
        ConfigurationHelper config = ConfigurationHelper.getInstance(RuntimeEnvironment.getApplication());
        // The smartDrive block is looked up with getConfigItem and every other block as a screen
        // layout. Cleanup repeats the same choice so it edits the same object.
        JSONObject object = block.equals("smartDrive") ? config.getConfigItem(block) : config.getLayoutForScreen(block);
        object.put(key, value);
        // The pair is recorded only after the put succeeds, so a failed put leaves nothing to
        // remove.
        changed.add(new String[]{block, key});
    }

    @After
    public void shippedConfiguration() {
        ConfigurationHelper config = ConfigurationHelper.getInstance(RuntimeEnvironment.getApplication());
        // A key set twice is listed twice. The second remove finds nothing and returns null, which
        // is harmless with org.json.
        for (String[] c : changed) {
            (c[0].equals("smartDrive") ? config.getConfigItem(c[0]) : config.getLayoutForScreen(c[0])).remove(c[1]);
        }
    }

    /**
     * Each test gets a fresh Shell that starts at the signed-out state, after its configuration
     * has been set.
     */
    private static Shell signedOut() throws Exception {
        Shell shell = new Shell();
        shell.startSignedOut();
        return shell;
    }

    @Test
    public void cognitoSignInOpensTheApp() throws Exception {
        // The flag is set before the shell starts, because the configuration is read once per
        // process.
        configure("ScreenLogin", "useAmazonCognitoAuth", true);
        Shell shell = signedOut();
        shell.signIn("driver", "drive2026");
        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
    }

    @Test
    public void ensureUserWithAWrongPasswordSaysItIsWrong() throws Exception {
        configure("ScreenLogin", "EnsureUser", true);
        Shell shell = signedOut();
        shell.command("type username driver");
        shell.command("type password wrong2026");
        // The login button starts the round trip to the stub, and settle gives it three seconds to
        // finish and show its dialog.
        shell.command("tap login_button");
        shell.settle(3000);
        // The latest AlertDialog's message view holds the text the app showed for the rejected
        // password.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.incorrect_password_error),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void smartDriveRegistrationSignsInDriverAndGivesANewUserAPhoneUnit() throws Exception {
        configure("ScreenLogin", "smartDriveRegistration", true);
        // as in a new process: the Bluetooth manager the logout below closes is this app's, not an earlier test's
        ReflectionHelpers.setStaticField(BluetoothDeviceManager.class, "mInstance", null);
        Shell shell = signedOut();
        shell.signIn("driver", "drive2026");
        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
        // The sign-in leaves a permission dialog open, and it has to be dismissed before the
        // Settings menu can be reached.
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        shell.command("menu Settings");
        shell.command("tap Log out");
        shell.command("tap Yes");
        // A second account signs in on the same phone after the logout confirmation. For an
        // account new to this registration path, the stub stores a vehicle and a unit.
        shell.signIn("robin", "robin2026");
        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
        // The vehicle name shown comes from the unit the second sign-in registered.
        assertEquals("My car", ((TextView) shell.current().findViewById(R.id.text_vehicle)).getText().toString());
        // the unit registered for the phone's device id
        assertEquals("Soft", StubServers.portalItem("Vehicles", "UnitSerialNumber", MyApplication.getInstance().getDeviceId_2()).get("UnitType").getAsString());
    }

    @Test
    public void login2SignInKeepsTheVehiclesTrialEnd() throws Exception {
        configure("ScreenLogin", "LoginScreenType", "Login2");
        // This key lives in the smartDrive item, so configure takes the getConfigItem branch for
        // it.
        configure("smartDrive", "afterTrialPeriodShutdown", true);
        Shell shell = signedOut();
        shell.command("type username_editText driver");
        shell.command("type password_editText drive2026");
        shell.command("tap login_button");
        shell.settle(3000);

        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
        assertEquals("driver", PortalApiClient.getInstance().getUsername());
        // the portal stub's trial of driver's Family car: 30 days from its unit's activation 198 days ago
        Date trialEnd = SCPSmartDriveManager.getInstance(shell.current()).getTrialEndDate();
        // The stub's unit was activated 198 days ago with a 30-day trial, so the trial ended 198 -
        // 30 = 168 days ago. Comparing UTC dates keeps the time of day out of it.
        assertEquals(LocalDate.now(ZoneOffset.UTC).minusDays(168), trialEnd.toInstant().atZone(ZoneOffset.UTC).toLocalDate());
        // the vehicle list (job 13) holds the user's vehicles, unpulled
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        // The drawer command returns the screen's text, where each label appears in quotes.
        assertTrue(shell.command("drawer right").contains("\"City car (GB-456-LM)\""));
    }

    @Test
    public void suraSignInShowsThePasswordAsStars() throws Exception {
        configure("ScreenLogin", "LoginScreenType", "Sura");
        Shell shell = signedOut();
        assertEquals("SuraLoginActivity", shell.current().getClass().getSimpleName());
        shell.command("type username driver");
        shell.command("type password drive2026");
        TextView password = shell.current().findViewById(R.id.password);
        // The layout holds the text after the password transformation. The nine characters of
        // drive2026 therefore show as nine stars.
        assertEquals("*********", new StringBuilder(password.getLayout().getText()).toString());
        shell.command("tap login_button");
        shell.settle(3000);
        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
    }

    @Test
    public void heritageSignUpLandsInTheAppWithItsTrialDate() throws Exception {
        configure("ScreenLogin", "LoginScreenType", "Login2");
        configure("smartDrive", "afterTrialPeriodShutdown", true);
        Shell shell = signedOut();
        // The register button leads to the sign-up form, whose fields are filled in order by their
        // view ids.
        shell.command("tap register_button");
        for (String field : new String[]{"firstName_editText Jo", "surname_editText Ndlovu", "idNumber_editText 8001015009087",
                "email_editText jo.ndlovu@mail.example", "code_editText 27", "cellNumber_editText 821234567",
                "password_editText trial2026"}) {
            shell.command("type " + field);
        }
        shell.command("swipe password_editText up"); // the terms below the fold
        shell.command("tap terms_checkbox");
        shell.command("tap Register");
        // Registration takes longer against the stub than sign-in, hence the four-second settle.
        shell.settle(4000);

        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
        // After sign-up the portal username is the ID number typed into the form.
        assertEquals("8001015009087", PortalApiClient.getInstance().getUsername());
        // the portal stub's trial: 30 days (Settings.TrialDays) from the unit's activation, which is now
        Date trialEnd = SCPSmartDriveManager.getInstance(shell.current()).getTrialEndDate();
        // The time left is divided by 86,400,000 ms per day and rounded. The seconds spent in the
        // test make it about 29.99, which rounds to 30.
        assertEquals(30, Math.round((trialEnd.getTime() - System.currentTimeMillis()) / 86_400_000.0));
    }

    @Test
    public void theTokenMailsLinkSignsInAndABadTokenEndsInTheAppsMessage() throws Exception {
        configure("ScreenLogin", "emailOnlyLogin", true);
        Shell shell = signedOut();
        shell.command("type username alex.martin@mail.example");
        shell.command("tap login_button");
        // The mail command lists the sent mails, and the first, numbered 0, must go to the address
        // typed.
        String mail = shell.command("mail");
        assertTrue(mail, mail.startsWith("  0 To: alex.martin@mail.example, "));

        // a link with a token the portal never gave
        shell.command("open intent://signin#Intent;scheme=aca;S.com.veldevan.aca.access_token=no-such-token;end");
        // Opening a link whose token the stub never issued must leave the app on a screen showing
        // the authentication error.
        TextView info = shell.current().findViewById(R.id.infoTextView);
        assertEquals(shell.current().getString(R.string.authentication_email_error), info.getText().toString());

        // Opening mail 0 follows its link, with the valid token, and the settle lets the sign-in
        // finish.
        shell.command("mail 0");
        shell.settle(3000);
        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
    }
}
