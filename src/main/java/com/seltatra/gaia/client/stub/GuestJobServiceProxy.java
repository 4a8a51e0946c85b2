/*
 * Stands in for guest job services when the system JobScheduler binds to it. On startJob it maps
 * the system job id to a guest job via GaiaJobSchedulerService. It then opens a JobSession,
 * rewrites the JobParameters to carry the session as callback and the guest's own job id, and
 * binds the guest's job service. Once connected, the session forwards startJob; the guest's
 * callbacks go back to the system through the session. Sessions live in the sessions map keyed by
 * system job id, always under its lock, and leave it through release(). Unknown jobs, duplicate
 * starts and failed binds get an immediate acknowledge-and-finish.
 */
package com.seltatra.gaia.client.stub;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.ipc.ActivityRecordManager;
import com.seltatra.gaia.client.hook.activity.ActivityManagerHook;
import com.seltatra.gaia.client.invocation.InvocationStubManager;
import com.seltatra.gaia.helper.collection.IntMap;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.victims.android.app.job.JobParametersN;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.server.job.GaiaJobSchedulerService;

import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GuestJobServiceProxy extends Service {

    private static final String logTag = LogTags.forClass(GuestJobServiceProxy.class);
    /**
     * Keyed by the job id the system scheduler uses, not the guest's client id; every read and
     * write is inside synchronized (sessions).
     */
    private final IntMap<JobSession> sessions = new IntMap<>();
    /**
     * Set in onCreate; used to cancel, at the system level, jobs that cannot be served.
     */
    private JobScheduler jobScheduler;
    private final IJobService jobServiceStub = new IJobService.Stub() {

        @Override
        public void startJob(JobParameters hostParams) {
            int jobId = hostParams.getJobId();
            // The system's callback is read from the parameters before they are rewritten below;
            // the empty replies use it directly, and the session keeps it to forward the guest's
            // calls.
            IJobCallback callback = IJobCallback.Stub.asInterface(JobParametersN.G.callback.get(hostParams));

            // resolve the guest job, cancel the real job if it is unknown
            Map.Entry<GaiaJobSchedulerService.JobId, GaiaJobSchedulerService.JobConfig> entry =
                    GaiaJobSchedulerService.get().findJob(jobId);
            if (null == entry) {
                Logger.warnFormat(logTag, "job(id=%d) not found", jobId);
                // Acknowledging and finishing first closes this run in the system; the cancel then
                // stops the system from scheduling a job the guest registry does not know.
                sendEmptyCallback(callback, jobId);
                jobScheduler.cancel(jobId);
                return;
            }

            GaiaJobSchedulerService.JobId jobIdCfg = entry.getKey();
            GaiaJobSchedulerService.JobConfig jobCfg = entry.getValue();
            synchronized (sessions) {
                // A second start for a job that already has a session is finished at once; the
                // existing session and its binding are left as they are.
                if (null != sessions.get(jobId)) {
                    Logger.warnFormat(logTag, "job(id=%d) session already exists", jobId);
                    sendEmptyCallback(callback, jobId);
                    return;
                }
                Logger.infoFormat(logTag, "job(id=%d) create session", jobId);

                // create session and change parameters
                JobSession session = new JobSession(jobId, callback, hostParams);
                // The parameters are changed in place and the session keeps the same object, so
                // the guest sees the session as its callback. It also sees jobIdCfg.clientJobId,
                // for example 1 for system job 5, in place of the system id.
                JobParametersN.G.callback.set(hostParams, session.asBinder());
                JobParametersN.G.jobId.set(hostParams, jobIdCfg.clientJobId);

                // bind the guest job service; the session starts the job once connected
                Intent clientIntent = new Intent();
                clientIntent.setComponent(new ComponentName(jobIdCfg.packageName, jobCfg.serviceName));
                // The guest user id is derived from the job's vuid and travels in the bind intent.
                clientIntent.putExtra("GaiaKey@_vuser_id_", GaiaUserHandle.getVuserId(jobIdCfg.vuid));

                boolean isSuccess;
                try {
                    Logger.debugFormat(logTag, "job session bindService with intent: %s", clientIntent);
                    isSuccess = bindService(clientIntent, session, Context.BIND_AUTO_CREATE);
                } catch (Throwable t) {
                    Logger.logException(logTag, t);
                    isSuccess = false;
                }
                // The session enters the map only after bindService returns true, so a failed bind
                // leaves no entry behind.
                if (isSuccess) {
                    Logger.infoFormat(logTag, "job session bindService success for job(%d)", jobId);
                    sessions.put(jobId, session);
                } else {
                    Logger.warnFormat(logTag, "job session bindService failure, cancel job(%d)", jobId);
                    sendEmptyCallback(callback, jobId);
                    jobScheduler.cancel(jobId);
                    // The job is cancelled both in the system scheduler and in
                    // GaiaJobSchedulerService, so neither side keeps it.
                    GaiaJobSchedulerService.get().cancelJob(jobId);
                }
            }
        }

        @Override
        public void stopJob(JobParameters hostParams) {
            // Without a session the stop request is ignored; with one, release() tells the guest
            // to stop, removes the session and unbinds.
            int jobId = hostParams.getJobId();
            synchronized (sessions) {
                JobSession session = sessions.get(jobId);
                if (null != session) {
                    Logger.infoFormat(logTag, "job session real stop job(%d)", jobId);
                    session.release();
                }
            }
        }

        // The calls API 35 adds reach the guest job service of a connected session, with the
        // parameters the guest was started with.
        @Override
        public void onNetworkChanged(JobParameters hostParams) throws RemoteException {
            // Calls made before onServiceConnected has set jobService find no session and are
            // dropped; the guest receives the session's rewritten parameters, not hostParams.
            JobSession session = connectedSession(hostParams.getJobId());
            if (null != session) {
                session.jobService.onNetworkChanged(session.params);
            }
        }

        @Override
        public void getTransferredDownloadBytes(JobParameters hostParams, JobWorkItem item) throws RemoteException {
            JobSession session = connectedSession(hostParams.getJobId());
            if (null != session) {
                session.jobService.getTransferredDownloadBytes(session.params, item);
            }
        }

        @Override
        public void getTransferredUploadBytes(JobParameters hostParams, JobWorkItem item) throws RemoteException {
            JobSession session = connectedSession(hostParams.getJobId());
            if (null != session) {
                session.jobService.getTransferredUploadBytes(session.params, item);
            }
        }
    };

    /**
     * Returns a session only when one exists and its guest service is connected; otherwise null.
     */
    private JobSession connectedSession(int jobId) {
        synchronized (sessions) {
            JobSession session = sessions.get(jobId);
            return null == session || null == session.jobService ? null : session;
        }
    }

    /**
     * Serves both as the IJobCallback binder handed to the guest and as the ServiceConnection for
     * the guest's job service.
     */
    private final class JobSession extends IJobCallback.Stub implements ServiceConnection {

        private IJobCallback callback;
        /**
         * Null until onServiceConnected succeeds; release() only calls stopJob on the guest when
         * this is set.
         */
        private IJobService jobService;

        private JobParameters params;

        private int jobId;

        JobSession(int jobId, IJobCallback callback, JobParameters params) {
            this.jobId = jobId;
            this.callback = callback;
            this.params = params;
        }

        /**
         * This method and every IJobCallback method below pass their arguments unchanged to the
         * system's callback and return its result.
         */
        @Override
        public void acknowledgeStartMessage(int jobId, boolean ongoing) throws RemoteException {
            callback.acknowledgeStartMessage(jobId, ongoing);
        }

        @Override
        public void acknowledgeStopMessage(int jobId, boolean reschedule) throws RemoteException {
            callback.acknowledgeStopMessage(jobId, reschedule);
        }

        @Override
        public void jobFinished(int jobId, boolean reschedule) throws RemoteException {
            callback.jobFinished(jobId, reschedule);
        }

        @Override
        public JobWorkItem dequeueWork(int jobId) throws RemoteException {
            return callback.dequeueWork(jobId);
        }

        @Override
        public boolean completeWork(int jobId, int workId) throws RemoteException {
            return callback.completeWork(jobId, workId);
        }

        @Override
        public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long transferredBytes)
                throws RemoteException {
            callback.acknowledgeGetTransferredDownloadBytesMessage(jobId, workId, transferredBytes);
        }

        @Override
        public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long transferredBytes)
                throws RemoteException {
            callback.acknowledgeGetTransferredUploadBytesMessage(jobId, workId, transferredBytes);
        }

        @Override
        public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long downloadBytes, long uploadBytes)
                throws RemoteException {
            callback.updateEstimatedNetworkBytes(jobId, item, downloadBytes, uploadBytes);
        }

        @Override
        public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long downloadBytes, long uploadBytes)
                throws RemoteException {
            callback.updateTransferredNetworkBytes(jobId, item, downloadBytes, uploadBytes);
        }

        @Override
        public void setNotification(int jobId, int notificationId, Notification notification, int jobEndNotificationPolicy)
                throws RemoteException {
            callback.setNotification(jobId, notificationId, notification, jobEndNotificationPolicy);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.debug(logTag, "JobSession.onServiceConnected: (" + name + ") " + service);
            try {
                jobService = IJobService.Stub.asInterface(service);
                // A binder that yields no IJobService ends the run with an empty reply and
                // releases the session.
                if (null == jobService) {
                    Logger.warnFormat(logTag, "job(%d) session connected failed", jobId);
                    sendEmptyCallback(callback, jobId);
                    release();
                    return;
                }
            } catch (Exception e) {
                Logger.error(logTag, "job(" + jobId + ") IJobService.Stub.asInterface:" + e.getMessage(), e);
                // must release self
                release();
                return;
            }

            try {
                Logger.verbose(logTag, new Object[]{"to call clientJobService.startJob"});
                // The guest's job starts only here, after the bind completes, with the rewritten
                // parameters.
                jobService.startJob(params);
            } catch (Exception e) {
                Logger.error(logTag, "job(" + jobId + ") session onServiceConnected startJob failed:" + e.getMessage(), e);
                // A failed start is reported to the system as finished without reschedule, then
                // the session is released.
                finishSession();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug(logTag, "JobSession.onServiceDisconnected: (" + name + ")");
            // release() still calls stopJob on the lost service; the resulting RemoteException is
            // caught there.
            release();
        }

        // notify the server job to finish
        void finishSession() {
            try {
                // Reports the job as finished with reschedule false; release() runs whatever that
                // call does.
                callback.jobFinished(jobId, false);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                release();
            }
        }

        // stop the guest job, drop the session and unbind the guest service
        void release() {
            if (null != jobService) {
                // notify client to stop its work
                try {
                    jobService.stopJob(params);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Release can run more than once for a session. The map removal is then a no-op, and
            // an exception thrown by unbindService for a connection no longer bound is caught
            // here.
            try {
                synchronized (sessions) {
                    sessions.remove(jobId);
                }
                unbindService(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tells the system the job started with no ongoing work and finished without reschedule,
     * ending the run at once; a remote failure is only logged.
     */
    private void sendEmptyCallback(IJobCallback callback, int jobId) {
        try {
            callback.acknowledgeStartMessage(jobId, false);
            callback.jobFinished(jobId, false);
        } catch (RemoteException e) {
            Logger.error(logTag, "emptyCallback", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this service instance and reinstalls ActivityManagerHook when the service is
        // created; onDestroy unregisters it.
        ActivityRecordManager.get().onServiceCreated(this);
        InvocationStubManager.getInstance().rehook(ActivityManagerHook.class);
        jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same stub, so all job ids share one IJobService and are told
        // apart through the sessions map.
        return jobServiceStub.asBinder();
    }

    @Override
    public void onDestroy() {
        ActivityRecordManager.get().onServiceDestroyed(this);
        super.onDestroy();
        Logger.debug(logTag, "onDestroy======================================");
    }

}
