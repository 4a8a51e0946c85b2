package com.seltatra.gaia.server.job;

import android.content.Context;

import com.seltatra.gaia.server.interfaces.IJobSchedulerService;

import java.util.HashMap;
import java.util.Map;

/**
 * The "job" service: the guest jobs, each kept under the id of the host job that runs it.
 */
public class GaiaJobSchedulerService extends IJobSchedulerService.Stub {

    private static GaiaJobSchedulerService sInstance;

    private final Map<Integer, Map.Entry<JobId, JobConfig>> jobs = new HashMap<>();

    public static void init(Context context) {
        sInstance = new GaiaJobSchedulerService();
    }

    public static GaiaJobSchedulerService get() {
        return sInstance;
    }

    public static GaiaJobSchedulerService getInstance() {
        return sInstance;
    }

    public synchronized Map.Entry<JobId, JobConfig> findJob(int hostJobId) {
        return jobs.get(hostJobId);
    }

    public synchronized void cancelJob(int hostJobId) {
        jobs.remove(hostJobId);
    }

    /**
     * Whose job it is: the guest package, its virtual uid and the job id the guest gave it.
     */
    public static class JobId {
        public String packageName;
        public int vuid;
        public int clientJobId;
    }

    /**
     * The guest's job service class.
     */
    public static class JobConfig {
        public String serviceName;
    }
}
