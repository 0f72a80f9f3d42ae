/*
 * Treats a strong jolt, read from the first three event values in m/s², as a request to open a
 * random photo page in the activity's WebView. Shakes are ignored when the preference is off (it
 * defaults to on), in admin mode, and while the page URL contains "/upload" or "/admin". Accepted
 * shakes are rate-limited through the activity's lastTapTime, then vibrate briefly, show a toast
 * and load BASE_URL + "/random".
 */
package app.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.Toast;

import cn.com.seltelio.seltelio_app.MainActivity;

public final class ShakeListener implements SensorEventListener {
    public final MainActivity activity;

    public ShakeListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.hardware.SensorEventListener
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override // android.hardware.SensorEventListener
    public final void onSensorChanged(SensorEvent sensorEvent) {
        MainActivity mainActivity = this.activity;
        if (!mainActivity.getSharedPreferences("seltelio_native_prefs", Context.MODE_PRIVATE).getBoolean("shake_random_enabled", true) || mainActivity.adminMode) {
            return;
        }
        WebView webView = mainActivity.webView;
        String url = webView != null ? webView.getUrl() : null;
        // A null URL counts as an allowed page; with no WebView there is no page to load, so the
        // shake is ignored.
        if (webView != null && (url == null || (!url.contains("/upload") && !url.contains("/admin")))) {
            float[] values = sensorEvent.values;
            // Dividing by standard gravity gives g units. For example, (20, 15, 10) m/s² becomes
            // about (2.04, 1.53, 1.02) g, with a magnitude of about 2.75 g, which passes the
            // threshold.
            float x = values[0] / SensorManager.STANDARD_GRAVITY;
            float y = values[1] / SensorManager.STANDARD_GRAVITY;
            float z = values[2] / SensorManager.STANDARD_GRAVITY;
            // Total acceleration in g; above 2.65 g counts as a shake
            if (((float) Math.sqrt(z * z + (y * y + x * x))) > 2.65f) {
                long currentTimeMillis = System.currentTimeMillis();
                // Shakes within 2600 ms of the last accepted one are dropped. The timestamp lives
                // on the activity, so this window is shared with any other code that writes
                // lastTapTime.
                if (currentTimeMillis - mainActivity.lastTapTime < 2600) {
                    return;
                }
                mainActivity.lastTapTime = currentTimeMillis;
                // Vibration errors are swallowed so the toast and the page load still happen.
                try {
                    Vibrator vibrator = (Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null && vibrator.hasVibrator()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(NotificationHelper.createVibrationEffect());
                        } else {
                            vibrator.vibrate(65L);
                        }
                    }
                } catch (Throwable ignored) {
                }
                Toast.makeText(mainActivity, "🎲 正在为你随机偶遇一架飞机…", Toast.LENGTH_SHORT).show();
                mainActivity.webView.loadUrl(MainActivity.BASE_URL + "/random");
            }
        }
    }
}
