// Stands in for the phone's job scheduler (the system's JobScheduler, which runs apps' JobServices; Robolectric's only
// keeps the jobs, one list per app object): one list for the phone, each job with the time it comes due, and the
// system's part of running a job once its minimum latency has passed (a periodic one each interval): its JobService is
// bound and the job started through the service's binder (onStartJob, on the main thread), as the system starts it.
// A started job leaves the list; what must run again the app schedules again (WorkManager does after each run). The job
// runs until its service calls jobFinished (Finished, the JobService side), which may ask for it again after its back-off;
// one still running after 10 minutes is stopped (onStopJob). Jobs the app cancels go. The phone keeps the list while it
// runs: WorkManager's own state lives as long (Shell.start).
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
import org.robolectric.shadows.ShadowJobService;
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
    /** When each job comes due (SystemClock.elapsedRealtime()). */
    private static final Map<Integer, Long> DUE = new HashMap<>();
    /** The jobs started and not finished, by the parameters they were started with. */
    private static final Map<JobParameters, Run> RUNNING = new LinkedHashMap<>();
    /** The job services the system has bound, by class name: their binders. */
    private static final Map<String, IJobService> BOUND = new HashMap<>();

    @Implementation
    @Override
    public int schedule(JobInfo job) {
        synchronized (JOBS) {
            JOBS.put(job.getId(), job);
            DUE.put(job.getId(), SystemClock.elapsedRealtime() + (job.isPeriodic() ? job.getIntervalMillis() : job.getMinLatencyMillis()));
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
            for (int id : JOBS.keySet()) next = Math.min(next, DUE.get(id));
        }
        return next;
    }

    /** Whether a job has started and not finished. */
    public static boolean running() {
        synchronized (JOBS) {
            return !RUNNING.isEmpty();
        }
    }

    /**
     * Starts the jobs that are due, as the system does, and stops those that ran 10 minutes; returns how many it started.
     * Call on the main thread.
     */
    public static int runDue() throws RemoteException {
        List<JobInfo> due = new ArrayList<>();
        List<Run> overdue = new ArrayList<>();
        synchronized (JOBS) {
            long now = SystemClock.elapsedRealtime();
            for (JobInfo job : new ArrayList<>(JOBS.values())) {
                if (DUE.get(job.getId()) > now) continue;
                due.add(job);
                if (job.isPeriodic()) DUE.put(job.getId(), now + job.getIntervalMillis()); else JOBS.remove(job.getId());
            }
            for (Run run : RUNNING.values()) {
                if (now - run.started >= 10 * 60 * 1000) overdue.add(run);
            }
            for (Run run : overdue) RUNNING.remove(run.params);
        }
        for (Run run : overdue) {
            BOUND.get(run.job.getService().getClassName()).stopJob(run.params);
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
            // JobParameters as SDK 35 makes them: no callback binder (Finished hears the job's end), the job's extras
            JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class, from(IBinder.class, null), from(String.class, null),
                    from(int.class, job.getId()), from(PersistableBundle.class, job.getExtras()), from(Bundle.class, job.getTransientExtras()),
                    from(ClipData.class, job.getClipData()), from(int.class, job.getClipGrantFlags()), from(boolean.class, false),
                    from(boolean.class, job.isExpedited()), from(boolean.class, job.isUserInitiated()), from(Uri[].class, null),
                    from(String[].class, null), from(Network.class, null));
            synchronized (JOBS) {
                RUNNING.put(params, new Run(params, job, SystemClock.elapsedRealtime()));
            }
            service.startJob(params);
        }
        return due.size();
    }

    private static class Run {
        final JobParameters params;
        final JobInfo job;
        final long started;

        Run(JobParameters params, JobInfo job, long started) {
            this.params = params;
            this.job = job;
            this.started = started;
        }
    }

    /** The system's side of JobService.jobFinished: the job has ended; asked to, it comes again after its back-off. */
    @Implements(JobService.class)
    public static class Finished extends ShadowJobService {
        @Implementation
        @Override
        protected void jobFinished(JobParameters params, boolean needsReschedule) {
            super.jobFinished(params, needsReschedule);
            synchronized (JOBS) {
                Run run = RUNNING.remove(params);
                if (run != null && needsReschedule && !JOBS.containsKey(run.job.getId())) {
                    JOBS.put(run.job.getId(), run.job);
                    DUE.put(run.job.getId(), SystemClock.elapsedRealtime() + run.job.getInitialBackoffMillis());
                }
            }
        }
    }
}
