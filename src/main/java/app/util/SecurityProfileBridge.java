/*
 * JavaScript bridge that returns a device profile to the page as a JSON string and lets the page
 * ask for a native location fix. Both methods first ask the activity whether the current page is
 * the security check-in page. On any other page the profile is an empty object and the location
 * request does nothing. The profile gathers build, screen, CPU, network and carrier data. When the
 * activity has a last known location, it also adds that location and a reverse-geocoded address.
 */
package app.util;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;

import cn.com.seltelio.seltelio_app.MainActivity;

import org.json.JSONObject;

public final class SecurityProfileBridge {
    public final MainActivity activity;

    public SecurityProfileBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getSecurityProfileJson() {
        MainActivity activity = this.activity;
        // The gate returns "{}" rather than null, so the page gets a parseable object on every
        // path.
        if (!activity.isSecurityCheckinPage()) {
            return "{}";
        }
        try {
            JSONObject profile = new JSONObject();
            profile.put("source", "android_app");
            StringBuilder brandBuilder = new StringBuilder();
            String manufacturer = Build.MANUFACTURER;
            // Stays empty unless the telephony lookup below yields an operator name.
            String carrier = "";
            // manufacturer with its first letter upper-cased, followed by the brand
            profile.put("brand",
                    brandBuilder.append(manufacturer != null && !manufacturer.isEmpty()
                            ? Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1)
                            : "").append(" (").append(Build.BRAND).append(")").toString());
            profile.put("model", Build.MODEL + " (" + Build.DEVICE + ")");
            profile.put("os_version", "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
            String[] abis = Build.SUPPORTED_ABIS;
            String primaryAbi;
            // Only the first ABI in the array, the preferred one, is reported; an empty array
            // drops the bracketed part from the hardware string.
            if (abis != null && abis.length > 0) {
                primaryAbi = abis[0];
            } else {
                primaryAbi = "";
            }
            // For example, hardware "qcom", board "msm" and ABI "arm64-v8a" give "qcom / msm
            // (arm64-v8a)".
            profile.put("hardware",
                    new StringBuilder().append(Build.HARDWARE).append(" / ").append(Build.BOARD)
                            .append(primaryAbi.isEmpty() ? "" : " (" + primaryAbi + ")").toString());
            String buildDisplay = Build.DISPLAY;
            profile.put("build_display", buildDisplay == null ? "" : buildDisplay);
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            // Raw pixel size and density, for example "1080x2400 @420dpi".
            profile.put("screen",
                    displayMetrics.widthPixels + "x" + displayMetrics.heightPixels + " @" + displayMetrics.densityDpi
                            + "dpi");
            profile.put("cpu_cores", Runtime.getRuntime().availableProcessors());
            profile.put("network", MainActivity.getNetworkType(activity));
            // A separate try, so a failing telephony call costs only the carrier field and not the
            // whole profile.
            try {
                TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null && telephonyManager.getNetworkOperatorName() != null) {
                    carrier = telephonyManager.getNetworkOperatorName().trim();
                }
            } catch (Throwable ignored) {
            }
            profile.put("carrier", carrier);
            profile.put("app_version", "Aurora Android v1.4.0");
            // The coordinates, accuracy and provider are added only when a location exists. The
            // address is added only when the geocoder returns non-empty text.
            Location location = activity.getBestLastLocation();
            if (location != null) {
                profile.put("native_lat", location.getLatitude());
                profile.put("native_lng", location.getLongitude());
                profile.put("native_acc", location.getAccuracy());
                profile.put("loc_provider", "Android Native " + location.getProvider());
                String address = activity.reverseGeocode(location.getLatitude(), location.getLongitude());
                if (!address.isEmpty()) {
                    profile.put("client_address", address);
                }
            }
            return profile.toString();
        } catch (Throwable e) {
            return "{}";
        }
    }

    @JavascriptInterface
    public void requestNativeLocation() {
        MainActivity activity = this.activity;
        if (!activity.isSecurityCheckinPage()) {
            return;
        }
        // The location work is posted to mainHandler because bridge calls arrive off the UI
        // thread.
        activity.mainHandler.post(new DispatchRunnable(this, 3));
    }
}
