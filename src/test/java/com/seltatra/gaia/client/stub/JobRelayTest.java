package com.seltatra.gaia.client.stub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.seltatra.gaia.server.job.GaiaJobSchedulerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The system runs a host job on GuestJobServiceProxy; the guest's job service gets it. */
@RunWith(RobolectricTestRunner.class)
public class JobRelayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private JobScheduler scheduler;
    private IJobService proxy;

    private IBinder recorder(Class<?> type, String who) {
        Binder binder = new Binder();
        IInterface service = (IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    calls.add(who + "." + method.getName() + (args[0] instanceof JobParameters
                            ? ((JobParameters) args[0]).getJobId() : args[0]));
                    return method.getReturnType() == boolean.class ? false : null;
                });
        binder.attachInterface(service, type.getName());
        return binder;
    }

    private JobParameters hostJob(int id) {
        return new JobParameters(recorder(IJobCallback.class, "system"), null, id, null, null, null, 0,
                false, false, false, null, null, null);
    }

    @Before
    public void setUp() {
        GaiaJobSchedulerService.init(app);
        scheduler = (JobScheduler) app.getSystemService(JobScheduler.class);
        scheduler.schedule(new JobInfo.Builder(7, new ComponentName(app, GuestJobServiceProxy.class)).build());
        proxy = IJobService.Stub.asInterface(
                Robolectric.buildService(GuestJobServiceProxy.class).create().get().onBind(null));
    }

    @Test
    public void guestJobServiceStartsWithItsOwnJobIdAndAnswersThroughTheSession() throws Exception {
        // The job as the supervisor keeps it (nothing records one yet: the guest's schedule goes to
        // the system unchanged).
        GaiaJobSchedulerService.JobId id = new GaiaJobSchedulerService.JobId();
        id.packageName = "com.guest.app";
        id.vuid = 10077;
        id.clientJobId = 3;
        GaiaJobSchedulerService.JobConfig config = new GaiaJobSchedulerService.JobConfig();
        config.serviceName = "com.guest.app.SyncJob";
        Map<Integer, Object> jobs = ReflectionHelpers.getField(GaiaJobSchedulerService.get(), "jobs");
        jobs.put(7, new AbstractMap.SimpleEntry<>(id, config));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.guest.app", "com.guest.app.SyncJob"), recorder(IJobService.class, "guest"));

        JobParameters params = hostJob(7);
        proxy.startJob(params);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("guest.startJob3"), calls);

        IJobCallback session = params.getCallback();
        session.jobFinished(3, false);
        assertEquals("system.jobFinished3", calls.get(1));
    }

    @Test
    public void unknownJobIsAnsweredAndCancelled() throws Exception {
        proxy.startJob(hostJob(7));
        assertArrayEquals(new Object[]{"system.acknowledgeStartMessage7", "system.jobFinished7"}, calls.toArray());
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }
}
