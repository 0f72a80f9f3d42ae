/*
 * Fetches one random photo record on a background thread, optionally downloads its thumbnail,
 * builds the display text, and posts a PhotoUpdateTask to the main handler to show it. The
 * endpoint and the fallback page address come from AppHelper. Any thrown error posts a UiTask
 * instead. The views and the one-element URL arrays are only handed on here, and only the posted
 * tasks touch them, on the main thread. Once opened, the main connection is disconnected on both
 * the normal and the error path.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.json.JSONObject;

public final class BlindBoxTask implements Runnable {
    public final Activity activity;
    public final String[] candidateTags;
    public final Dialog dialog;
    public final String[] imageUrls;
    public final Handler mainHandler;
    public final String[] pageUrls;
    public final ImageView photoView;
    public final TextView subtitleView;
    public final TextView tagView;
    public final TextView titleView;

    public BlindBoxTask(String[] candidateTags, Handler handler, Activity activity, Dialog dialog, String[] pageUrls, String[] imageUrls, TextView titleView, TextView subtitleView, TextView tagView, ImageView photoView) {
        this.candidateTags = candidateTags;
        this.mainHandler = handler;
        this.activity = activity;
        this.dialog = dialog;
        this.pageUrls = pageUrls;
        this.imageUrls = imageUrls;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.tagView = tagView;
        this.photoView = photoView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String[] candidateTags = this.candidateTags;
        Handler handler = this.mainHandler;
        Activity activity = this.activity;
        Dialog dialog = this.dialog;
        String[] pageUrls = this.pageUrls;
        String[] imageUrls = this.imageUrls;
        TextView titleView = this.titleView;
        TextView subtitleView = this.subtitleView;
        TextView tagView = this.tagView;
        ImageView photoView = this.photoView;
        HttpURLConnection httpURLConnection = null;
        // Any error shows the failure state; a non-200 reply or a missing photo just ends quietly
        try {
            // Connect and read timeouts are 8 s each. Caches are off so each draw is a fresh
            // request rather than a cached reply.
            httpURLConnection = (HttpURLConnection) new URL(AppHelper.combineEncodedStrings() + "?mode=random").openConnection();
            httpURLConnection.setConnectTimeout(8000);
            httpURLConnection.setReadTimeout(8000);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestProperty("Accept", "application/json");
            if (httpURLConnection.getResponseCode() == 200) {
                // Lines are joined without separators, which still parses as a JSON object.
                StringBuilder sb = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), StandardCharsets.UTF_8));
                try {
                    while (true) {
                        String readLine = bufferedReader.readLine();
                        if (readLine == null) {
                            break;
                        }
                        sb.append(readLine);
                    }
                } catch (Throwable error) {
                    try {
                        bufferedReader.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
                bufferedReader.close();
                JSONObject photo = new JSONObject(sb.toString()).optJSONObject("photo");
                if (photo != null) {
                    // Missing fields become empty strings or fixed defaults. image_url falls back
                    // to thumb_url, and the page URL falls back to a value from
                    // AppHelper.decodeXorBytes.
                    String registration = photo.optString("registration", "");
                    String aircraftType = photo.optString("aircraft_type", "");
                    String title = photo.optString("title", "精选航空摄影");
                    String airline = photo.optString("airline", "");
                    String airport = photo.optString("airport", "");
                    String thumbUrl = photo.optString("thumb_url", "");
                    String imageUrl = photo.optString("image_url", thumbUrl);
                    String pageUrl = photo.optString("url", AppHelper.decodeXorBytes(AppHelper.encodedFirstPart));
                    Bitmap bitmap = null;
                    // With no thumbnail URL or a non-200 thumbnail reply, bitmap stays null and
                    // the update keeps the image already shown.
                    if (!thumbUrl.isEmpty()) {
                        HttpURLConnection thumbConnection = null;
                        try {
                            thumbConnection = (HttpURLConnection) new URL(thumbUrl).openConnection();
                            thumbConnection.setConnectTimeout(8000);
                            thumbConnection.setReadTimeout(8000);
                            // The Referer header is that same AppHelper value with a trailing
                            // slash.
                            thumbConnection.setRequestProperty("Referer", AppHelper.decodeXorBytes(AppHelper.encodedFirstPart) + "/");
                            if (thumbConnection.getResponseCode() == 200) {
                                InputStream inputStream = thumbConnection.getInputStream();
                                try {
                                    bitmap = BitmapFactory.decodeStream(inputStream);
                                } catch (Throwable error) {
                                    if (inputStream != null) {
                                        try {
                                            inputStream.close();
                                        } catch (Throwable closeError) {
                                            error.addSuppressed(closeError);
                                        }
                                    }
                                    throw error;
                                }
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                            }
                        } catch (Throwable error) {
                            if (thumbConnection != null) {
                                try {
                                    thumbConnection.disconnect();
                                } catch (Throwable ignored) {
                                }
                            }
                            throw error;
                        }
                        thumbConnection.disconnect();
                    }
                    // Registration "B-1234" with type "A320" gives "B-1234 · A320", and
                    // registration alone gives "B-1234". An empty registration falls back to the
                    // title.
                    String heading = !registration.isEmpty() ? registration + (aircraftType.isEmpty() ? "" : " · " + aircraftType) : title;
                    StringBuilder subtitleBuilder = new StringBuilder();
                    // Airline and airport are joined with " · ". An empty airline is replaced by a
                    // default label, while an empty airport adds nothing.
                    subtitleBuilder.append(airline.isEmpty() ? "SkyGallery 精选" : airline);
                    subtitleBuilder.append(airport.isEmpty() ? "" : " · " + airport);
                    String subtitle = subtitleBuilder.toString();
                    // An empty candidateTags array makes nextInt(0) throw. That lands in the outer
                    // catch, which posts the failure task.
                    String tag = candidateTags[new Random().nextInt(candidateTags.length)];
                    // The UI work goes to the main thread, and PhotoUpdateTask itself checks there
                    // whether the dialog is still showing.
                    handler.post(new PhotoUpdateTask(activity, dialog, pageUrls, pageUrl, imageUrls, imageUrl, titleView, heading, subtitleView, subtitle, tagView, tag, bitmap, photoView));
                }
            }
        } catch (Throwable ignored) {
            // The failure task is posted first, and the finally block then disconnects whatever
            // connection was opened.
            try {
                handler.post(new UiTask(activity, dialog, titleView));
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            return;
        }
        httpURLConnection.disconnect();
    }
}
