package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.veldevan.aftermarket.R;
import com.veldevan.portalapiclient.PortalApiClient;
import com.veldevan.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

import stubs.host.BankIdApp;

/**
 * Job 6 (BankID login, the login screen of the "BankId" login type): the order made for the personal number is kept
 * (encrypted with the key store's key) while the user identifies in the BankID app, and when the app is back in front
 * its status check finds the order completed and signs the user in. A personal number no account uses gets no order.
 */
@RunWith(RobolectricTestRunner.class)
public class BankIdLoginTest {

    @Test
    public void orderIsKeptWhileTheBankIdAppSignsAndThenSignsIn() throws Exception {
        StubServers.portal();
        Application app = RuntimeEnvironment.getApplication();
        BankIdApp.install(app);
        ActivityController<BankIdLoginActivity> login = Robolectric.buildActivity(BankIdLoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.userNumber)).setText("198001011234");
        login.get().findViewById(R.id.loginButton).performClick();
        Intent opened = await(() -> shadowOf(app).getNextStartedActivity());
        assertNotNull(BankIdApp.startToken(opened));

        // the user identifies in the BankID app, then comes back to the app
        login.pause().stop();
        BankIdApp.sign(opened);
        login.restart().start().resume();
        Intent next = await(() -> shadowOf(app).getNextStartedActivity());
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().endsWith("MainActivity")
                || next.getComponent().getClassName().endsWith("IntroActivity"));
        assertEquals("driver", PortalApiClient.getInstance().getUsername());
    }

    @Test
    public void aPersonalNumberNoAccountUsesIsNamedSo() throws Exception {
        StubServers.portal();
        ActivityController<BankIdLoginActivity> login = Robolectric.buildActivity(BankIdLoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.userNumber)).setText("199902021234");
        login.get().findViewById(R.id.loginButton).performClick();
        assertEquals(login.get().getString(R.string.personal_code_not_found), await(ShadowToast::getTextOfLatestToast));
    }

    /** Runs the main looper until the value is there (the portal's answers come on the main thread). */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(25);
        }
        throw new AssertionError("no answer from the portal stub");
    }
}
