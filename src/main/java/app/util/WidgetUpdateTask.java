/*
 * Runs one of three jobs chosen by kind: kind 0 shows an update dialog for a newer version, kind 1
 * refreshes review-statistics widgets, and any other kind refreshes featured-photo widgets. Both
 * widget paths draw cached data first, then redraw with freshly fetched data, and finally finish
 * the broadcast's PendingResult to tell the system the asynchronous work is done. The five untyped
 * fields change meaning with kind and are cast in run, so callers must pass the types each kind
 * expects.
 */
package app.util;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;

import cn.com.seltelio.seltelio_app.MainActivity;
import cn.com.seltelio.seltelio_app.SelteLioReviewWidgetProvider;
import cn.com.seltelio.seltelio_app.SelteLioWidgetProvider;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Runnable that shows the update dialog or refreshes the review or photo widgets.
 */
public final class WidgetUpdateTask implements Runnable {

    /**
     * Selects which action this runnable performs.
     */
    public final int kind;

    /**
     * The activity or the widget provider.
     */
    public final Object owner;

    /**
     * The new version or the context.
     */
    public final Object value;

    /**
     * The current version or the widget ids.
     */
    public final Serializable payload;

    /**
     * The release notes or the widget manager.
     */
    public final Object notes;

    /**
     * The download URL or the pending broadcast result.
     */
    public final Object link;

    /**
     * Constructs an instance of WidgetUpdateTask.
     *
     * @param owner the activity or the widget provider.
     * @param value the new version or the context.
     * @param payload the current version or the widget ids.
     * @param notes the release notes or the widget manager.
     * @param link the download URL or the pending broadcast result.
     * @param kind selects which action to perform.
     */
    public WidgetUpdateTask(Object owner, Object value, Serializable payload, Object notes, Object link, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.payload = payload;
        this.notes = notes;
        this.link = link;
    }

    /**
     * Runs the selected action.
     */
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) owner;
                String latestVersion = (String) value;
                String currentVersion = (String) payload;
                String releaseNotes = (String) notes;
                String downloadUrl = (String) link;
                // The dialog is only built while the activity is not finishing; releaseNotes must
                // not be null, and empty notes are replaced by a fixed recommendation text.
                if (!activity.isFinishing()) {
                    new AlertDialog.Builder(activity).setTitle("发现 SkyLens 新版本 v" + latestVersion)
                            .setMessage("当前版本：v" + currentVersion + "\n\n"
                                    + (releaseNotes.isEmpty() ? "建议立即下载安装最新版以获得最新功能与安全加固。" : releaseNotes))
                            .setPositiveButton("立即下载更新", new DialogClickHandler(activity, downloadUrl, 3))
                            .setNegativeButton("稍后提醒", null)
                            .show();
                }
                break;

            case 1:
                Context context = (Context) value;
                int[] appWidgetIds = (int[]) payload;
                AppWidgetManager appWidgetManager = (AppWidgetManager) notes;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) link;
                // The try/finally makes pendingResult.finish run even if reading, fetching or
                // building views throws, so the broadcast is always released.
                try {
                    // Show cached stats first, then the freshly fetched ones.
                    ReviewStats cached = null;
                    // A missing, empty or unparsable cache is ignored, leaving cached null so that
                    // only the fresh fetch updates the widgets.
                    try {
                        SharedPreferences prefs = context.getSharedPreferences("seltelio_widget_cache", Context.MODE_PRIVATE);
                        String json = prefs.getString("review_json", "");
                        if (json != null && !json.isEmpty()) {
                            cached = SelteLioReviewWidgetProvider.parseStats(new JSONObject(json));
                        }
                    } catch (Throwable ignored) {
                    }
                    if (cached != null) {
                        // Every widget id gets its own RemoteViews built from the same stats.
                        for (int appWidgetId : appWidgetIds) {
                            appWidgetManager.updateAppWidget(appWidgetId, SelteLioReviewWidgetProvider.buildRemoteViews(context, cached));
                        }
                    }
                    ReviewStats stats = SelteLioReviewWidgetProvider.fetchStats(context);
                    // A null fetch result leaves whatever the cached pass drew; when both are null
                    // the widgets are not touched.
                    if (stats != null) {
                        for (int appWidgetId : appWidgetIds) {
                            appWidgetManager.updateAppWidget(appWidgetId, SelteLioReviewWidgetProvider.buildRemoteViews(context, stats));
                        }
                    }
                } finally {
                    pendingResult.finish();
                }
                break;

            default:
                Context widgetContext = (Context) value;
                int[] widgetIds = (int[]) payload;
                AppWidgetManager widgetManager = (AppWidgetManager) notes;
                BroadcastReceiver.PendingResult result = (BroadcastReceiver.PendingResult) link;
                try {
                    // Same two-pass order as the review widgets: the cached featured photo first,
                    // then a random featured one if the fetch returns non-null.
                    PhotoInfo cached = SelteLioWidgetProvider.loadCachedFeatured(widgetContext);
                    if (cached != null) {
                        for (int widgetId : widgetIds) {
                            widgetManager.updateAppWidget(widgetId, SelteLioWidgetProvider.buildRemoteViews(widgetContext, cached));
                        }
                    }
                    PhotoInfo photo = SelteLioWidgetProvider.fetchRandomFeatured(widgetContext);
                    if (photo != null) {
                        for (int widgetId : widgetIds) {
                            widgetManager.updateAppWidget(widgetId, SelteLioWidgetProvider.buildRemoteViews(widgetContext, photo));
                        }
                    }
                } finally {
                    // Finishing in finally releases the broadcast even when the fetch throws; the
                    // exception still propagates after finish.
                    result.finish();
                }
                break;
        }
    }
}
