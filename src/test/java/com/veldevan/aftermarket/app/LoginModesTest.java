package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.models.NavigationObject;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Login modes other than the shipped one, each set in the app's configuration (as a user edits
 * res/raw/configuration.json): job 2 with Cognito, job 3 (token login), job 6 (BankID), job 8 (Heritage sign-up).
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

    /** The app opened from the launcher, signed out (an earlier test in this process may have signed in). */
    private static Shell signedOut() throws Exception {
        Shell shell = new Shell();
        shell.start();
        if (shell.current() instanceof MainActivity) {
            ListView menu = shell.menuList();
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                if ("ScreenLogin".equals(((NavigationObject) menu.getAdapter().getItem(i)).id)) shell.openMenuRow(i);
            }
            shell.settle(1500);
        }
        return shell;
    }

    @Test
    public void cognitoSignInOpensTheApp() throws Exception {
        configure("ScreenLogin", "useAmazonCognitoAuth", true);
        Shell shell = signedOut();
        shell.command("type username driver");
        shell.command("type password drive2026");
        shell.command("tap login_button");
        shell.settle(3000);
        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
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
