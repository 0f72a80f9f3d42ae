/*
 * Two jobs. Built with a context, it polls notifications once and, for a manual sync, reports the
 * count with UnreadToastTask. Built with a dialog, it flips a toolbox switch: kind 0 the shake
 * preference, kind 1 the night filter, then closes the sheet.
 */
package app.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import cn.com.seltelio.seltelio_app.MainActivity;

/**
 * One Runnable serves two jobs, chosen by kind. The first constructor fixes kind 2. The second
 * constructor takes kind from the caller, and any value other than 0 or 1 falls to the polling
 * branch.
 */
public final class MainActionRunnable implements Runnable {
    public final MainActivity activity;
    public final Context context;
    /**
     * For kinds 0 and 1 this is the switch's current state, which run stores inverted. For the
     * polling job it marks the sync as manual.
     */
    public final boolean flag;
    public final Dialog dialog;
    public final int kind;

    public MainActionRunnable(MainActivity activity, Context context, boolean manual) {
        this.activity = activity;
        this.context = context;
        this.flag = manual;
        this.dialog = null;
        // Kind 2 reaches the default branch, which never touches dialog, so null is fine there.
        this.kind = 2;
    }

    public MainActionRunnable(MainActivity activity, boolean current, Dialog dialog, int kind) {
        this.activity = activity;
        this.context = activity;
        this.flag = current;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.getSharedPreferences("seltelio_native_prefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("shake_random_enabled", !flag).apply();
                // When the switch was on, it is now off, so the listener is removed if a sensor
                // manager exists. Every other case calls registerShakeSensor, including flag true
                // with a null sensor manager.
                if (flag && activity.sensorManager != null) {
                    activity.sensorManager.unregisterListener(activity.shakeListener);
                } else {
                    activity.registerShakeSensor();
                }
                dialog.dismiss();
                break;
            case 1:
                activity.getSharedPreferences("seltelio_native_prefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("night_cockpit_filter", !flag).apply();
                // Visibility follows the stored value: flag true stores false and hides the
                // filter.
                activity.nightFilterView.setVisibility(flag ? View.GONE : View.VISIBLE);
                dialog.dismiss();
                break;
            default:
                // The poll runs on whatever thread calls run. Only the toast is posted through
                // mainHandler.
                int count = NotificationHelper.pollNotifications(context);
                if (flag) {
                    activity.mainHandler.post(new UnreadToastTask(activity, count));
                }
                break;
        }
    }
}
