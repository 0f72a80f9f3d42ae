/*
 * Collects static helpers for an Android activity. A solar calculation gives a local sunrise or
 * sunset minute of the day, and a formatter turns such minutes into HH:mm text. Other helpers do a
 * blocking JSON GET, permission, wallpaper and battery-optimization prompts, and a pill-shaped
 * label. Byte arrays become strings only at runtime through decodeXorBytes, which feeds
 * combineEncodedStrings, the hook-class probe and the signature comparison. isAppIntegrityValid
 * runs the cheap checks first and verifySignature last, and turns any failure or exception into
 * false.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.view.Gravity;
import android.widget.TextView;

import cn.com.seltelio.seltelio_app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class AppHelper {
    /**
     * Each array is readable only after decodeXorBytes; combineEncodedStrings joins this array's
     * decoded text with that of encodedSecondPart.
     */
    public static final byte[] encodedFirstPart = new byte[]{50, 46, 46, 42, 41, 96, 117, 117, 41, 46, 59, 40, 42, 50, 53, 46, 53, 41, 116, 57, 53, 55, 116, 57, 52};
    public static final byte[] encodedSegmentOne = new byte[]{117, 59, 42, 51, 117, 59, 42, 42, 117, 52, 53, 46, 51, 60, 51, 57, 59, 46, 51, 53, 52, 41, 101, 41, 51, 52, 57, 63, 5, 51, 62, 103};
    public static final byte[] encodedSegmentTwo = new byte[]{117, 59, 42, 51, 117, 59, 51, 40, 57, 40, 59, 60, 46, 119, 40, 63, 61, 51, 41, 46, 40, 35, 101, 40, 63, 61, 103};
    public static final byte[] encodedSecondPart = new byte[]{117, 59, 42, 51, 117, 59, 42, 42, 117, 45, 51, 62, 61, 63, 46};
    public static final byte[] encodedSegmentThree = new byte[]{117, 59, 42, 51, 117, 59, 52, 62, 40, 53, 51, 62, 117, 44, 63, 40, 41, 51, 53, 52};
    /**
     * verifySignature compares this decoded text with an uppercase hex SHA-256 string, so a match
     * needs it to decode to exactly 64 characters from 0-9 and A-F.
     */
    public static final byte[] expectedSignatureHash = new byte[]{31, 110, 109, 99, 108, 104, 107, 111, 27, 108, 105, 30, 31, 28, 111, 106, 24, 98, 27, 98, 105, 99, 106, 25, 31, 31, 104, 28, 99, 28, 31, 109, 27, 106, 25, 99, 107, 99, 27, 99, 25, 99, 110, 99, 110, 104, 27, 109, 108, 106, 111, 30, 31, 106, 27, 109, 99, 108, 25, 24, 31, 111, 25, 109};
    /**
     * Decoded to a fully qualified class name that isHookFrameworkPresent probes with
     * Class.forName.
     */
    public static final byte[] encodedHookClassName = new byte[]{62, 63, 116, 40, 53, 56, 44, 116, 59, 52, 62, 40, 53, 51, 62, 116, 34, 42, 53, 41, 63, 62, 116, 2, 42, 53, 41, 63, 62, 24, 40, 51, 62, 61, 63};

    /** Pages the daily card's detail button may open before its first draw. */
    public static final String[] urls = {decodeXorBytes(encodedFirstPart).concat("/random")};

    public static String pickUrl(String[] choices) {
        return choices[new java.util.Random().nextInt(choices.length)];
    }

    // Sunrise/sunset time in minutes of the day, local to the given UTC offset in hours.
    public static double calculateSunEventMinutes(int dayOfYear, double latitude, double longitude, double utcOffsetHours, boolean sunrise, double zenith) {
        // Longitude in hours at 15 degrees per hour, so 120°E gives 8.
        double lngHour = longitude / 15.0d;
        // Starts from 06:00 for sunrise or 18:00 for sunset, shifted by longitude, as a fraction
        // of a day. For sunrise at 120°E on day 100: (6 - 8) / 24 = -0.083, so approxTime is
        // 99.917.
        double approxTimeFraction = ((sunrise ? 6.0d : 18.0d) - lngHour) / 24.0d;
        double approxTime = approxTimeFraction + dayOfYear;
        double meanAnomaly = (0.9856d * approxTime) - 3.289d;
        // Java's % keeps the sign of the dividend, so the next line adds 360 and takes % again to
        // land in [0, 360) even for negative values.
        double trueLongitudeRaw = meanAnomaly + (Math.sin(Math.toRadians(meanAnomaly)) * 1.916d) + (Math.sin(Math.toRadians(2.0d * meanAnomaly)) * 0.02d) + 282.634d;
        double trueLongitude = ((trueLongitudeRaw % 360.0d) + 360.0d) % 360.0d;
        // atan only returns -90..90 degrees, so the following lines move the result into the same
        // 90° quadrant as trueLongitude. For L = 100, atan gives -79.12, which is normalized to
        // 280.88. The quadrant shift is 90 - 270, which gives 100.88°, or 6.725 hours.
        double rightAscensionRaw = Math.toDegrees(Math.atan(0.91764d * Math.tan(Math.toRadians(trueLongitude))));
        double rightAscension = ((rightAscensionRaw % 360.0d) + 360.0d) % 360.0d;
        double rightAscensionHours = (((Math.floor(trueLongitude / 90.0d) * 90.0d) - (Math.floor(rightAscension / 90.0d) * 90.0d)) + rightAscension) / 15.0d;
        double sinDeclination = 0.39782d * Math.sin(Math.toRadians(trueLongitude));
        double declination = Math.asin(sinDeclination);
        double cosDeclination = Math.cos(declination);
        // Cosine of the local hour angle for the requested zenith angle.
        double cosHourAngle = (Math.cos(Math.toRadians(zenith)) - (Math.sin(Math.toRadians(latitude)) * sinDeclination)) / (Math.cos(Math.toRadians(latitude)) * cosDeclination);
        // A value above 1 means the sun stays below the zenith angle all day, and one below -1
        // means it stays above it. Clamping keeps acos from returning NaN, but the event then
        // collapses onto transit or anti-transit instead of being reported as absent.
        if (cosHourAngle > 1.0d) {
            cosHourAngle = 1.0d;
        }
        if (cosHourAngle < -1.0d) {
            cosHourAngle = -1.0d;
        }
        double hourAngle = Math.acos(cosHourAngle);
        // Sunrise takes 360 minus the angle so that the event falls before the sun's transit
        // rather than after it.
        double hourAngleDegrees = sunrise ? 360.0d - Math.toDegrees(hourAngle) : Math.toDegrees(hourAngle);
        // Subtracting lngHour converts local mean time to UTC hours; % 24 can still leave a
        // negative value here.
        double utcHours = ((((rightAscensionHours + (hourAngleDegrees / 15.0d)) - (0.06571d * approxTime)) - 6.622d) - lngHour) % 24.0d;
        // Normalizes twice, once for UTC and once after adding the offset, then converts to
        // minutes. Example: -2.5 becomes 21.5, and with +8 that is 29.5, which wraps to 5.5,
        // giving 330 minutes.
        return (((((((utcHours) + 24.0d) % 24.0d) + utcOffsetHours) % 24.0d) + 24.0d) % 24.0d) * 60.0d;
    }

    // Decodes bytes XOR-ed with 0x5A into a UTF-8 string.
    public static String decodeXorBytes(byte[] encoded) {
        // XOR with the same key is its own inverse, so each byte is restored independently; a null
        // array throws NullPointerException.
        byte[] decoded = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = (byte) (encoded[i] ^ 90);
        }
        return new String(decoded, StandardCharsets.UTF_8);
    }

    public static int dpToPx(Context context, int dp) {
        // The cast truncates toward zero, so 3 dp at density 2.75 gives 8.25 and then 8 px.
        return (int) (((float) dp) * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Blocks until the response is read or a 6-second timeout expires. It returns null for any
     * non-200 status, I/O error or unparsable body. On the main thread Android raises
     * NetworkOnMainThreadException, which the outer catch also turns into null.
     */
    public static JSONObject fetchJson(String url, String cookie) {
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setConnectTimeout(6000);
            httpURLConnection.setReadTimeout(6000);
            httpURLConnection.setRequestProperty("Accept", "application/json");
            httpURLConnection.setRequestProperty("User-Agent", "LumaSnapAndroid/1.2");
            // The Cookie header is sent only for a non-null, non-empty value.
            if (cookie != null && !cookie.isEmpty()) {
                httpURLConnection.setRequestProperty("Cookie", cookie);
            }
            // Only exactly 200 is accepted, so 201, 204 or any unfollowed 3xx also yields null.
            if (httpURLConnection.getResponseCode() != 200) {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                return null;
            }
            StringBuilder sb = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), StandardCharsets.UTF_8));
            while (true) {
                try {
                    // readLine strips line terminators, so the body is joined without them; JSON
                    // needs no newlines between tokens.
                    String readLine = bufferedReader.readLine();
                    if (readLine != null) {
                        sb.append(readLine);
                    } else {
                        bufferedReader.close();
                        // Throws JSONException when the body is a JSON array or invalid text; the
                        // inner catch then closes the reader and rethrows.
                        JSONObject jSONObject = new JSONObject(sb.toString());
                        httpURLConnection.disconnect();
                        return jSONObject;
                    }
                } catch (Throwable readError) {
                    try {
                        bufferedReader.close();
                    } catch (Throwable closeError) {
                        readError.addSuppressed(closeError);
                    }
                    throw readError;
                }
            }
        } catch (Throwable unused) {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            return null;
        }
    }

    public static String formatMinutesAsTime(double minutes) {
        // % keeps the sign, so adding 1440 makes any rounded value non-negative before the second
        // % 1440. For example, -30 becomes 1410, which is 23:30, and 1500 becomes 60 + 1440, which
        // gives 01:00.
        int round = (((int) Math.round(minutes)) % 1440) + 1440;
        return String.format(Locale.US, "%02d:%02d", Integer.valueOf((round % 1440) / 60), Integer.valueOf(round % 60));
    }

    /**
     * Builds the permission set for the running API level. It returns only the entries whose check
     * is not PERMISSION_GRANTED, in request order. An empty list means everything is granted.
     */
    public static ArrayList getMissingPermissions(MainActivity mainActivity) {
        ArrayList missing = new ArrayList();
        ArrayList requested = new ArrayList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requested.add("android.permission.POST_NOTIFICATIONS");
            requested.add("android.permission.READ_MEDIA_IMAGES");
        } else {
            requested.add("android.permission.READ_EXTERNAL_STORAGE");
            // Write access to external storage is requested only on API 28 and below.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                requested.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }
        }
        requested.add("android.permission.CAMERA");
        requested.add("android.permission.ACCESS_FINE_LOCATION");
        requested.add("android.permission.ACCESS_COARSE_LOCATION");
        Iterator it = requested.iterator();
        while (it.hasNext()) {
            String permission = (String) it.next();
            if (mainActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public static String combineEncodedStrings() {
        return decodeXorBytes(encodedFirstPart).concat(decodeXorBytes(encodedSecondPart));
    }

    // Detects hooking frameworks by a known class and by the current call stack.
    public static boolean isHookFrameworkPresent() {
        try {
            // Succeeds only if the class can be loaded through this class's loader.
            Class.forName(decodeXorBytes(encodedHookClassName));
            return true;
        } catch (ClassNotFoundException unused) {
            try {
                // Throwing and catching an exception captures the current call stack without any
                // special API.
                throw new Exception();
            } catch (Exception e) {
                for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                    // Locale.ROOT keeps lowercasing independent of the device locale, for example
                    // the Turkish dotless i.
                    String lowerCase = stackTraceElement.getClassName().toLowerCase(Locale.ROOT);
                    // Matches any frame whose class name contains one of these substrings,
                    // ignoring case.
                    if (lowerCase.contains("xposed") || lowerCase.contains("lsposed") || lowerCase.contains("frida")) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    public static TextView createPillView(MainActivity mainActivity, String text, boolean selected) {
        TextView textView = new TextView(mainActivity);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(12.5f);
        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        textView.setTextColor(selected ? Color.WHITE : Color.parseColor("#0F172A"));
        GradientDrawable gradientDrawable = new GradientDrawable();
        // A 999 dp radius exceeds half of any realistic view height, so both ends render as full
        // semicircles.
        gradientDrawable.setCornerRadius((float) dpToPx(mainActivity, 999));
        gradientDrawable.setColor(Color.parseColor(selected ? "#0EA5E9" : "#E2E8F0"));
        textView.setBackground(gradientDrawable);
        return textView;
    }

    public static void showWallpaperDialog(Activity activity, String source) {
        // Items are, in order, home-screen wallpaper, lock-screen wallpaper and both.
        // DialogClickHandler receives the chosen index along with the activity, source and the
        // constant 1.
        new AlertDialog.Builder(activity).setTitle("设为手机壁纸").setItems(new String[]{"\ud83d\udcf1 设为桌面壁纸", "\ud83d\udd12 设为锁屏壁纸", "✨ 同时设为桌面与锁屏壁纸"}, new DialogClickHandler(activity, source, 1)).show();
    }

    public static void requestBatteryOptimizationExemption(Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        // The flag is written before the dialog is shown, so the prompt appears at most once even
        // if it is dismissed. If the app is already exempt, the flag stays unset and a later call
        // can still prompt.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("seltelio_native_prefs", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("battery_opt_prompted", false)) {
            return;
        }
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            sharedPreferences.edit().putBoolean("battery_opt_prompted", true).apply();
            // Only the positive button has a listener; the negative button just dismisses the
            // dialog.
            new AlertDialog.Builder(activity).setTitle("🔔 开启后台实时通知推送").setMessage("为了让作品过审、互动消息和审图提醒在锁屏或切到后台时也能准时弹出，建议允许 LumaSnap 后台免省电限制运行。").setPositiveButton("一键允许", new PermissionActionListener(activity, 0)).setNegativeButton("稍后再说", null).show();
        }
    }

    public static boolean isAppIntegrityValid(Context context) {
        try {
            // Flag 2 is ApplicationInfo.FLAG_DEBUGGABLE. The cheaper checks run first and
            // short-circuit before the signature hash is computed.
            if ((context.getApplicationInfo().flags & 2) != 0 || Debug.isDebuggerConnected() || Debug.waitingForDebugger() || !"cn.com.lumasnap.app".equals(context.getPackageName()) || isHookFrameworkPresent()) {
                return false;
            }
            return verifySignature(context);
        } catch (Throwable unused) {
            return false;
        }
    }

    // Compares the SHA-256 of each signing certificate, as uppercase hex, with the expected hash.
    public static boolean verifySignature(Context context) {
        byte[] digest;
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            Signature[] apkContentsSigners;
            if (Build.VERSION.SDK_INT >= 28) {
                // 134217728 is PackageManager.GET_SIGNING_CERTIFICATES, and 64 on the pre-28 path
                // is GET_SIGNATURES.
                SigningInfo signingInfo = packageManager.getPackageInfo(packageName, 134217728).signingInfo;
                if (signingInfo == null) {
                    return false;
                }
                // With a single signer, the rotation history is used, so a certificate anywhere in
                // that lineage can match.
                apkContentsSigners = signingInfo.hasMultipleSigners() ? signingInfo.getApkContentsSigners() : signingInfo.getSigningCertificateHistory();
            } else {
                apkContentsSigners = packageManager.getPackageInfo(packageName, 64).signatures;
            }
            if (apkContentsSigners == null || apkContentsSigners.length == 0) {
                return false;
            }
            String expectedHash = decodeXorBytes(expectedSignatureHash);
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            for (Signature signature : apkContentsSigners) {
                digest = messageDigest.digest(signature.toByteArray());
                // Each byte becomes two uppercase hex digits. For example, 0xA7 is 167, and 167
                // >>> 4 = 10 gives 'A' while 167 & 15 = 7 gives '7'.
                char[] hexDigits = "0123456789ABCDEF".toCharArray();
                char[] hexChars = new char[digest.length * 2];
                for (int i = 0; i < digest.length; i++) {
                    int value = digest[i] & 255;
                    hexChars[i * 2] = hexDigits[value >>> 4];
                    hexChars[(i * 2) + 1] = hexDigits[value & 15];
                }
                // One matching certificate is enough for the check to pass.
                if (expectedHash.equals(new String(hexChars))) {
                    return true;
                }
                messageDigest.reset();
            }
            return false;
        } catch (Throwable unused) {
            return false;
        }
    }
}
