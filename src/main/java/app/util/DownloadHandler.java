/*
 * Passes every WebView download request to MainActivity.openExternal as a parsed Uri instead of
 * downloading in the app; a null URL is ignored, and the other parameters are unused.
 */
package app.util;

import android.net.Uri;
import android.webkit.DownloadListener;

import cn.com.seltelio.seltelio_app.MainActivity;

public final class DownloadHandler implements DownloadListener {
        public final MainActivity activity;

        public DownloadHandler(MainActivity activity) {
            this.activity = activity;
        }

        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            if (url != null) {
                activity.openExternal(Uri.parse(url));
            }
        }
   }
