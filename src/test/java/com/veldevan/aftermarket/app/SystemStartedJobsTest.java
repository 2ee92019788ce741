package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.app.heritage.HeritageTrialSummaryFragment;
import com.veldevan.aftermarket.app.notifications.ui.AllNotificationsFragment;
import com.google.firebase.messaging.RemoteMessage;
import com.veldevan.aftermarket.fcm.ScopeFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs the system starts: 74 (push messages). */
@RunWith(RobolectricTestRunner.class)
public class SystemStartedJobsTest {

    private static Shell signedIn() throws Exception {
        Shell shell = new Shell();
        shell.start();
        if (!(shell.current() instanceof MainActivity)) {
            shell.command("type username driver");
            shell.command("type password drive2026");
            shell.command("tap login_button");
            shell.settle(3000);
        }
        return shell;
    }

    /** A data message as the messaging SDK hands it to the app's service (made from Play services' intent extras). */
    private static void push(String id, String type, String title) {
        Bundle data = new Bundle();
        for (String[] kv : new String[][]{{"from", "1234567890"}, {"id", id}, {"type", type}, {"title", title}, {"body", title + "."}})
            data.putString(kv[0], kv[1]);
        Robolectric.buildService(ScopeFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void eachPushOpensItsOwnScreen() throws Exception {
        Shell shell = signedIn();
        push("41", "GroupMessage", "Team news");
        push("42", "TrialFinished", "Your trial has ended");
        shell.settle(1500);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification trial = shadowOf(manager).getNotification(42);
        Notification group = shadowOf(manager).getNotification(41);

        trial.contentIntent.send();
        shell.settle(1500);
        assertEquals(HeritageTrialSummaryFragment.class, content(shell).getClass());

        group.contentIntent.send();
        shell.settle(1500);
        assertEquals(AllNotificationsFragment.class, content(shell).getClass());
    }

    private static Object content(Shell shell) {
        return ((FragmentActivity) shell.current()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
