/*
 * Static one-line wrappers over newer platform APIs: notification and channel builders, a short
 * vibration, WebView Safe Browsing, and widget pinning. Two channels are defined, each with its
 * own description setter: a messages channel at importance 4 (high) and a staff channel at
 * importance 3 (default).
 *
 * Polls a server for news and posts Android notifications for three things: a site release version
 * that differs from the stored one, unseen message items (or a single unread summary on the first
 * poll), and a rise in the staff pending-work total. pollNotifications keeps its progress in the
 * "seltelio_native_prefs" SharedPreferences: the last notified item id, the last release
 * version, the last user id, the last staff total and a cached cookie. Because of that stored
 * state, repeated calls announce only what changed since the previous call. createChannels
 * registers both channels before anything is posted. createNotification builds each notification
 * with a tap intent that opens MainActivity at a target URL. saveSessionCookie fills the same
 * cookie cache, so polling can continue when CookieManager has no cookie.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.VibrationEffect;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import cn.com.seltelio.app.R;
import cn.com.seltelio.seltelio_app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NotificationHelper {
    public static Notification.Builder createNotificationBuilder(Context ctx, String channelId) {
        return new Notification.Builder(ctx, channelId);
    }

    public static NotificationChannel createMessagesChannel() {
        return new NotificationChannel("seltelio_messages", "站内消息与审核结果", NotificationManager.IMPORTANCE_HIGH);
    }

    public static VibrationEffect createVibrationEffect() {
        // A single 65 ms pulse at the device's default amplitude.
        return VibrationEffect.createOneShot(65L, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static void setChannelDescription(NotificationChannel ch) {
        ch.setDescription("作品过审、拒稿、评论、点赞、共创邀请与系统公告提醒");
    }

    public static void enableSafeBrowsing(WebSettings ws) {
        ws.setSafeBrowsingEnabled(true);
    }

    public static boolean requestPinWidget(AppWidgetManager am, ComponentName provider, PendingIntent callback) {
        // Passes no extras and returns false when the launcher doesn't support pinning widgets.
        return am.requestPinAppWidget(provider, null, callback);
    }

    public static NotificationChannel createStaffChannel() {
        return new NotificationChannel("seltelio_staff", "审图与后台待办提醒", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void enableChannelVibration(NotificationChannel ch) {
        ch.enableVibration(true);
    }

    public static void setStaffChannelDescription(NotificationChannel ch) {
        ch.setDescription("审图员与管理员专属：新待审作品与申诉提醒");
    }

    /**
     * Decoded once at class load, then used both as the key for the cookie lookup and as the
     * prefix of every notification's target URL.
     */
    public static final String baseUrl  = AppHelper.decodeXorBytes(AppHelper.encodedFirstPart);

    /**
     * Notification channels only exist from API 26, so below that this returns at once and
     * createNotification takes its pre-channel builder path.
     */
    public static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            NotificationChannel mc = NotificationHelper.createMessagesChannel();
            NotificationHelper.setChannelDescription(mc);
            NotificationHelper.enableChannelVibration(mc);
            nm.createNotificationChannel(mc);
            
            NotificationChannel sc = NotificationHelper.createStaffChannel();
            NotificationHelper.setStaffChannelDescription(sc);
            nm.createNotificationChannel(sc);
        }
    }

    /**
     * Returns the number of notifications posted. It returns -1 when the integrity check fails, no
     * cookie is available, the status is not 200, or anything throws; an exception after some
     * notifications were posted still yields -1.
     */
    public static int pollNotifications(Context context) {
        if (!app.util.AppHelper.isAppIntegrityValid(context)) {
            return -1;
        }
        createChannels(context);
        SharedPreferences prefs = context.getSharedPreferences("seltelio_native_prefs", Context.MODE_PRIVATE);

        // The live WebView cookie wins and refreshes the cached copy; the cached copy is used when
        // CookieManager returns nothing or throws.
        String cookie = null;
        try {
            cookie = CookieManager.getInstance().getCookie(baseUrl);
        } catch (Throwable ignored) {}
        if (cookie != null && !cookie.isEmpty()) {
            prefs.edit().putString("session_cookie", cookie).apply();
        } else {
            cookie = prefs.getString("session_cookie", "");
        }
        if (cookie == null || cookie.isEmpty()) {
            return -1;
        }

        // -1 means no baseline has been stored yet; the request still sends since=0 because of the
        // Math.max below.
        int lastId = prefs.getInt("last_notified_id", -1);
        HttpURLConnection conn = null;
        int displayed = 0;

        try {
            int since = Math.max(0, lastId);
            // The request URL is two decoded parts followed by the since value; for example,
            // lastId 57 makes the URL end in "57".
            URL url = new URL(AppHelper.decodeXorBytes(AppHelper.encodedFirstPart) + AppHelper.decodeXorBytes(AppHelper.encodedSegmentOne) + since);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("User-Agent", "SelteLioAndroid/1.1");

            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) return -1;

            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }

            JSONObject root = new JSONObject(body.toString());
            String latestVer = root.optString("latest_version", "");
            if (!latestVer.isEmpty()) {
                String lastVer = prefs.getString("last_release_ver", "");
                // The first version ever seen is stored silently. Any later value that differs, by
                // equality rather than by ordering, posts a notification with the fixed id 900002.
                if (lastVer.isEmpty()) {
                    prefs.edit().putString("last_release_ver", latestVer).apply();
                } else if (!lastVer.equals(latestVer)) {
                    prefs.edit().putString("last_release_ver", latestVer).apply();
                    String changelogGoUrl = "/changelog";
                    createNotification(context, "seltelio_messages", 900002,
                            "SelteLio 网站已更新 (v" + latestVer + ")",
                            "点击查看本次新上线的功能与优化详情",
                            baseUrl + changelogGoUrl);
                    displayed++;
                }
            }

            boolean authenticated = root.optBoolean("authenticated", false);
            // An unauthenticated reply stops after the release check and leaves the message and
            // staff state untouched.
            if (!authenticated) return displayed;

            int userId = root.optInt("user_id", 0);
            int lastSavedUserId = prefs.getInt("last_user_id", 0);
            // A different positive user id resets the item and staff baselines, and lastId = -1
            // turns this poll into a bootstrap. The new account's backlog is therefore not
            // announced item by item. A missing user_id (0) changes nothing.
            if (userId > 0 && lastSavedUserId != userId) {
                prefs.edit().putInt("last_user_id", userId).putInt("last_notified_id", -1).putInt("last_staff_pending", 0).apply();
                lastId = -1;
            }

            JSONArray items = root.optJSONArray("items");
            int unreadCount = root.optInt("unread_count", 0);

            if (items != null && items.length() > 0) {
                // On bootstrap the loop only records the highest id. Otherwise, each item whose id
                // is above lastId gets its own notification, posted in reverse of the array order
                // because the loop runs from the last element to the first.
                boolean bootstrap = lastId < 0;
                int maxId = lastId;
                for (int i = items.length() - 1; i >= 0; i--) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) continue;
                    int id = item.optInt("id", 0);
                    if (id > maxId) maxId = id;
                    if (bootstrap) continue;
                    if (id <= lastId) continue;
                    String title = item.optString("title", "SelteLio 新通知");
                    String content = item.optString("body", "");
                    if (content.isEmpty()) content = "点击打开 SelteLio 查看详情";
                    String goUrl = item.optString("go_url", "/notifications");
                    // Message ids fall in 100000..899999, clear of 900001 and 900002. For example,
                    // item 1234 gets 101234, and item 801234 gets the same id and replaces it.
                    createNotification(context, "seltelio_messages", 100000 + (id % 800000), title, content, baseUrl + goUrl);
                    displayed++;
                }

                // Bootstrap summary: the title comes from items[0] if it exists. With unreadCount
                // 3 the text reads "还有另外 2 条…". The item's own go_url is used only when exactly
                // one message is unread. max(1, maxId) keeps the id positive.
                if (bootstrap && unreadCount > 0) {
                    JSONObject latest = items.optJSONObject(0);
                    String title = latest != null
                        ? latest.optString("title", "你有 " + unreadCount + " 条未读消息")
                        : "你有 " + unreadCount + " 条未读消息";
                        String content = unreadCount > 1
                            ? "还有另外 " + (unreadCount - 1) + " 条未读通知，点击查看"
                            : latest != null && !latest.optString("body", "").isEmpty()
                                ? latest.optString("body")
                                : "点击进入消息通知中心查看";
                        String goUrl = unreadCount == 1 && latest != null ? latest.optString("go_url", "/notifications") : "/notifications";
                        createNotification(context, "seltelio_messages", 100000 + (Math.max(1, maxId) % 800000), title, content, baseUrl + goUrl);
                        displayed++;
                }

                    // The baseline only moves up. After a bootstrap where every id is 0, maxId 0 >
                    // -1 still stores 0, so the next poll is not a bootstrap.
                    if (maxId > lastId) {
                        prefs.edit().putInt("last_notified_id", maxId).apply();
                    }
            } else {
                    // An empty or missing list on the first poll stores 0 as the baseline. Later
                    // polls then announce every item with an id above 0 individually.
                    if (lastId < 0) {
                        prefs.edit().putInt("last_notified_id", 0).apply();
                }
            }

            JSONObject staffTodo = root.optJSONObject("staff_todo");
            if (staffTodo != null) {
                int pendingPhotos = staffTodo.optInt("pending_photos", 0);
                int pendingAppeals = staffTodo.optInt("pending_appeals", 0);
                int total = staffTodo.optInt("total", 0);
                int lastStaffPending = prefs.getInt("last_staff_pending", 0);
                // A notification is posted only when the total exceeds the stored total. The
                // stored total is rewritten on every poll that has staff_todo, so a drop lowers
                // the bar: going 3→5 notifies, 5→2 stays silent, and 2→4 notifies again.
                if (total > lastStaffPending && total > 0) {
                    StringBuilder msg = new StringBuilder();
                    if (pendingPhotos > 0) msg.append("待审图片 ").append(pendingPhotos).append(" 张");
                    if (pendingAppeals > 0) {
                        if (msg.length() > 0) msg.append(" · ");
                        msg.append("待处理申诉 ").append(pendingAppeals).append(" 条");
                    }
                    String adminUrl = "/admin";
                    if (pendingPhotos > 0) {
                        adminUrl = "/admin/reviews";
                    }
                    // When total is positive but both breakdown counts are zero, the text falls
                    // back to the total.
                    if (msg.length() <= 0) msg = new StringBuilder().append("当前共有 ").append(total).append(" 项待处理工作");
                    createNotification(context, "seltelio_staff", 900001,
                            "管理工作台有新的待审事项", msg.toString(),
                            baseUrl + adminUrl);
                    displayed++;
                }
                prefs.edit().putInt("last_staff_pending", total).apply();
            }

            return displayed;
        } catch (Throwable ignored) {
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Posts one notification and swallows any failure. notifId also serves as the PendingIntent
     * request code, so each id keeps its own intent. FLAG_UPDATE_CURRENT refreshes the target URL
     * extra whenever an id is reused.
     */
    public static void createNotification(Context context, String channelId, int notifId, String title, String body, String activityUrl) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Intent intent = new Intent(context, MainActivity.class);
            // With CLEAR_TOP | SINGLE_TOP, an existing MainActivity at the top receives the intent
            // through onNewIntent instead of being recreated.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("extra_target_url", activityUrl);
            PendingIntent pi = PendingIntent.getActivity(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            // On API 26+ the channel-aware builder comes from NotificationHelper; older versions
            // get high priority plus the default sound, vibration and lights.
            Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? NotificationHelper.createNotificationBuilder(context, channelId)
                    : new Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
                final Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                nb.setSmallIcon(R.drawable.ic_stat_seltelio)
                    .setColor(0xFF0284C7)
                  .setLargeIcon(largeIcon)
                  .setContentTitle(title)
                  .setContentText(body)
                  .setStyle(new Notification.BigTextStyle().bigText(body))
                  .setAutoCancel(true)
                  .setContentIntent(pi);

            // Notifying with an id that is already showing replaces that notification.
            nm.notify(notifId, nb.build());
        } catch (Throwable ignored) { // 忽略错误作静默兜底
        }
    }

    /**
     * The cache is only overwritten with a non-empty cookie, so an empty CookieManager never
     * clears a saved session.
     */
    public static void saveSessionCookie(Context context) {
        try {
            String cookie = CookieManager.getInstance().getCookie(baseUrl);
            if (cookie != null && !cookie.isEmpty()) {
                context.getSharedPreferences("seltelio_native_prefs", Context.MODE_PRIVATE)
                        .edit().putString("session_cookie", cookie).apply();
            }
        } catch (Throwable ignored) {
        }
    }
}
