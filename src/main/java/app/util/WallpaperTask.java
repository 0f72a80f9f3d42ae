/*
 * Downloads an image and sets it as the wallpaper, then posts the outcome to the given handler.
 * DialogClickHandler supplies the fields: target holds the WallpaperManager flag for home, lock or
 * both, and cookie may be null.
 */
package app.util;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class WallpaperTask implements Runnable {
        public final String url;
        public final String cookie;
        public final Activity activity;
        public final int target;
        public final Handler handler;

        public WallpaperTask(String url, String cookie, Activity activity, int target, Handler handler) {
            this.url = url;
            this.cookie = cookie;
            this.activity = activity;
            this.target = target;
            this.handler = handler;
        }

        @Override
        public void run() {
            boolean success = false;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(12000);
                // The Referer is the decoded base address plus a trailing slash; the Cookie header
                // is sent only when the cookie is non-empty.
                conn.setRequestProperty("Referer", AppHelper.decodeXorBytes(AppHelper.encodedFirstPart) + "/");
                if (cookie != null && !cookie.isEmpty()) {
                    conn.setRequestProperty("Cookie", cookie);
                }
                try (InputStream in = conn.getInputStream()) {
                    // decodeStream returns null for data it cannot decode, which leaves success
                    // false; an HTTP error makes getInputStream throw, which also ends as false.
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    if (bmp != null) {
                        WallpaperManager wm = WallpaperManager.getInstance(activity.getApplicationContext());
                        // A null crop rectangle uses the whole bitmap, and true lets the system
                        // back up the wallpaper.
                        wm.setBitmap(bmp, null, true, target);
                        success = true;
                    }
                }
            } catch (Throwable ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
            final boolean result = success;
            // The outcome is posted whether or not the download worked, so the caller always gets
            // a result.
            handler.post(new BackgroundTask2(activity, result, 3));
        }
   }
