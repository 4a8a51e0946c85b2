/*
 * Maps guest job scheduling onto the host JobScheduler. schedule gives each guest job, keyed by
 * virtual uid, package and client job id, a host job id and saves the whole map through JobsFile.
 * It then submits a copy of the JobInfo rewritten to that id and to GuestJobServiceProxy. findJob
 * turns a host job id back into the guest's job. Every public method is synchronized on the one
 * instance.
 */
package com.seltatra.gaia.server.job;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.os.Parcel;

import com.seltatra.gaia.client.stub.GuestJobServiceProxy;
import com.seltatra.gaia.helper.VersionedParcelFile;
import com.seltatra.gaia.os.AppPathProvider;
import com.seltatra.gaia.server.interfaces.IJobSchedulerService;

import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The "job" service: the guest jobs, each kept under the id of the host job that runs it, in the
 * supervisor's files, so the host jobs the system holds are found again after a restart.
 */
public class GaiaJobSchedulerService extends IJobSchedulerService.Stub {

    private static GaiaJobSchedulerService sInstance;

    /**
     * Maps each host job id to the guest's identity and service class. Saved entries are loaded
     * from the jobs file at construction.
     */
    private final Map<Integer, Map.Entry<JobId, JobConfig>> jobs = new HashMap<>();
    private final Context context;
    private final JobScheduler scheduler;
    /**
     * This counter is not saved, so after a restart it starts at 0 again and schedule skips ids
     * already in jobs.
     */
    private int lastHostJobId;

    private GaiaJobSchedulerService(Context context) {
        this.context = context;
        scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A null read leaves the map empty.
        Map<Integer, Map.Entry<JobId, JobConfig>> saved = new JobsFile().read();
        if (saved != null) {
            jobs.putAll(saved);
        }
    }

    /** The jobs are stored as a count, then per job: host job id, package, vuid, client job id, service. */
    private static class JobsFile extends VersionedParcelFile<Map<Integer, Map.Entry<JobId, JobConfig>>> {
        JobsFile() {
            super(AppPathProvider.jobsPath());
        }

        @Override
        public int getCurrentVersion() {
            return 1;
        }

        @Override
        public void writeTo(Map<Integer, Map.Entry<JobId, JobConfig>> jobs, Parcel dest) {
            dest.writeInt(jobs.size());
            for (Map.Entry<Integer, Map.Entry<JobId, JobConfig>> job : jobs.entrySet()) {
                JobId id = job.getValue().getKey();
                dest.writeInt(job.getKey());
                dest.writeString(id.packageName);
                dest.writeInt(id.vuid);
                dest.writeInt(id.clientJobId);
                dest.writeString(job.getValue().getValue().serviceName);
            }
        }

        @Override
        public Map<Integer, Map.Entry<JobId, JobConfig>> readFrom(Parcel in) {
            Map<Integer, Map.Entry<JobId, JobConfig>> jobs = new HashMap<>();
            // Reads the fields in exactly the order writeTo wrote them. A count of 0 or less gives
            // an empty map.
            for (int n = in.readInt(); n > 0; n--) {
                int hostJobId = in.readInt();
                JobId id = new JobId();
                id.packageName = in.readString();
                id.vuid = in.readInt();
                id.clientJobId = in.readInt();
                JobConfig config = new JobConfig();
                config.serviceName = in.readString();
                jobs.put(hostJobId, new AbstractMap.SimpleEntry<>(id, config));
            }
            return jobs;
        }

        @Override
        public boolean onVersionConflict(int fileVersion, int currentVersion) {
            return false;
        }
    }

    /**
     * Rewrites the whole map each time, not only the change.
     */
    private void save() {
        new JobsFile().write(jobs);
    }

    /**
     * The instance stays null until init runs. get and getInstance return the same field.
     */
    public static void init(Context context) {
        sInstance = new GaiaJobSchedulerService(context);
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

    /**
     * Drops only the record and saves. The host job is not cancelled here.
     */
    public synchronized void cancelJob(int hostJobId) {
        jobs.remove(hostJobId);
        save();
    }

    /**
     * Records the guest's job under a host job id (its own again when rescheduled) and hands the
     * system a copy that runs on GuestJobServiceProxy under that id.
     */
    @Override
    public synchronized int schedule(int vuid, JobInfo job, JobWorkItem work) {
        JobId id = new JobId();
        id.packageName = job.getService().getPackageName();
        id.vuid = vuid;
        id.clientJobId = job.getId();
        JobConfig config = new JobConfig();
        config.serviceName = job.getService().getClassName();
        // Rescheduling the same guest job reuses its host id, so the system replaces the earlier
        // host job rather than adding a second one.
        int hostJobId = find(vuid, id.packageName, id.clientJobId);
        if (hostJobId < 0) {
            // For example, after a restart with ids 1 and 2 saved, the counter goes from 0 to 1
            // (taken), then 2 (taken), then 3, which is used.
            do {
                hostJobId = ++lastHostJobId;
            } while (jobs.containsKey(hostJobId));
        }
        jobs.put(hostJobId, new AbstractMap.SimpleEntry<>(id, config));
        save();
        // The guest's JobInfo is copied through a Parcel so that the rewritten fields don't change
        // the object the guest passed in.
        Parcel parcel = Parcel.obtain();
        try {
            job.writeToParcel(parcel, 0);
            // Rewinds to the start. Reading from the write position would find no data.
            parcel.setDataPosition(0);
            JobInfo hostJob = JobInfo.CREATOR.createFromParcel(parcel);
            set(hostJob, "jobId", hostJobId);
            set(hostJob, "service", new ComponentName(context, GuestJobServiceProxy.class));
            // With a work item the job is enqueued with it, otherwise it is scheduled. The
            // system's result code goes back to the caller unchanged.
            return work == null ? scheduler.schedule(hostJob) : scheduler.enqueue(hostJob, work);
        } finally {
            // Recycled in finally so the Parcel is released even when the reflective writes throw.
            parcel.recycle();
        }
    }

    @Override
    public synchronized void cancel(int vuid, String packageName, int clientJobId) {
        int hostJobId = find(vuid, packageName, clientJobId);
        // An unknown guest job is ignored. Otherwise the record is removed and saved first, and
        // then the host job is cancelled.
        if (hostJobId >= 0) {
            jobs.remove(hostJobId);
            save();
            scheduler.cancel(hostJobId);
        }
    }

    @Override
    public synchronized void cancelAll(int vuid, String packageName) {
        Iterator<Map.Entry<Integer, Map.Entry<JobId, JobConfig>>> it = jobs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Map.Entry<JobId, JobConfig>> job = it.next();
            JobId id = job.getValue().getKey();
            // Iterator removal lets matching entries go during the walk. Each removed entry's host
            // job is cancelled with the system.
            if (id.vuid == vuid && id.packageName.equals(packageName)) {
                it.remove();
                scheduler.cancel(job.getKey());
            }
        }
        // Saved once at the end, even when nothing matched.
        save();
    }

    private int find(int vuid, String packageName, int clientJobId) {
        for (Map.Entry<Integer, Map.Entry<JobId, JobConfig>> job : jobs.entrySet()) {
            JobId id = job.getValue().getKey();
            if (id.vuid == vuid && id.packageName.equals(packageName) && id.clientJobId == clientJobId) {
                return job.getKey();
            }
        }
        // -1 means not found. Host ids come from ++lastHostJobId starting at 0, so schedule never
        // issues a negative one.
        return -1;
    }

    private static void set(JobInfo job, String name, Object value) {
        // Writes the named private JobInfo field by reflection. Any reflective failure becomes an
        // IllegalStateException, which leaves schedule after the record has already been saved.
        try {
            Field field = JobInfo.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(job, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
