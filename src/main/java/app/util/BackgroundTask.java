/*
 * Runs one of four jobs chosen by kind, and reads the untyped Object fields differently for each
 * kind. Kind 0 fetches a METAR report for the airport codes in text and posts the formatted
 * message to a kind-0 UiTask. Kind 1 looks up an aircraft registration from two sources and posts
 * a new kind-2 BackgroundTask holding the result. Kind 2 shows that result in a dialog, and kind 3
 * (the default branch) passes a location fix into the WebView page. Kinds 0 and 1 do network I/O
 * and hand their output to the Handler in payload, so kinds 2 and 3 run wherever they are posted.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Location;
import android.os.Handler;
import android.webkit.CookieManager;
import android.widget.TextView;

import cn.com.seltelio.seltelio_app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    /**
     * Holds the Activity for kinds 0 to 2 but the Location for kind 3; if a field's runtime type
     * does not match kind, run throws ClassCastException.
     */
    public final Object context;

    public final Object extra;

    /**
     * The Handler for kinds 0 and 1, the registration String for kind 2 and the MainActivity for
     * kind 3.
     */
    public final Object payload;

    public final String text;

    public final int kind;

    /**
     * Builds a kind-2 dialog task: text is the lookup result (null when nothing was found) and
     * registration is the one used in the title and the search.
     */
    public BackgroundTask(Activity activity, String text, String registration, RegistrationQueryHandler callback) {
        this.kind = 2;

        this.context = activity;
        this.text = text;
        this.payload = registration;
        this.extra = callback;
    }

    public void run() {
        switch (this.kind) {
        case 0: {
            Handler handler = (Handler) this.payload;
            Activity activity = (Activity) this.context;
            TextView weatherView = (TextView) this.extra;
            HttpURLConnection connection = null;

            String message;
            try {
                URL url = new URL("https://aviationweather.gov/api/data/metar?ids=" + this.text + "&format=json");
                connection = (HttpURLConnection) url.openConnection();
                // Both timeouts are 8 s, so a stalled server ends in the catch branch, and the
                // message names the timeout exception.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("User-Agent", "SelteLioAndroid/1.8");
                if (connection.getResponseCode() == 200) {
                    StringBuilder body = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));

                    // On a read failure the reader is closed, any close error is attached as
                    // suppressed, and the error is rethrown so the outer catch builds the failure
                    // message.
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            body.append(line);
                        }
                    } catch (Throwable readError) {
                        try {
                            reader.close();
                        } catch (Throwable closeError) {
                            readError.addSuppressed(closeError);
                        }

                        throw readError;
                    }

                    reader.close();
                    // The body is a JSON array of reports; only the first is used, and an empty
                    // array gives the not-found message.
                    JSONArray reports = new JSONArray(body.toString());
                    if (reports.length() > 0) {
                        JSONObject report = reports.getJSONObject(0);
                        String rawText = report.optString("rawOb", "");
                        // optInt falls back to -1 when wdir is missing or not numeric; for
                        // example, wdir "VRB" with wspd 3 gives the variable-wind text with 3 kt,
                        // and if both are missing the calm-wind text is used.
                        int windDirection = report.optInt("wdir", -1);
                        int windSpeed = report.optInt("wspd", -1);
                        double temperature = report.optDouble("temp", Double.NaN);
                        double dewPoint = report.optDouble("dewp", Double.NaN);
                        double altimeter = report.optDouble("altim", Double.NaN);
                        String visibility = report.optString("visib", "");
                        String wind;
                        if (windDirection >= 0) {
                            wind = windDirection + "° / " + windSpeed + " kt";
                        } else if (windSpeed >= 0) {
                            wind = "不定风 / " + windSpeed + " kt";
                        } else {
                            wind = "静风";
                        }

                        String temperatureText;
                        if (!Double.isNaN(temperature)) {
                            // %.0f rounds to whole degrees; for example, temp 21.4 with no dewp
                            // gives "21°C / —", as other missing values show a dash.
                            temperatureText = String.format(Locale.US, "%.0f°C / ", temperature)
                                    + (Double.isNaN(dewPoint) ? "—" : String.format(Locale.US, "%.0f°C", dewPoint));
                        } else {
                            temperatureText = "—";
                        }

                        String pressureText;
                        if (!Double.isNaN(altimeter)) {
                            // For example, altim 1013.2 gives "1013 hPa"; a missing value shows a
                            // dash.
                            pressureText = String.format(Locale.US, "%.0f hPa", altimeter);
                        } else {
                            pressureText = "—";
                        }

                        String visibilityText;
                        if (!visibility.isEmpty()) {
                            visibilityText = visibility;
                        } else {
                            visibilityText = "—";
                        }

                        message = new StringBuilder().append("机场：").append(this.text)
                                .append("\n风向风速：").append(wind)
                                .append("\n能见度：").append(visibilityText)
                                .append("  |  QNH：").append(pressureText)
                                .append("\n温度/露点：").append(temperatureText)
                                .append("\n\n原始报文：\n").append(rawText).toString();
                    } else {
                        message = "暂未查到 " + this.text + " 的公开 METAR 报文。";
                    }
                } else {
                    message = "气象接口暂不可用（HTTP " + connection.getResponseCode() + "）";
                }
            } catch (Throwable e) {
                message = "查询失败：请检查网络连接（" + e.getClass().getSimpleName() + "）";
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // This four-argument UiTask puts weatherView in view and message in dialog, which is
            // where UiTask's kind-0 branch reads them.
            handler.post(new UiTask(activity, weatherView, message, 0));
            return;
        }
        case 1: {
            Handler handler = (Handler) this.payload;
            Activity activity = (Activity) this.context;
            RegistrationQueryHandler callback = (RegistrationQueryHandler) this.extra;
            byte[] baseBytes = AppHelper.encodedFirstPart;
            String intro = null;
            try {
                // The registration is URL-encoded once and reused for both sources.
                String encReg = URLEncoder.encode(this.text, "UTF-8");
                JSONObject v2 = AppHelper.fetchJson("https://api.tp.794td.cn/api/v2/aircraft?reg=" + encReg, null);

                if (v2 != null && v2.has("data")) {
                    JSONArray arr = v2.optJSONArray("data");
                    if (arr != null && arr.length() > 0) {
                        JSONObject p = arr.optJSONObject(0);
                        if (p != null) {
                            String rReg = p.optString("reg", this.text);
                            // The airline falls back from the Chinese name to the English name and
                            // then to a fixed unknown-airline text; an empty name is shown as a
                            // dash.
                            String rAirline = p.optString("airline_cn", p.optString("airline_en", "未知航司"));
                            JSONObject tInfo = p.optJSONObject("airtype");
                            String manu = tInfo != null ? tInfo.optString("manufacturer_en", "") : "";
                            // Without an airtype object, the configuration field stands in for the
                            // type name.
                            String typeName = tInfo != null ? tInfo.optString("sub_type", tInfo.optString("type", "")) : p.optString("configuration", "");
                            // The manufacturer is prefixed only when the type does not already
                            // contain it, ignoring case: "Airbus" with "A320-214" gives "Airbus
                            // A320-214", while "Airbus A320" stays unchanged.
                            if (!manu.isEmpty() && !typeName.toLowerCase(Locale.ROOT).contains(manu.toLowerCase(Locale.ROOT))) {
                                typeName = (manu + " " + typeName).trim();
                            }
                            String msn = p.optString("msn", p.optString("serial_number", ""));
                            String engine = p.optString("engine", "");
                            String intro_date = p.optString("introduce_date", p.optString("delivery_date", ""));

                            StringBuilder sb = new StringBuilder();
                            sb.append("✈️ 注册号：").append(rReg).append("\n\n");
                            sb.append("🏢 执管航司：").append(rAirline.isEmpty() ? "—" : rAirline).append("\n\n");
                            sb.append("🛩️ 飞机机型：").append(typeName.isEmpty() ? "—" : typeName);
                            // Serial number, engine and introduction date lines appear only when
                            // their values are non-empty.
                            if (!msn.isEmpty()) sb.append("\n\n🔢 序列号 (MSN)：").append(msn);
                            if (!engine.isEmpty()) sb.append("\n\n⚙️ 发动机：").append(engine);
                            if (!intro_date.isEmpty()) sb.append("\n\n📅 引进日期：").append(intro_date);

                            intro = sb.toString();
                        }
                    }
                }

                // The second source is queried only when the first gave no usable record.
                if (intro == null) {
                    String extraHeader = null;
                    try {
                        CookieManager cookieManager = CookieManager.getInstance();
                        // The cookie stored for the decoded base address is passed to
                        // AppHelper.fetchJson as its second argument; a CookieManager failure
                        // leaves it null.
                        extraHeader = cookieManager.getCookie(AppHelper.decodeXorBytes(baseBytes));
                    } catch (Throwable ignored) {}

                    JSONObject itemsJson = AppHelper.fetchJson(AppHelper.decodeXorBytes(baseBytes) + AppHelper.decodeXorBytes(AppHelper.encodedSegmentTwo) + encReg, extraHeader);
                    // A response is used only when its code field is 0 and data.list has at least
                    // one object.
                    if (itemsJson != null && itemsJson.optInt("code", -1) == 0) {
                        JSONObject dataObj = itemsJson.optJSONObject("data");
                        JSONArray items = dataObj != null ? dataObj.optJSONArray("list") : null;
                        if (items != null && items.length() > 0) {
                            JSONObject p = items.optJSONObject(0);
                            if (p != null) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("✈️ 注册号：").append(p.optString("机号", this.text)).append("\n\n");
                                sb.append("🏢 执管航司：").append(p.optString("航空公司", "—")).append("\n\n");
                                sb.append("🛩️ 飞机机型：").append(p.optString("机型", "—"));
                                intro = sb.toString();
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Any error discards a partial result, so the dialog falls back to its not-found
                // text.
                intro = null;
            }

            // The four-argument constructor makes a kind-2 task with intro as text (possibly null)
            // and the registration as payload, so the dialog is built on the handler's thread.
            handler.post(new BackgroundTask(activity, intro, this.text, callback));
            break;
        }
        case 2: {
            Activity activity = (Activity) this.context;
            String registration = (String) this.payload;
            RegistrationQueryHandler callback = (RegistrationQueryHandler) this.extra;
            // No dialog is shown for a finishing activity, because attaching a window to a closing
            // activity can fail.
            if (!activity.isFinishing()) {
                String displayBody = this.text != null ? this.text :
                        "暂未在公开机队库查到「" + registration + "」的详细档案，你仍可直接搜索站内摄影师上传的该机号作品。";

                new AlertDialog.Builder(activity)
                        .setTitle("📋 " + registration + " 飞机档案")
                        .setMessage(displayBody)
                        .setPositiveButton("📸 查看站内该机号作品", new DialogClickHandler(callback, registration, 0))
                        .setNegativeButton("关闭", null)
                        .show();
            }
            break;
        }
        default: {
            MainActivity activity = (MainActivity) this.payload;
            Location location = (Location) this.context;
            String result = this.text;
            String provider = (String) this.extra;
            // The page is updated only while the activity is alive, the WebView exists and the
            // security check-in page is loaded.
            if (!activity.isFinishing() && activity.webView != null && activity.isSecurityCheckinPage()) {
                // Locale.US keeps '.' as the decimal separator, which the script needs, and
                // JSONObject.quote turns each string into a quoted, escaped JavaScript literal.
                // The typeof-style guard makes the call do nothing if the page has not defined the
                // handler.
                String js = String.format(Locale.US,
                        "if(window.__onSelteLioNativeLocation){window.__onSelteLioNativeLocation(%.6f,%.6f,%.1f,%s,%s);}",
                        location.getLatitude(),
                        location.getLongitude(),
                        location.getAccuracy(),
                        JSONObject.quote(result),
                        JSONObject.quote(provider));
                activity.webView.evaluateJavascript(js, null);
            }
            break;
        }
        }
    }

    /**
     * Builds a kind-3 task; MainTask creates it with the reverse-geocoded place name as result.
     */
    public BackgroundTask(MainActivity activity, Location location, String result, String provider) {
        this.kind = 3;
        this.payload = activity;
        this.context = location;
        this.text = result;
        this.extra = provider;
    }

    /**
     * The argument order differs from the field order: handler goes to payload and activity goes
     * to context.
     */
    public BackgroundTask(String text, Handler handler, Activity activity, Object extra, int kind) {
        this.kind = kind;

        this.text = text;
        this.payload = handler;
        this.context = activity;
        this.extra = extra;
    }
}
