/*
 * A Runnable whose action field selects one job for a MainActivity. Action 0 fetches gallery
 * counts and posts an IslandUpdateTask; action 1 compares the server's app version with the
 * installed one; action 2 sets or clears FLAG_SECURE on the window; any other value shows a
 * wallpaper result toast. Actions 0 and 1 do blocking network I/O, which Android forbids on the
 * main thread, so they run elsewhere (MainActivityTask starts action 1 on its own thread) and hand
 * UI work back through a Handler. Action 2 and the default touch the Window and Toast directly, so
 * they belong on the main thread.
 */
package app.util;

import android.app.Activity;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import cn.com.seltelio.seltelio_app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class BackgroundTask2 implements Runnable {
    public final int action;
    public final Activity activity;
    /**
     * Its meaning depends on the action: it is passed on to IslandUpdateTask for 0; for 1 it
     * decides whether the no-update and failure outcomes are reported; for 2 it adds or clears
     * FLAG_SECURE; for the default it picks the success or failure toast text.
     */
    public final boolean enabled;

    public BackgroundTask2(Activity activity, boolean enabled, int action) {
        this.action = action;
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        boolean enabled = this.enabled;
        int i = this.action;
        HttpURLConnection connection = null;
        String str = "";
        Activity activity = this.activity;
        switch (i) {
            case 0:
                // This cast sits outside the try, so a non-MainActivity makes action 0 throw
                // ClassCastException instead of failing silently.
                MainActivity activity2 = (MainActivity) activity;
                try {
                    connection = (HttpURLConnection) new URL(AppHelper.combineEncodedStrings()).openConnection();
                    connection.setConnectTimeout(6000);
                    connection.setReadTimeout(6000);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("User-Agent", "SelteLioAndroid/1.8");

                    int code = connection.getResponseCode();
                    // Any status other than 200 is ignored, and no island update is posted.
                    if (code == HttpURLConnection.HTTP_OK) {
                        StringBuilder sb = new StringBuilder();
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                        }

                        JSONObject json = new JSONObject(sb.toString());
                        int pendingCount = json.optInt("pending_count", 0);
                        int approvedCount = json.optInt("approved_count", 0);
                        JSONObject latestPhoto = json.optJSONObject("photo");
                        if (latestPhoto != null) {
                            str = latestPhoto.optString("registration", "");
                        }

                        // For example, pending 2 and approved 10 give "待审 2 · 收录 10"; with pending
                        // 0 the headline is "图库 10 张". The sub text names the latest photo's
                        // registration only when it is non-empty.
                        String headlineText = pendingCount > 0 ? ("待审 " + pendingCount + " · 收录 " + approvedCount) : ("图库 " + approvedCount + " 张");
                        String subText = !str.isEmpty() ? ("最新精选 " + str) : "SelteLio 实时动态";
                        String traceText = "全站已收录 " + approvedCount + " 张作品 · 剩余待审 " + pendingCount + " 张";
                        DynamicIslandManager island = activity2.islandController;
                        String targetBaseUrl = MainActivity.BASE_URL;
                        // The island update is posted to the controller's main-thread handler
                        // because this code runs on a worker thread.
                        island.mainHandler.post(new IslandUpdateTask(island, headlineText, subText, traceText, targetBaseUrl, enabled));
                    }
                } catch (Throwable ignored) {
                    // 已静默捕获错误
                } finally {
                    if (connection != null) connection.disconnect();
                }
                return;
            case 1:
                MainActivity activity3 = (MainActivity) activity;
                Handler mainHandler = activity3.mainHandler;
                try {
                    // versionName serves twice: as the User-Agent suffix and as the local side of
                    // the version comparison below.
                    String versionName = activity3.getPackageManager().getPackageInfo(activity3.getPackageName(), 0).versionName;
                    connection = (HttpURLConnection) new URL(AppHelper.decodeXorBytes(AppHelper.encodedFirstPart).concat(AppHelper.decodeXorBytes(AppHelper.encodedSegmentThree))).openConnection();
                    connection.setConnectTimeout(6000);
                    connection.setReadTimeout(6000);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("User-Agent", "SelteLioAndroid/" + versionName);
                    // This return still runs the finally block, which disconnects. When enabled,
                    // the failure toast is posted as in the catch below.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        if (enabled) mainHandler.post(new MainActivityTask(activity3, 4));
                        return;
                    }

                    StringBuilder body = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) body.append(line);
                    }

                    JSONObject json = new JSONObject(body.toString());
                    String serverVersion = json.optString("version", "");
                    String downloadUrl = json.optString("download_url", "");
                    String notes = json.optString("notes", "");

                    // An update is offered only when the version and download URL are both present
                    // and compareVersions reports the server version as newer. Otherwise, and only
                    // when enabled, MainActivityRunnable action 2 reports the current version.
                    if (!serverVersion.isEmpty() && !downloadUrl.isEmpty() && MainActivity.compareVersions(serverVersion, versionName) > 0) {
                        mainHandler.post(new WidgetUpdateTask(activity3, serverVersion, versionName, notes, downloadUrl, 0));
                    } else {
                        if (enabled) {
                            mainHandler.post(new MainActivityRunnable(activity3, versionName, 2));
                        }
                    }
                } catch (Throwable ignored) {
                    // 已静默捕获错误
                    if (enabled) {
                        // Action 4 falls through to MainActivityTask's default branch, which shows
                        // the "update check failed" toast. This covers any failure, including the
                        // package lookup.
                        mainHandler.post(new MainActivityTask(activity3, 4));
                    }
                } finally {
                    if (connection != null) connection.disconnect();
                }
                return;
            case 2:
                Window window = activity.getWindow();
                if (enabled) {
                    // FLAG_SECURE blocks screenshots and display on non-secure screens for this
                    // window.
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                return;
            default:
                // The toast is skipped while the activity is finishing.
                if (!activity.isFinishing()) {
                    Toast.makeText(activity, enabled ? "✨ 已成功设为手机壁纸！" : "壁纸设置失败，可先保存到相册后手动设置", Toast.LENGTH_LONG).show();
                }
                return;
        }
    }
}
