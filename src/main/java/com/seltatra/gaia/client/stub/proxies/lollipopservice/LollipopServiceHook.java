package com.seltatra.gaia.client.stub.proxies.lollipopservice;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The job scheduler (from Lollipop): jobs are scheduled and read as the host.
 */
public class LollipopServiceHook extends SystemServiceHook {

    public LollipopServiceHook() {
        super("jobscheduler", "android.app.job.IJobScheduler");
        host("schedule", "enqueue", "scheduleAsPackage", "getAllPendingJobs", "getPendingJob", "cancel", "cancelAll");
    }
}
