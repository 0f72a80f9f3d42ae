/*
 * Performs small UI steps chosen by kind. Kind 0 shows weather text in a TextView, and kind 1
 * shows an extraction-failure message in a dialog's progress text. Other kinds stop a location
 * listener if no fix was delivered. The four-argument constructor stores its second argument in
 * view and its third in dialog, so callers must pass them in that order; for the default kind,
 * value1 is a one-element boolean array.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.location.LocationListener;
import android.location.LocationManager;
import android.widget.TextView;

public final class UiTask implements Runnable {
    public final Object activity;

    public final Object dialog;

    public final Object view;

    public final int kind;

    public UiTask(Activity activity, Dialog dialog, TextView progressText) {
        this.kind = 1;

        this.activity = activity;
        this.dialog = dialog;
        this.view = progressText;
    }

    public void run() {
        switch (this.kind) {
            case 0: {
                Activity activity = (Activity) this.activity;
                TextView tvWeather = (TextView) this.view;
                String weatherData = (String) this.dialog;
                // The update is skipped while the activity is finishing, so a closing screen is
                // not changed.
                if (!activity.isFinishing()) {
                    tvWeather.setText(weatherData);
                }
                break;
            }
            case 1: {
                Activity activity = (Activity) this.activity;
                Dialog dialog = (Dialog) this.dialog;
                TextView progressText = (TextView) this.view;
                // The text is written only while the dialog is still showing; a dismissed dialog
                // keeps its old text.
                if (!activity.isFinishing() && dialog.isShowing()) {
                    progressText.setText("抽取失败，请检查网络后重试");
                }
                break;
            }
            default: {
                boolean[] delivered = (boolean[]) this.activity;
                LocationManager locationManager = (LocationManager) this.view;
                LocationListener locationListener = (LocationListener) this.dialog;
                // stop listening if no location arrived in time
                if (!delivered[0]) {
                    try {
                        locationManager.removeUpdates(locationListener);
                    } catch (Throwable ignored) {}
                }
                break;
            }
        }

    }

    public UiTask(Object value1, Object value2, Object value3, int kind) {
        this.kind = kind;
        this.activity = value1;
        this.view = value2;
        this.dialog = value3;
    }
}
