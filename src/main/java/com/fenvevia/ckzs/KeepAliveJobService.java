/*
 * A scheduled job that starts RadarWebSocketService if the radar server is not running and starts
 * the core service asynchronously if it is not running, then finishes at once.
 */
package com.fenvevia.ckzs;

import kotlin.jvm.internal.Intrinsics;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

public final class KeepAliveJobService extends JobService {
    @Override // android.app.job.JobService
    public boolean onStartJob(JobParameters params) {
        Intrinsics.checkNotNullParameter(params, "params");
        try {
            // A refused radar start does not skip the core check below.
            try {
                if (!RadarWebSocketServer.Companion.isRunning()) {
                    startForegroundService(new Intent(this, RadarWebSocketService.class));
                }
            } catch (Exception unused) {
            }
            if (!CoreServiceLauncher.INSTANCE.isCoreServiceRunning()) {
                CoreServiceLauncher.INSTANCE.startCoreServiceAsync(this);
            }
        } catch (Exception unused) {
        }
        // Passing false asks for no reschedule, and returning false tells the scheduler no work is
        // still pending.
        jobFinished(params, false);
        return false;
    }

    @Override // android.app.job.JobService
    public boolean onStopJob(JobParameters params) {
        Intrinsics.checkNotNullParameter(params, "params");
        // Returning true asks the scheduler to reschedule the job if it is stopped early.
        return true;
    }
}
