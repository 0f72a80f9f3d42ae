/*
 * A Runnable that MainActivity uses, with action selecting the job: 0 requests missing
 * permissions, or else the battery-optimization exemption; 1 starts a background update check; 2
 * shares the current page; 3 opens it externally; any other value shows the update-check failure
 * toast (BackgroundTask2 uses 4 for this).
 */
package app.util;

import android.net.Uri;
import android.widget.Toast;

import cn.com.seltelio.seltelio_app.MainActivity;

import java.util.ArrayList;

public final class MainActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int i = this.action;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                if (!mainActivity.isFinishing()) {
                    ArrayList<String> missingPermissions = AppHelper.getMissingPermissions(mainActivity);
                    if (!missingPermissions.isEmpty()) {
                        // Request code 2001 tags this request in the permission result callback.
                        // The battery exemption is requested only when no permission is missing.
                        mainActivity.requestPermissions(missingPermissions.toArray(new String[0]), 2001);
                    } else {
                        AppHelper.requestBatteryOptimizationExemption(mainActivity);
                    }
                }
                return;
            case 1:
                if (!mainActivity.isFinishing()) {
                    // enabled=false keeps BackgroundTask2's no-update and failure outcomes silent;
                    // only an available update is shown.
                    new Thread(new BackgroundTask2(mainActivity, false, 1), "SelteLio-UpdateCheck").start();
                }
                return;
            case 2:
                // A null URL falls back to BASE_URL and a null title to the default title.
                String targetUrl = mainActivity.webView.getUrl() != null ? mainActivity.webView.getUrl() : MainActivity.BASE_URL;
                String title = mainActivity.webView.getTitle() != null ? mainActivity.webView.getTitle() : "SelteLio 航空摄影图库";
                mainActivity.shareText(title, title + "\n" + targetUrl);
                return;
            case 3:
                String currentUrl = mainActivity.webView.getUrl();
                // With no current URL, nothing is opened.
                if (currentUrl != null) {
                    mainActivity.openExternal(Uri.parse(currentUrl));
                }
                return;
            default:
                if (!mainActivity.isFinishing()) {
                    Toast.makeText(mainActivity, "检查更新失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }
}
