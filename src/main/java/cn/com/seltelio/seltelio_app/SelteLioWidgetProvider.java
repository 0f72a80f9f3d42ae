/*
 * Drives the featured-photo home screen widget. refreshWidgets, reached from onUpdate or the
 * WIDGET_REFRESH broadcast, hands the widget ids to a WidgetUpdateTask on its own thread under
 * goAsync. fetchRandomFeatured asks the endpoint for a random photo and parses the reply with
 * parseFeatured. It stores the raw JSON in shared preferences and a banner PNG, built by
 * downloadBitmap and cropToBanner, in app files. loadCachedFeatured rebuilds a PhotoInfo from
 * those two cached pieces. buildRemoteViews renders a PhotoInfo and wires each tap target through
 * createLaunchIntent to open a URL in MainActivity.
 */
package cn.com.seltelio.seltelio_app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import cn.com.seltelio.app.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.util.AppHelper;
import app.util.PhotoInfo;
import app.util.WidgetUpdateTask;

public class SelteLioWidgetProvider extends AppWidgetProvider {

    public static final int ZERO = 0;

    /**
     * Builds the widget layout from a PhotoInfo. The decoded base string is the fallback detail
     * link and the prefix for the upload and random pages.
     */
    public static RemoteViews buildRemoteViews(Context context, PhotoInfo info) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_seltelio);
        String baseUrl = AppHelper.decodeXorBytes(AppHelper.encodedFirstPart);

        // The approved count is added only when positive; for example, approvedCount 12 gives "SELTELIO ·
        // 12 张收录", and 0 gives the bare brand.
        String title = info.approvedCount > ZERO ? "SELTELIO · " + info.approvedCount + " 张收录" : "SELTELIO";
        views.setTextViewText(R.id.widget_brand, title);
        views.setTextViewText(R.id.widget_reg, info.registration);
        views.setTextViewText(R.id.widget_subtitle, info.subtitle);

        Bitmap thumb = info.thumbnail;
        // A null thumbnail, whether from parseFeatured or a failed decode, falls back to the
        // launcher icon so the image slot is never empty.
        if (thumb != null) {
            views.setImageViewBitmap(R.id.widget_photo_thumb, thumb);
        } else {
            views.setImageViewResource(R.id.widget_photo_thumb, R.mipmap.ic_launcher);
        }

        // parseFeatured leaves url empty when the photo has no url, so the tap opens the base
        // page instead.
        String detailUrl = info.url.isEmpty() ? baseUrl : info.url;
        // Each target gets its own request code, 4101 to 4105. Intents that differ only in extras
        // would otherwise match one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the
        // earlier target URL.
        views.setOnClickPendingIntent(R.id.widget_photo_thumb,
                createLaunchIntent(context, 4101, detailUrl));
        views.setOnClickPendingIntent(R.id.widget_reg,
                createLaunchIntent(context, 4102, detailUrl));
        views.setOnClickPendingIntent(R.id.widget_subtitle,
                createLaunchIntent(context, 4103, detailUrl));
        views.setOnClickPendingIntent(R.id.widget_btn_upload,
                createLaunchIntent(context, 4104, baseUrl.concat("/upload")));
        views.setOnClickPendingIntent(R.id.widget_btn_random,
                createLaunchIntent(context, 4105, baseUrl.concat("/random")));

        Intent refreshIntent = new Intent(context, SelteLioWidgetProvider.class);
        refreshIntent.setAction("cn.com.seltelio.app.WIDGET_REFRESH");
        PendingIntent refreshPending = PendingIntent.getBroadcast(
                context, 4106, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_refresh_btn, refreshPending);
        return views;
    }

    /** Center-crops the bitmap to a 720x380 banner. */
    public static Bitmap cropToBanner(Bitmap source) {
        // Keeps the full height or the full width, whichever fits the target ratio of about 1.895,
        // and centers the cut. A 1000x1000 source gives cropHeight round(1000/1.895)=528 and cropY
        // (1000-528)/2=236. A 2000x500 source gives cropWidth 947 and cropX 526.
        float targetRatio = (float) 720 / (float) 380;
        float sourceRatio = (float) source.getWidth() / (float) source.getHeight();
        int cropX = ZERO;
        int cropY = ZERO;
        int cropWidth = source.getWidth();
        int cropHeight = source.getHeight();
        if (sourceRatio > targetRatio) {
            cropWidth = Math.round(source.getHeight() * targetRatio);
            cropX = (source.getWidth() - cropWidth) / 2;
        } else {
            cropHeight = Math.round(source.getWidth() / targetRatio);
            cropY = (source.getHeight() - cropHeight) / 2;
        }
        // The clamps keep createBitmap from getting a negative offset or a zero size.
        Bitmap cropped = Bitmap.createBitmap(source, Math.max(ZERO, cropX), Math.max(ZERO, cropY),
                Math.max(ZERO + 1, cropWidth), Math.max(ZERO + 1, cropHeight));
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, 720, 380, true);
        // createScaledBitmap can return its input when the size already matches, so the
        // intermediate is recycled only when it is a distinct object.
        if (scaled != cropped) {
            cropped.recycle();
        }
        return scaled;
    }

    /**
     * Returns a 720x380 banner, or null on a non-200 status, on data BitmapFactory cannot decode,
     * or on any exception. It follows redirects and sends the decoded base string plus "/" as
     * Referer.
     */
    public static Bitmap downloadBitmap(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(true);
            String baseUrl = AppHelper.decodeXorBytes(AppHelper.encodedFirstPart);
            connection.setRequestProperty("Referer", baseUrl.concat("/"));
            connection.setRequestProperty("User-Agent", "SelteLioAndroid/1.7");
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream stream = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                if (bitmap == null) {
                    return null;
                }
                Bitmap result = cropToBanner(bitmap);
                // Frees the full-size download once a separate banner exists, so only the small
                // bitmap stays in memory.
                if (result != bitmap) {
                    bitmap.recycle();
                }
                return result;
            }
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns null on a non-200 status or on any exception. Unlike the review stats, the raw body
     * is cached whatever it contains, before any image work. The thumbnail URL is tried first, and
     * the full image only when the thumbnail yields no bitmap.
     */
    public static PhotoInfo fetchRandomFeatured(Context context) {
        HttpURLConnection connection = null;
        try {
            String endpoint = AppHelper.combineEncodedStrings() + "?mode=random";
            URL url = new URL(endpoint);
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
            PhotoInfo info = parseFeatured(json);
            // Stored under featured_json, the key loadCachedFeatured reads back when no fresh
            // fetch is available.
            context.getSharedPreferences("seltelio_widget_cache", Context.MODE_PRIVATE)
                    .edit()
                    .putString("featured_json", body)
                    .apply();
            // The cached banner belongs to the previous photo; a new one is written below only
            // when this photo's image downloads.
            new File(context.getFilesDir(), "widget_featured_thumb.png").delete();

            JSONObject photoJson = json.optJSONObject("photo");
            if (photoJson != null) {
                String thumbUrl = photoJson.optString("thumb_url", "");
                String imageUrl = photoJson.optString("image_url", "");
                Bitmap bitmap = null;
                if (!thumbUrl.isEmpty()) {
                    bitmap = downloadBitmap(thumbUrl);
                }
                if (bitmap == null && !imageUrl.isEmpty()) {
                    bitmap = downloadBitmap(imageUrl);
                }
                if (bitmap != null) {
                    info.thumbnail = bitmap;
                    // Written under the same file name loadCachedFeatured decodes. PNG is
                    // lossless, so the quality value 95 has no effect.
                    File cacheFile = new File(context.getFilesDir(), "widget_featured_thumb.png");
                    try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 95, fos);
                    } catch (Throwable ignored) {
                    }
                }
            }
            return info;
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns null when nothing is cached or the cached JSON fails to parse. If the PNG is missing
     * or undecodable, thumbnail stays null and buildRemoteViews shows the launcher icon.
     */
    public static PhotoInfo loadCachedFeatured(Context context) {
        try {
            String body = context.getSharedPreferences("seltelio_widget_cache", Context.MODE_PRIVATE)
                    .getString("featured_json", "");
            if (body == null || body.isEmpty()) {
                return null;
            }
            JSONObject json = new JSONObject(body);
            PhotoInfo info = parseFeatured(json);
            File cacheFile = new File(context.getFilesDir(), "widget_featured_thumb.png");
            if (cacheFile.exists()) {
                info.thumbnail = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            }
            return info;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * NEW_TASK is needed to start an activity from outside an activity. SINGLE_TOP with CLEAR_TOP
     * reuses a running MainActivity, which gets the URL in extra_target_url.
     */
    public static PendingIntent createLaunchIntent(Context context, int requestCode, String targetUrl) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_target_url", targetUrl);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    /**
     * Maps the response into display strings. For example, registration "B-001", aircraft_type
     * "A320", an empty airline and airport "XYZ" give registration "B-001 · A320" and subtitle
     * "XYZ". Without a photo object, fixed placeholder texts and an empty url are used.
     */
    public static PhotoInfo parseFeatured(JSONObject json) {
        PhotoInfo info = new PhotoInfo();
        info.approvedCount = json.optInt("approved_count", ZERO);
        JSONObject photo = json.optJSONObject("photo");
        if (photo != null) {
            String reg = photo.optString("registration", "");
            String title = photo.optString("title", "每日精选航空摄影");
            String aircraft = photo.optString("aircraft_type", "");
            String airline = photo.optString("airline", "");
            String airport = photo.optString("airport", "");
            // With no registration, the title (or its default text) becomes the first line; the
            // aircraft type is appended only after a registration.
            info.registration = reg.isEmpty() ? title : reg + (aircraft.isEmpty() ? "" : " · " + aircraft);
            StringBuilder sub = new StringBuilder();
            if (!airline.isEmpty()) {
                sub.append(airline);
            }
            if (!airport.isEmpty()) {
                if (sub.length() > ZERO) {
                    sub.append(" · ");
                }
                sub.append(airport);
            }
            // Falls back to the title when neither airline nor airport is present, so the subtitle
            // is never blank.
            if (sub.length() == ZERO) {
                sub.append(title);
            }
            info.subtitle = sub.toString();
            info.url = photo.optString("url", "");
        } else {
            info.registration = "每日精选航空摄影";
            info.subtitle = "点击查看最新过审作品";
            info.url = "";
        }
        // Parsing never sets a bitmap; fetchRandomFeatured and loadCachedFeatured attach one
        // afterward when they have it.
        info.thumbnail = null;
        return info;
    }

    /**
     * Sends an explicit broadcast to this provider and swallows any exception, so callers can
     * request a refresh without guarding the call.
     */
    public static void requestRefresh(Context context) {
        try {
            Intent intent = new Intent(context, SelteLioWidgetProvider.class);
            intent.setAction("cn.com.seltelio.app.WIDGET_REFRESH");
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
        // The superclass call keeps standard widget dispatch working; the custom refresh action
        // then updates every id this provider owns.
        super.onReceive(context, intent);
        if ("cn.com.seltelio.app.WIDGET_REFRESH".equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName component = new ComponentName(context, SelteLioWidgetProvider.class);
            int[] ids = manager.getAppWidgetIds(component);
            refreshWidgets(context, manager, ids);
        }
    }

    /**
     * Returns before goAsync when there are no ids, so no PendingResult is opened without a task
     * to carry it. The application context goes to the worker thread, and the trailing 2 is what
     * this provider passes where the review widget passes 1.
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
                2), "SelteLio-WidgetUpdate").start();
    }
}
