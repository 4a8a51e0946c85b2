package com.seltatra.gaia.server.interfaces;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

// The "job" service (GaiaJobSchedulerService): guest jobs.
interface IJobSchedulerService {
    int schedule(int vuid, in JobInfo job, in JobWorkItem work);
    void cancel(int vuid, String packageName, int clientJobId);
    void cancelAll(int vuid, String packageName);
}
