package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.PrefUtil;
import com.veldevan.portalapiclient.PortalApiClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 6 (BankID login, the login screen of the "BankId" login type): the order made for the personal number is kept
 * (encrypted with the key store's key) while the user is in the phone's BankID app; once the user has identified there
 * and is back in the app, its status check finds the order completed and signs the user in. An order the user goes
 * back from without identifying is dropped; a personal number no account uses gets no order.
 */
@RunWith(RobolectricTestRunner.class)
public class BankIdLoginTest {

    /** The configuration is read once per process: back to the shipped login type. */
    @After
    public void shippedConfiguration() {
        ConfigurationHelper.getInstance(RuntimeEnvironment.getApplication()).getLayoutForScreen("ScreenLogin").remove("LoginScreenType");
    }

    @Test
    public void orderIsKeptWhileTheBankIdAppSignsAndThenSignsIn() throws Exception {
        ConfigurationHelper.getInstance(RuntimeEnvironment.getApplication()).getLayoutForScreen("ScreenLogin").put("LoginScreenType", "BankId");
        Shell shell = new Shell();
        shell.startSignedOut();
        shell.command("type userNumber 198001011234");
        shell.command("tap loginButton");
        shell.command("back");
        assertNull(PrefUtil.INSTANCE.getBankIdOrder());

        shell.command("tap loginButton");
        assertNotNull(PrefUtil.INSTANCE.getBankIdOrder());
        shell.command("tap Identify");
        // the order check and the sign-in are two answers from the stub, on the app's threads
        ScoreScreensTest.await(shell, () -> shell.current() instanceof MainActivity);
        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
        assertEquals("driver", PortalApiClient.getInstance().getUsername());
    }

    @Test
    public void aPersonalNumberNoAccountUsesIsNamedSo() throws Exception {
        ConfigurationHelper.getInstance(RuntimeEnvironment.getApplication()).getLayoutForScreen("ScreenLogin").put("LoginScreenType", "BankId");
        Shell shell = new Shell();
        shell.startSignedOut();
        shell.command("type userNumber 199902021234");
        shell.command("tap loginButton");
        assertEquals(shell.current().getString(R.string.personal_code_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(PrefUtil.INSTANCE.getBankIdOrder());
    }
}
