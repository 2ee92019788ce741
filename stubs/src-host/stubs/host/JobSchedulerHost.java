// Stands in for the phone's job scheduler (the system's JobScheduler, which runs apps' JobServices; Robolectric's only
// keeps the jobs, one list per app object): one list for the phone, each job with the time it was scheduled, and the
// system's part of running a job once its minimum latency has passed (a periodic one each interval): its JobService is
// bound and the job started through the service's binder (onStartJob, on the main thread), as the system starts it.
// A started job leaves the list; what must run again the app schedules again (WorkManager does after each run).
// Jobs the app cancels go. The phone keeps the list while it runs: WorkManager's own state lives as long (Shell.start).
// Listed under shadows= in src/test/resources/robolectric.properties; Shell.settle starts the due jobs (runDue).
package stubs.host;

import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobSchedulerHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final Map<Integer, JobInfo> JOBS = new LinkedHashMap<>();
    /** When each job was scheduled (SystemClock.elapsedRealtime()). */
    private static final Map<Integer, Long> SCHEDULED = new HashMap<>();
    /** The job services the system has bound, by class name: their binders. */
    private static final Map<String, IJobService> BOUND = new HashMap<>();

    @Implementation
    @Override
    public int schedule(JobInfo job) {
        synchronized (JOBS) {
            JOBS.put(job.getId(), job);
            SCHEDULED.put(job.getId(), SystemClock.elapsedRealtime());
        }
        return JobScheduler.RESULT_SUCCESS;
    }

    @Implementation
    @Override
    public void cancel(int jobId) {
        synchronized (JOBS) {
            JOBS.remove(jobId);
        }
    }

    @Implementation
    @Override
    public void cancelAll() {
        synchronized (JOBS) {
            JOBS.clear();
        }
    }

    @Implementation
    @Override
    public List<JobInfo> getAllPendingJobs() {
        synchronized (JOBS) {
            return new ArrayList<>(JOBS.values());
        }
    }

    @Implementation
    @Override
    public JobInfo getPendingJob(int jobId) {
        synchronized (JOBS) {
            return JOBS.get(jobId);
        }
    }

    /** When the next job is due (SystemClock.elapsedRealtime()), or Long.MAX_VALUE when none is scheduled. */
    public static long nextDue() {
        long next = Long.MAX_VALUE;
        synchronized (JOBS) {
            for (JobInfo job : JOBS.values()) next = Math.min(next, due(job));
        }
        return next;
    }

    private static long due(JobInfo job) {
        return SCHEDULED.get(job.getId()) + (job.isPeriodic() ? job.getIntervalMillis() : job.getMinLatencyMillis());
    }

    /** Starts the jobs that are due, as the system does; returns how many it started. Call on the main thread. */
    public static int runDue() throws RemoteException {
        List<JobInfo> due = new ArrayList<>();
        synchronized (JOBS) {
            long now = SystemClock.elapsedRealtime();
            for (JobInfo job : new ArrayList<>(JOBS.values())) {
                if (due(job) > now) continue;
                due.add(job);
                if (job.isPeriodic()) SCHEDULED.put(job.getId(), now); else JOBS.remove(job.getId());
            }
        }
        for (JobInfo job : due) {
            IJobService service = BOUND.computeIfAbsent(job.getService().getClassName(), name -> {
                try {
                    JobService created = Robolectric.buildService(Class.forName(name).asSubclass(JobService.class)).create().get();
                    return IJobService.Stub.asInterface(created.onBind(new Intent().setComponent(job.getService())));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            // JobParameters as SDK 35 makes them: no callback binder (the job's end is not waited for), its extras
            service.startJob(ReflectionHelpers.callConstructor(JobParameters.class, from(IBinder.class, null), from(String.class, null),
                    from(int.class, job.getId()), from(PersistableBundle.class, job.getExtras()), from(Bundle.class, job.getTransientExtras()),
                    from(ClipData.class, job.getClipData()), from(int.class, job.getClipGrantFlags()), from(boolean.class, false),
                    from(boolean.class, job.isExpedited()), from(boolean.class, job.isUserInitiated()), from(Uri[].class, null),
                    from(String[].class, null), from(Network.class, null)));
        }
        return due.size();
    }
}
