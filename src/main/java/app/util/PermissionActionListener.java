/*
 * Dialog button listener for the permission screens. Kind 0 asks the system to exempt the app
 * from battery optimizations, kind 1 opens the app's system settings page, and any other kind
 * shows the battery-optimization explanation first.
 */
package app.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class PermissionActionListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final int kind;

    public PermissionActionListener(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
        try {
            switch (kind) {
                case 0:
                    activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri));
                    break;
                case 1:
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri));
                    break;
                default:
                    AppHelper.requestBatteryOptimizationExemption(activity);
                    break;
            }
        } catch (Throwable ignored) {
        }
    }
}
