/*
 * Starts a named background thread that runs a MainTask for each scheduled job, and interrupts
 * that thread when the system stops the job.
 */
package cn.com.seltelio.seltelio_app;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.util.MainTask;

/**
 * Runs the notification poll on a background thread while the job is active.
 */
public class NotificationPollJobService extends JobService {

    public static final int ZERO = 0;

    public volatile Thread pollThread;

    @Override
    public final boolean onStartJob(JobParameters params) {
        pollThread = new Thread(new MainTask(this, params, 1), "SelteLio-NotifPoll");
        pollThread.start();
        // Returning true tells the scheduler that the work goes on after this callback, so the job
        // stays active while the thread runs.
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        Thread t = pollThread;
        if (t != null) {
            t.interrupt();
        }
        return true;
    }
}
