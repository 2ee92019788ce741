package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.systemjob.SystemJobService;

import androidx.fragment.app.FragmentActivity;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.app.heritage.HeritageTrialSummaryFragment;
import com.veldevan.aftermarket.app.notifications.ui.AllNotificationsFragment;
import com.google.firebase.messaging.RemoteMessage;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.aftermarket.fcm.ScopeFirebaseMessagingService;
import com.veldevan.mhub.app.RecordTripService;
import com.veldevan.mhub.dal.DatabaseHelper;
import com.veldevan.mhub.enums.TripMode;
import com.veldevan.mhub.models.Event;
import com.veldevan.mhub.models.Trip;
import com.veldevan.mhub.mprofiler.EventType;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Jobs the system starts: 54 (the daily unsent-trips reminder), 74 (push messages), 76 (the keep-alive work). */
@RunWith(RobolectricTestRunner.class)
public class SystemStartedJobsTest {

    private static Shell signedIn() throws Exception {
        Shell shell = new Shell();
        shell.start();
        if (!(shell.current() instanceof MainActivity)) {
            shell.signIn("driver", "drive2026");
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

    @Test
    public void dailyAlarmSetAtSignInRemindsOfUnsentTrips() throws Exception {
        Shell shell = signedIn();
        ScheduledAlarm daily = null;
        for (ScheduledAlarm alarm : shadowOf(shell.current().getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (alarm.getIntervalMs() == AlarmManager.INTERVAL_DAY) daily = alarm;
        assertNotNull("no daily alarm after sign-in", daily);

        // a trip finished eight days ago is still on the phone
        DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        Trip trip = new Trip(TripMode.Active, false, "PHONE-103");
        db.createTrip(trip);
        trip.tripStart = new Event();
        trip.tripEnd = new Event();
        trip.tripStart.trip = trip.tripEnd.trip = trip;
        trip.tripStart.type = EventType.TripStartup;
        trip.tripEnd.type = EventType.TripShutdown;
        trip.tripStart.startTime = DateTime.now().minusDays(8);
        db.saveEvent(trip.tripStart);
        db.saveEvent(trip.tripEnd);
        db.updateTrip(trip);

        daily.operation.send();
        shell.settle(3000);
        Notification reminder = null;
        for (StatusBarNotification posted : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications())
            if (posted.getId() == 7003) reminder = posted.getNotification();
        assertNotNull("no reminder", reminder);
        assertEquals(shell.current().getString(com.veldevan.mhub.R.string.notification_old_trips),
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void wakeUpWorkSetAtSignInRestartsRecording() throws Exception {
        Shell shell = signedIn();
        Application app = RuntimeEnvironment.getApplication();
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("PeriodicWakeUpCheck").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        // the job WorkManager gave the system's job scheduler, run as the system runs it: bind the job service, start the
        // job (JobParameters as SDK 35 makes them)
        JobInfo job = null;
        for (JobInfo pending : WorkManagerImpl.getInstance(app).getApplicationContext().getSystemService(JobScheduler.class).getAllPendingJobs())
            if (work.get(0).getId().toString().equals(pending.getExtras().getString("EXTRA_WORK_SPEC_ID"))) job = pending;
        assertNotNull("no job for the wake-up work", job);
        while (shadowOf(app).getNextStartedService() != null) ; // what the sign-in started has run
        SystemJobService jobs = Robolectric.buildService(SystemJobService.class).create().get();
        jobs.onBind(new Intent());
        jobs.onStartJob(ReflectionHelpers.callConstructor(JobParameters.class, from(IBinder.class, null), from(String.class, null),
                from(int.class, job.getId()), from(PersistableBundle.class, job.getExtras()), from(Bundle.class, new Bundle()),
                from(ClipData.class, null), from(int.class, 0), from(boolean.class, false), from(boolean.class, false),
                from(boolean.class, false), from(Uri[].class, null), from(String[].class, null), from(Network.class, null)));
        Intent started = null;
        // WorkManager starts a worker from the main thread and runs it on its own
        for (int i = 0; i < 100 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            started = shadowOf(app).peekNextStartedService();
        }
        assertNotNull("the worker started no service", started);
        assertEquals(RecordTripService.class.getName(), started.getComponent().getClassName());
    }

    private static Object content(Shell shell) {
        return ((FragmentActivity) shell.current()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
