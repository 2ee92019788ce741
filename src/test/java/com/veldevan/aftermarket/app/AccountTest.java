package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 (auto-register), 7 (registration), 9 (forgot password) and 59 (linking with a sharing code) on the portal stub. */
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
    }
}
