/*
 * Runs a guest's job through the engine under Robolectric. The guest's hooked IJobScheduler hands
 * the job to GaiaJobSchedulerService, which schedules a host job on GuestJobServiceProxy. When
 * that host job starts, the proxy binds the guest's job service and starts it under the guest's
 * own job id. recorder builds binder-backed proxies that log every call to one list, so the order
 * of calls across system, host and guest can be checked. setUp schedules host job 7, which has no
 * guest job behind it.
 */
package com.seltatra.gaia.client.stub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.IJobCallback;
import android.app.job.IJobScheduler;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.PersistableBundle;

import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.ipc.ServiceFetcher;
import com.seltatra.gaia.client.stub.proxies.jobscheduler.JobSchedulerHook;
import com.seltatra.gaia.naked.victims.android.os.ServiceManagerN;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.server.fetcher.IServiceFetcher;
import com.seltatra.gaia.server.job.GaiaJobSchedulerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A guest's job, scheduled in its process, becomes a host job on GuestJobServiceProxy; the system
 * runs that and the guest's job service gets it.
 */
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
                    // Logs the caller, the method and the job id when the first argument is
                    // JobParameters, else the first argument itself: a guest startJob for job 3
                    // logs "guest.startJob3".
                    calls.add(who + "." + method.getName() + (args[0] instanceof JobParameters
                            ? ((JobParameters) args[0]).getJobId() : args[0]));
                    return method.getReturnType() == boolean.class ? false : null;
                });
        binder.attachInterface(service, type.getName());
        return binder;
    }

    /** The guest's IJobScheduler, hooked in a guest process of virtual user 2, reaching the engine. */
    private IJobScheduler guestScheduler() {
        ClientEnvironment.get().init(app, app.getPackageName() + ClientEnvironment.GUEST_PROCESS_PREFIX + 3);
        // The vuid combines virtual user 2 with app id 10077; stub index 3 matches the process
        // name set above.
        ClientEnvironment.get().attachProcess("com.guest.app", "com.guest.app", GaiaUserHandle.getVuid(2, 10077), 3);
        // Every service name asked of the fetcher resolves to the engine's job scheduler service.
        ReflectionHelpers.setStaticField(ServiceFetcher.class, "fetcher", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IServiceFetcher.class}, (p, method, args) ->
                        method.getName().equals("asBinder") ? new Binder() : GaiaJobSchedulerService.get()));
        // The host's jobscheduler service is a recorder, so any call that reaches it is logged
        // under "host".
        ShadowServiceManager.addBinderService("jobscheduler", IJobScheduler.class,
                IJobScheduler.Stub.asInterface(recorder(IJobScheduler.class, "host")));
        new JobSchedulerHook().install();
        IBinder binder = ServiceManagerN.G.sCache.get().get("jobscheduler");
        // queryLocalInterface on the hooked binder returns the interface the guest would use,
        // without a transact.
        return (IJobScheduler) binder.queryLocalInterface(IJobScheduler.class.getName());
    }

    /** The guest schedules its job 3; the host job id that runs it. */
    private int guestSchedules(IJobScheduler guest) throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("account", "a");
        guest.schedule(null, new JobInfo.Builder(3, new ComponentName("com.guest.app", "com.guest.app.SyncJob"))
                .setRequiresCharging(true).setExtras(extras).build());
        // Skips job 7 from setUp, so the pending job found is the host job made for the guest.
        JobInfo host = scheduler.getAllPendingJobs().stream().filter(j -> j.getId() != 7).findFirst().get();
        assertEquals(new ComponentName(app, GuestJobServiceProxy.class), host.getService());
        assertTrue(host.isRequireCharging());
        assertEquals("a", host.getExtras().getString("account"));
        Map.Entry<GaiaJobSchedulerService.JobId, GaiaJobSchedulerService.JobConfig> job =
                GaiaJobSchedulerService.get().findJob(host.getId());
        // The engine keys the host job by package, virtual user and the guest's own job id 3, and
        // stores the service class.
        assertEquals(List.of("com.guest.app", 2, 3, "com.guest.app.SyncJob"), List.of(job.getKey().packageName,
                GaiaUserHandle.getVuserId(job.getKey().vuid), job.getKey().clientJobId, job.getValue().serviceName));
        return host.getId();
    }

    private JobParameters hostJob(int id) {
        // Its callback is a recorder under "system", so acknowledgements and finishes reaching the
        // system are logged.
        return new JobParameters(recorder(IJobCallback.class, "system"), null, id, null, null, null, 0,
                false, false, false, null, null, null);
    }

    @Before
    public void setUp() {
        GaiaJobSchedulerService.init(app);
        scheduler = (JobScheduler) app.getSystemService(JobScheduler.class);
        // Host job 7 targets the proxy but has no entry in the engine; the unknown-job test starts
        // it.
        scheduler.schedule(new JobInfo.Builder(7, new ComponentName(app, GuestJobServiceProxy.class)).build());
        // The proxy service's binder seen as IJobService, the interface through which jobs are
        // started and stopped.
        proxy = IJobService.Stub.asInterface(
                Robolectric.buildService(GuestJobServiceProxy.class).create().get().onBind(null));
    }

    @Test
    public void guestJobServiceStartsWithItsOwnJobIdAndAnswersThroughTheSession() throws Exception {
        int hostJobId = guestSchedules(guestScheduler());
        // Binding the guest's SyncJob component returns a recorder under "guest".
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.guest.app", "com.guest.app.SyncJob"), recorder(IJobService.class, "guest"));

        JobParameters params = hostJob(hostJobId);
        proxy.startJob(params);
        // The guest's startJob appears in the log only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("guest.startJob3"), calls);

        // params now holds the proxy's session as callback. Finishing through it reaches the
        // system recorder as the second logged call.
        IJobCallback session = params.getCallback();
        session.jobFinished(3, false);
        assertEquals("system.jobFinished3", calls.get(1));
    }

    @Test
    public void guestCancelRemovesTheHostJob() throws Exception {
        IJobScheduler guest = guestScheduler();
        int hostJobId = guestSchedules(guest);
        // Cancelling guest job 3 removes the engine's entry and the host job, leaving only job 7
        // pending.
        guest.cancel(null, 3);
        assertNull(GaiaJobSchedulerService.get().findJob(hostJobId));
        assertEquals(1, scheduler.getAllPendingJobs().size());
    }

    @Test
    public void unknownJobIsAnsweredAndCancelled() throws Exception {
        // Job 7 has no guest job, so the proxy acknowledges the start, finishes it at once, and it
        // leaves the pending list.
        proxy.startJob(hostJob(7));
        assertArrayEquals(new Object[]{"system.acknowledgeStartMessage7", "system.jobFinished7"}, calls.toArray());
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    /** The environment is one per JVM: back to the host process the app starts as. */
    @After
    public void leaveTheGuestProcess() {
        ReflectionHelpers.setStaticField(ServiceFetcher.class, "fetcher", null);
        // Clears the service JobSchedulerHook keeps statically, so the next test's hook fetches
        // again.
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(JobSchedulerHook.class, "service"), "service", null);
        ClientEnvironment.get().attachProcess(null, null, 0, -1);
        // -1 restores the host process's stub index.
        ReflectionHelpers.setField(ClientEnvironment.get(), "stubIndex", -1);
    }
}
