package com.example.guest;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.ArrayList;
import java.util.List;

/** The clone's job service: keeps the id of each job it runs, and finishes it. */
public class SyncJobService extends JobService {
    public static final List<Integer> RAN = new ArrayList<>();

    @Override
    public boolean onStartJob(JobParameters params) {
        RAN.add(params.getJobId());
        jobFinished(params, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
