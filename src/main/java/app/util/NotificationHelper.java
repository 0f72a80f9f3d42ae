/*
 * Static one-line wrappers over newer platform APIs: notification and channel builders, a short
 * vibration, WebView Safe Browsing, and widget pinning. Two channels are defined, each with its
 * own description setter: a messages channel at importance 4 (high) and a staff channel at
 * importance 3 (default).
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.VibrationEffect;
import android.webkit.WebSettings;

public abstract class NotificationHelper {
    public static Notification.Builder createNotificationBuilder(Context ctx, String channelId) {
        return new Notification.Builder(ctx, channelId);
    }

    public static NotificationChannel createMessagesChannel() {
        return new NotificationChannel("seltelio_messages", "站内消息与审核结果", 4);
    }

    public static VibrationEffect createVibrationEffect() {
        // A single 65 ms pulse; -1 selects the device's default amplitude.
        return VibrationEffect.createOneShot(65L, -1);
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
        return new NotificationChannel("seltelio_staff", "审图与后台待办提醒", 3);
    }

    public static void enableChannelVibration(NotificationChannel ch) {
        ch.enableVibration(true);
    }

    public static void setStaffChannelDescription(NotificationChannel ch) {
        ch.setDescription("审图员与管理员专属：新待审作品与申诉提醒");
    }
}
