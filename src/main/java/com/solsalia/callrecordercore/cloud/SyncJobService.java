package com.solsalia.callrecordercore.cloud;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The retry that SyncService.scheduleSyncJob sets up: once its delay and network rule are met,
 * runs the sync service again.
 */
public class SyncJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        SyncService.startWithAction(this, 1);
        // The sync service does the work, so the job is over here
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
