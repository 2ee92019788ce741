package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;


import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.ibeacons.BluetoothDeviceManager;
import com.veldevan.portalapiclient.PortalApiClient;
import com.veldevan.stubs.StubServers;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 1 (auto-register), 7 (registration), 9 (forgot password), 10 (change password, and the portal's refusals), 11 (logout,
 * and a session the portal no longer knows), 14 (tutorial) and 59 (linking with a sharing code) on the portal stub.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** The configuration as ConfigurationHelper read it from res/raw/configuration.json (a test edits it as a build would). */
    private static JSONObject config() throws Exception {
        ConfigurationHelper helper = ConfigurationHelper.getInstance(RuntimeEnvironment.getApplication());
        helper.hasLoginScreen();
        Field field = ConfigurationHelper.class.getDeclaredField("jObject");
        field.setAccessible(true);
        return (JSONObject) field.get(helper);
    }

    /** The client's session and the configuration are process-wide: each test starts signed out, on the shipped file. */
    @Before
    @After
    public void signedOutOnTheShippedConfiguration() throws Exception {
        ((MyApplication) RuntimeEnvironment.getApplication()).logOut();
        Field field = ConfigurationHelper.class.getDeclaredField("jObject");
        field.setAccessible(true);
        field.set(ConfigurationHelper.getInstance(RuntimeEnvironment.getApplication()), null);
        // as in a new process: the Bluetooth manager a logout closes is this app's, not an earlier test's
        ReflectionHelpers.setStaticField(BluetoothDeviceManager.class, "mInstance", null);
    }

    private static String text(Shell shell, int id) {
        return ((TextView) shell.current().findViewById(id)).getText().toString();
    }

    @Test
    public void autologinRegistersTheDeviceWithAPhoneUnit() throws Exception {
        config().getJSONObject("screens").remove("ScreenLogin");
        config().getJSONObject("screens").remove("ScreenRegister");
        config().put("autologin", new JSONObject().put("password", "password"));
        Shell shell = new Shell();
        shell.start();
        shell.settle(3000);
        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
        assertEquals("My car", text(shell, R.id.text_vehicle));
        assertTrue(MyApplication.getInstance().insuredVehicleIsSmartDrive());

        // the next start of the signed-in phone (its launcher activity; a new Shell would put the portal's data back) opens
        // the app without registering again
        int users = StubServers.portalData("Users").size();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(users, StubServers.portalData("Users").size());
    }

    @Test
    public void registeringWithAPolicyNumberLinksItsVehicle() throws Exception {
        config().getJSONObject("screens").remove("ScreenLogin");
        Shell shell = new Shell();
        shell.start();
        assertEquals("RegistrationActivity", shell.current().getClass().getSimpleName());
        shell.command("type policy POL-104");
        shell.command("type email robin.durand@mail.example");
        shell.command("tap confirm_button");
        shell.settle(3000);
        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
        assertEquals("Van (KL-321-QR)", text(shell, R.id.text_vehicle));
    }

    @Test
    public void forgotPasswordForAnUnknownUserSaysSo() throws Exception {
        Shell shell = new Shell();
        shell.start();
        shell.command("tap forgotPassword_button");
        shell.command("type username nobody");
        shell.command("tap reset_button");
        shell.settle(2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.user_not_found_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aSharingCodeLinksTheSharedVehicle() throws Exception {
        Shell shell = new Shell();
        shell.start();
        shell.signIn("partner", "partner2026");
        shell.command("menu Vehicle sharing");
        shell.command("type shares_code_edit_text 308-5150");
        shell.command("tap shares_link_button");
        shell.settle(3000);
        // driver's Family car joins the City car he already shares with partner
        assertTrue(shell.screen(), shell.screen().contains("Family car (FG-123-HK)") && shell.screen().contains("City car (GB-456-LM)"));
        // back on the dashboard, the vehicle list holds it at once
        shell.command("back");
        shell.settle(3000);
        assertTrue(shell.command("drawer right").contains("Family car (FG-123-HK)"));
        // given up again, it leaves the list
        shell.command("back");
        shell.command("menu Vehicle sharing");
        shell.command("tap remove_button 1");
        shell.settle(3000);
        shell.command("back");
        shell.settle(3000);
        assertFalse(shell.command("drawer right").contains("Family car (FG-123-HK)"));
    }

    @Test
    public void aChangedPasswordIsTheOnlyOneThePortalTakes() throws Exception {
        Shell shell = new Shell();
        shell.start();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        shell.command("menu Settings");
        shell.command("tap Change password");
        shell.command("type current_EditText drive2026");
        shell.command("type new_EditText roads2027");
        shell.command("type new_again_EditText roads2027");
        shell.command("tap button_save");
        shell.settle(2000);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(shell, R.id.current_EditText));
        assertEquals("roads2027", StubServers.portalItem("Users", "UserName", "driver").get("Password").getAsString());
    }

    @Test
    public void aWrongCurrentPasswordAndARefusedNewOneShowTheAppsMessages() throws Exception {
        Shell shell = new Shell();
        shell.start();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        shell.command("menu Settings");
        shell.command("tap Change password");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.incorrect_password_error), changePassword(shell, "wrong2026", "roads2027"));
        // driver's password before drive2026 (the portal keeps the history)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.password_already_used_error), changePassword(shell, "drive2026", "drive2025"));
    }

    /** The message the change-password screen shows for these passwords (then closed). */
    private static String changePassword(Shell shell, String current, String next) throws Exception {
        shell.command("type current_EditText " + current);
        shell.command("type new_EditText " + next);
        shell.command("type new_again_EditText " + next);
        shell.command("tap button_save");
        shell.settle(2000);
        String message = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
        shell.command("tap OK");
        return message;
    }

    @Test
    public void loggingOutInSettingsEndsTheSessionOnTheLoginScreen() throws Exception {
        Shell shell = new Shell();
        shell.start();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        shell.command("menu Settings");
        shell.command("tap Log out");
        shell.command("tap Yes");
        assertEquals("LoginActivity", shell.current().getClass().getSimpleName());
        assertEquals("", PortalApiClient.getInstance().getAuthToken());
        assertFalse(MyApplication.getInstance().isLoggedIn());
    }

    @Test
    public void loggingOutAfterTheRecordingStoppedOnceEndsOnTheLoginScreen() throws Exception {
        Shell shell = new Shell();
        shell.start();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        shell.command("menu Settings");
        shell.command("list list 15"); // "Start trips automatically" off: the recording stops and closes the Bluetooth manager
        shell.command("list list 15"); // and on again
        shell.command("back");
        shell.command("menu Settings");
        shell.command("tap Log out");
        shell.command("tap Yes");
        assertEquals("LoginActivity", shell.current().getClass().getSimpleName());
    }

    @Test
    public void aSessionThePortalNoLongerKnowsEndsOnTheLoginScreen() throws Exception {
        Shell shell = new Shell();
        shell.start();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        StubServers.portal(); // the portal starts again from its data file: the session's token is gone
        shell.command("menu Upcoming services");
        shell.settle(2000);
        assertEquals("LoginActivity", shell.current().getClass().getSimpleName());
        assertFalse(MyApplication.getInstance().isLoggedIn());
    }

    @Test
    public void theTutorialShowsItsPagesAndFinishesOnTheLast() throws Exception {
        Shell shell = new Shell();
        shell.start();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        shell.command("menu Tutorial");
        ViewPager pager = shell.current().findViewById(R.id.pager);
        // the five screens of ScreenTutorial in the configuration
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("Skip", text(shell, R.id.skip_button));
        for (int page = 1; page < 5; page++) {
            shell.command("swipe pager left");
        }
        shell.command("tap Finish");
        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
    }
}
