/*
 * Runs one of two jobs chosen by kind. Kind 0 reverse-geocodes a Location for MainActivity and
 * posts a kind-3 BackgroundTask to the activity's mainHandler, which passes the fix to the page.
 * Any other kind polls notifications and refreshes both widgets for a job service, then ends the
 * job.
 */
package app.util;

import android.app.job.JobParameters;
import android.content.ContextWrapper;
import android.location.Location;
import android.os.Parcelable;

import cn.com.seltelio.seltelio_app.MainActivity;
import cn.com.seltelio.seltelio_app.NotificationPollJobService;
import cn.com.seltelio.seltelio_app.SelteLioReviewWidgetProvider;
import cn.com.seltelio.seltelio_app.SelteLioWidgetProvider;

public final class MainTask implements Runnable {
    public final ContextWrapper context;

    public final Parcelable data;

    public final int kind;

    public MainTask(ContextWrapper context, Parcelable data, int kind) {
        this.kind = kind;

        this.context = context;
        this.data = data;
    }

    public void run() {
        switch(this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.context;
                Location location = (Location) this.data;
                // The lookup runs on whatever thread runs this task; only the script call is
                // posted to mainHandler.
                String cityName = activity.reverseGeocode(location.getLatitude(), location.getLongitude());
                String providerLabel = "Android Native " + (location.getProvider() != null ? location.getProvider() : "GPS");
                activity.mainHandler.post(new BackgroundTask(activity, location, cityName, providerLabel));
                break;
            }
            default: {
                NotificationPollJobService jobService = (NotificationPollJobService) this.context;
                JobParameters params = (JobParameters) this.data;
                try {
                    NotificationHelper.pollNotifications(jobService.getApplicationContext());
                    SelteLioWidgetProvider.requestRefresh(jobService.getApplicationContext());
                    SelteLioReviewWidgetProvider.requestRefresh(jobService.getApplicationContext());
                } finally {
                    // The finally block ends the job even when polling or a refresh throws; false
                    // tells the scheduler not to reschedule it.
                    jobService.jobFinished(params, false);
                }
                break;
            }
        }
    }
}
