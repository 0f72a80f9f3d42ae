/*
 * Keeps the review-statistics home screen widget current. System update callbacks and the custom
 * refresh broadcast both go through refreshWidgets, which holds the broadcast open with goAsync
 * and hands the widget ids to a WidgetUpdateTask on a new thread. fetchStats downloads the stats
 * JSON, parses it with parseStats, and caches the raw body in shared preferences. buildRemoteViews
 * turns a ReviewStats into the widget layout, with tap targets that open the admin review page in
 * MainActivity or send another refresh broadcast.
 */
package cn.com.seltelio.seltelio_app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import cn.com.seltelio.app.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.util.AppHelper;
import app.util.ReviewStats;
import app.util.WidgetUpdateTask;

public class SelteLioReviewWidgetProvider extends AppWidgetProvider {

    public static final int ZERO = 0;

    /**
     * Fills the layout from a ReviewStats. The pending count appears only when ok is true;
     * otherwise it shows "--". Root and CTA share one activity PendingIntent, because both open
     * the same URL.
     */
    public static RemoteViews buildRemoteViews(Context context, ReviewStats state) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_review_stats);
        // The decoded string is the base that the admin review path is appended to below.
        String baseUrl = AppHelper.decodeXorBytes(AppHelper.encodedFirstPart);
        views.setTextViewText(R.id.review_widget_pending, state.ok ? String.valueOf(state.pendingCount) : "--");
        views.setTextViewText(R.id.review_widget_sub, "HOT 急审 " + state.hotPendingCount + " · 申诉 " + state.appealCount);
        // An empty label, as parseStats produces when updated_at is missing, shows the "--:--"
        // placeholder.
        views.setTextViewText(R.id.review_widget_time, state.updatedAt.isEmpty() ? "--:--" : state.updatedAt);

        String adminUrl = baseUrl.concat("/admin/reviews");
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        openIntent.putExtra("extra_target_url", adminUrl);
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent, so the
        // target URL stays current. FLAG_IMMUTABLE stops the host from altering the intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = PendingIntent.getActivity(
                context, 4301, openIntent, flags);
        views.setOnClickPendingIntent(R.id.review_widget_root, pending);
        views.setOnClickPendingIntent(R.id.review_widget_cta, pending);

        Intent refreshIntent = new Intent(context, SelteLioReviewWidgetProvider.class);
        refreshIntent.setAction("cn.com.seltelio.app.REVIEW_WIDGET_REFRESH");
        PendingIntent refreshPending = PendingIntent.getBroadcast(
                context, 4302, refreshIntent, flags);
        views.setOnClickPendingIntent(R.id.review_widget_refresh, refreshPending);
        return views;
    }

    /**
     * Returns null on a non-200 status or on any exception, including malformed JSON, so callers
     * must handle a missing result. A parsed body with ok false is still returned, just not
     * cached.
     */
    public static ReviewStats fetchStats(Context context) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(AppHelper.combineEncodedStrings());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "SelteLioAndroid/1.7");
            if (connection.getResponseCode() != 200) {
                return null;
            }
            // readLine drops line breaks; for JSON that is harmless, because breaks may only sit
            // between tokens.
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            }
            String body = builder.toString();
            JSONObject json = new JSONObject(body);
            ReviewStats state = parseStats(json);
            // Only responses flagged ok overwrite review_json, so a failed server answer leaves
            // the last good copy in the cache.
            if (state.ok) {
                context.getSharedPreferences("seltelio_widget_cache", Context.MODE_PRIVATE)
                        .edit()
                        .putString("review_json", body)
                        .apply();
            }
            return state;
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Missing keys fall back to false, zero or "". For example, {"ok":true,"pending_count":5}
     * gives ok true, pendingCount 5, hotPendingCount 0, appealCount 0 and an empty updatedAt.
     */
    public static ReviewStats parseStats(JSONObject json) {
        ReviewStats state = new ReviewStats();
        state.ok = json.optBoolean("ok", false);
        state.pendingCount = json.optInt("pending_count", ZERO);
        state.hotPendingCount = json.optInt("hot_pending_count", ZERO);
        state.appealCount = json.optInt("appeal_count", ZERO);
        state.updatedAt = json.optString("updated_at", "");
        return state;
    }

    /**
     * Sends an explicit broadcast to this provider. Any exception is swallowed, so callers can
     * request a refresh without guarding the call.
     */
    public static void requestRefresh(Context context) {
        try {
            Intent intent = new Intent(context, SelteLioReviewWidgetProvider.class);
            intent.setAction("cn.com.seltelio.app.REVIEW_WIDGET_REFRESH");
            context.sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        refreshWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The superclass call still dispatches the standard widget actions such as update; the
        // custom refresh action then refreshes every widget id this provider owns.
        super.onReceive(context, intent);
        if ("cn.com.seltelio.app.REVIEW_WIDGET_REFRESH".equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName component = new ComponentName(context, SelteLioReviewWidgetProvider.class);
            int[] ids = manager.getAppWidgetIds(component);
            refreshWidgets(context, manager, ids);
        }
    }

    /**
     * Returns before goAsync when there are no ids, so no PendingResult is opened without a task
     * to carry it. The application context goes to the thread because it outlives this receiver
     * callback. This provider passes 1 where SelteLioWidgetProvider passes 2.
     */
    public final void refreshWidgets(final Context context, final AppWidgetManager manager, final int[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        final PendingResult pending = goAsync();
        final Context appContext = context.getApplicationContext();
        new Thread(new WidgetUpdateTask(
                this,
                appContext,
                ids,
                manager,
                pending,
                1), "SelteLio-ReviewWidget").start();
    }
}
