package com.veldevan.aftermarket.app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.app.CommonNotificationsAdapter;
import com.veldevan.aftermarket.app.notifications.db.NotificationsDb;
import com.veldevan.aftermarket.app.notifications.model.Notification;
import com.veldevan.aftermarket.app.notifications.ui.AllNotificationsFragment;
import com.veldevan.aftermarket.models.NavigationObject;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 34: the notification centre fetches from the portal stub, stores in notifications.db and lists what its filter keeps;
 * one is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCentreTest {

    private static Shell signedIn() throws Exception {
        Shell shell = new Shell();
        shell.start();
        // a test run before this one in the same sandbox may have left the user signed in
        if (shell.current().getClass().getSimpleName().equals("LoginActivity")) {
            shell.signIn("driver", "drive2026");
        }
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        return shell;
    }

    @Test
    public void portalNotificationsLandInTheDbAndTheList() throws Exception {
        Shell shell = signedIn();

        ListView menu = shell.menuList();
        int row = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((NavigationObject) menu.getAdapter().getItem(i)).itemClass == AllNotificationsFragment.class) row = i;
        }
        assertTrue("no notifications entry in the side menu", row >= 0);
        shell.openMenuRow(row);
        shell.settle(4000);

        Fragment content = ((FragmentActivity) shell.current()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(AllNotificationsFragment.class, content.getClass());

        // Room refuses the main thread, as in the app (NotificationsRepo reads in a coroutine)
        List<Notification> stored = Executors.newSingleThreadExecutor()
                .submit(() -> NotificationsDb.Companion.getInstance().notificationDao().getAll()).get();
        List<String> titles = new ArrayList<>();
        for (Notification n : stored) titles.add(n.getType() + " " + n.getTitle());
        assertTrue(titles.toString(), titles.contains("AREA Regular service"));

        RecyclerView list = content.requireView().findViewById(R.id.notification_list);
        CommonNotificationsAdapter adapter = (CommonNotificationsAdapter) list.getAdapter();
        List<String> shown = new ArrayList<>();
        for (Notification n : adapter.getMDataSet()) shown.add(n.getType() + " " + n.getTitle());
        // driving events and out-of-area notifications pass the default filter
        assertTrue(shown.toString(), shown.contains("BRAKING Harsh braking"));
        assertTrue(shown.toString(), shown.contains("AREA Regular service"));

        // one swiped aside shows its Remove, which takes it off the list
        shell.command("swipe Regular service left");
        shell.command("tap Remove");
        assertEquals(shown.size() - 1, adapter.getMDataSet().size());
        assertFalse(shell.screen().contains("\"Regular service\""));
    }

    @Test
    public void aRemovedNotificationStaysGoneWhenNotificationsOpenAgain() throws Exception {
        Shell shell = signedIn();
        shell.command("menu Notifications");
        shell.settle(4000);
        shell.command("swipe Regular service left");
        shell.command("tap Remove");

        // the portal still sends it: the list fetched again leaves it out
        shell.command("menu Dashboard");
        shell.command("menu Notifications");
        shell.settle(4000);
        assertTrue(shell.screen().contains("\"Harsh braking\""));
        assertFalse(shell.screen().contains("\"Regular service\""));
    }

    @Test
    public void subSwitchesTurnedOffStayOffWhenTheFilterOpensAgain() throws Exception {
        Shell shell = signedIn();
        shell.command("menu Notifications");
        shell.settle(4000);
        shell.command("tap all_notifications_filter");
        shell.command("tap braking_container");
        shell.command("tap trip_end_container");
        shell.command("swipe trip_end_container up");
        shell.command("tap missing_beacons_container");
        shell.command("back");

        // opened again, and its driving group switched off and on: the sub-choices stay
        shell.command("tap all_notifications_filter");
        shell.command("tap driving_exceptions_container");
        String screen = shell.command("tap driving_exceptions_container");
        assertTrue(screen, screen.contains("switch_driving_braking SwitchCompat [ ]")
                && screen.contains("switch_driving_acceleration SwitchCompat [x]")
                && screen.contains("switch_end_trip SwitchCompat [ ]")
                && screen.contains("switch_missing_beacons SwitchCompat [ ]"));
        shell.command("back");
        shell.settle(4000);
        assertFalse(shell.screen().contains("\"Harsh braking\""));
    }
}
