package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.mhub.app.SCPSmartDriveManager;
import com.veldevan.portalapiclient.PortalApiClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Login modes other than the shipped one, each set in the app's configuration (as a user edits
 * res/raw/configuration.json): job 2 with Cognito, job 3 (token login), job 8 (Heritage sign-up); job 6 (BankID) is in
 * BankIdLoginTest.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginModesTest {

    private final List<String[]> changed = new ArrayList<>();

    /** Sets a key of a configuration block (the app reads the configuration once per process). */
    private void configure(String block, String key, Object value) throws Exception {
        ConfigurationHelper config = ConfigurationHelper.getInstance(RuntimeEnvironment.getApplication());
        JSONObject object = block.equals("smartDrive") ? config.getConfigItem(block) : config.getLayoutForScreen(block);
        object.put(key, value);
        changed.add(new String[]{block, key});
    }

    @After
    public void shippedConfiguration() {
        ConfigurationHelper config = ConfigurationHelper.getInstance(RuntimeEnvironment.getApplication());
        for (String[] c : changed) {
            (c[0].equals("smartDrive") ? config.getConfigItem(c[0]) : config.getLayoutForScreen(c[0])).remove(c[1]);
        }
    }

    private static Shell signedOut() throws Exception {
        Shell shell = new Shell();
        shell.startSignedOut();
        return shell;
    }

    @Test
    public void cognitoSignInOpensTheApp() throws Exception {
        configure("ScreenLogin", "useAmazonCognitoAuth", true);
        Shell shell = signedOut();
        shell.signIn("driver", "drive2026");
        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
    }

    @Test
    public void heritageSignUpLandsInTheAppWithItsTrialDate() throws Exception {
        configure("ScreenLogin", "LoginScreenType", "Login2");
        configure("smartDrive", "afterTrialPeriodShutdown", true);
        Shell shell = signedOut();
        shell.command("tap register_button");
        for (String field : new String[]{"firstName_editText Jo", "surname_editText Ndlovu", "idNumber_editText 8001015009087",
                "email_editText jo.ndlovu@mail.example", "code_editText 27", "cellNumber_editText 821234567"}) {
            shell.command("type " + field);
        }
        // the sign-up form holds the second password field and Register button of the screen
        View form = ((FragmentActivity) shell.current()).getSupportFragmentManager().findFragmentById(R.id.secondary_layout).requireView();
        ((EditText) form.findViewById(R.id.password_editText)).setText("trial2026");
        shell.command("tap terms_checkbox");
        form.findViewById(R.id.register_button).performClick();
        shell.settle(4000);

        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
        assertEquals("8001015009087", PortalApiClient.getInstance().getUsername());
        // the portal stub's trial: 30 days (Settings.TrialDays) from the unit's activation, which is now
        Date trialEnd = SCPSmartDriveManager.getInstance(shell.current()).getTrialEndDate();
        assertEquals(30, Math.round((trialEnd.getTime() - System.currentTimeMillis()) / 86_400_000.0));
    }

    @Test
    public void badTokenEndsInTheAppsErrorMessage() throws Exception {
        configure("ScreenLogin", "emailOnlyLogin", true);
        Shell shell = signedOut();
        // the insurer's app opens the login screen with the token it holds
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra(LoginActivity.ACCESS_TOKEN_KEY, "no-such-token");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        shell.settle(3000);
        TextView info = login.findViewById(R.id.infoTextView);
        assertEquals(login.getString(R.string.authentication_email_error), info.getText().toString());
        assertFalse(login.isFinishing());
    }
}
