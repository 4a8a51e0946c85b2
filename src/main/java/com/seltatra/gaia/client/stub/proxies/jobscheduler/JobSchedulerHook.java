/*
 * Splits job-scheduler calls two ways. Reads of pending jobs and scheduleAsPackage are made as the
 * host. In a guest process, schedule, enqueue, cancel and cancelAll go to the engine's job service
 * under the guest's virtual uid instead of the system scheduler.
 */
package com.seltatra.gaia.client.stub.proxies.jobscheduler;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.seltatra.gaia.client.hook.base.NamedMethodHook;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.ipc.ServiceFetcher;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;
import com.seltatra.gaia.helper.utils.ArrayUtils;
import com.seltatra.gaia.server.interfaces.IJobSchedulerService;

import java.lang.reflect.Method;

/**
 * The job scheduler (from Lollipop): jobs are read as the host; a guest's jobs are scheduled and
 * cancelled through the engine's "job" service, which runs them on GuestJobServiceProxy.
 */
public class JobSchedulerHook extends SystemServiceHook {

    /**
     * Every GuestJob call reaches the engine's "job" binder through this shared fetcher, adapted
     * to IJobSchedulerService.
     */
    private static final ServiceFetcher<IJobSchedulerService> service = new ServiceFetcher<>("job",
            IJobSchedulerService.class, new ServiceFetcher.BinderAdapter() {
                @Override
                public IInterface adapt(IBinder binder) {
                    return IJobSchedulerService.Stub.asInterface(binder);
                }
            });

    public JobSchedulerHook() {
        super("jobscheduler", "android.app.job.IJobScheduler");
        add(new GuestJob("schedule"), new GuestJob("enqueue"), new GuestJob("cancel"), new GuestJob("cancelAll"));
        host("scheduleAsPackage", "getAllPendingJobs", "getPendingJob");
    }

    private static class GuestJob extends NamedMethodHook {

        GuestJob(String methodName) {
            super(methodName);
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) {
            ClientEnvironment env = ClientEnvironment.get();
            // Outside a guest process the call keeps NamedMethodHook's own handling.
            if (!env.isGuestProcess()) {
                return super.invoke(who, method, args);
            }
            try {
                // The JobInfo is found by type, not position. Only enqueue also carries a
                // JobWorkItem, so schedule passes null work. The engine's result becomes the
                // call's result.
                int job = ArrayUtils.indexOfFirst(args, JobInfo.class);
                if (job >= 0) {
                    int work = ArrayUtils.indexOfFirst(args, JobWorkItem.class);
                    return service.get().schedule(env.getVuid(), (JobInfo) args[job],
                            work < 0 ? null : (JobWorkItem) args[work]);
                }
                // Without a JobInfo the call is a cancel. Only cancel carries a job id, as its
                // last argument.
                if (getMethodName().equals("cancel")) {
                    service.get().cancel(env.getVuid(), env.getCurrentPackageName(), (Integer) args[args.length - 1]);
                } else {
                    service.get().cancelAll(env.getVuid(), env.getCurrentPackageName());
                }
                return null;
            } catch (RemoteException e) {
                // The value handleRemoteError gives back is returned as the call's result.
                return ClientEnvironment.handleRemoteError(e);
            }
        }
    }
}
