/*
 * Carries out one of five actions for the main activity, chosen by an integer code fixed at
 * construction: queueing an image download into the public Pictures folder, opening the wallpaper
 * dialog, toasting the current version, sharing text, or opening the URL externally. The three
 * final fields are set once in the constructor and only read in run, so an instance can be built
 * in one place and run later. Whenever the download path cannot go ahead, control falls back to
 * the activity's external opener with the same URL.
 */
package app.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import cn.com.seltelio.seltelio_app.MainActivity;

import java.util.Locale;

/**
 * Runnable that performs one of several actions on a URL or text for {@link MainActivity}.
 */
public final class MainActivityRunnable implements Runnable {

    /**
     * The activity the action runs against.
     */
    public final MainActivity activity;

    /**
     * Selects which action this runnable performs.
     */
    public final int action;

    /**
     * The URL, version or text the action works on.
     */
    public final String url;

    /**
     * Constructs an instance of MainActivityRunnable.
     *
     * @param activity the activity the action runs against.
     * @param url the URL, version or text the action works on.
     * @param action selects which action to perform.
     */
    public MainActivityRunnable(MainActivity activity, String url, int action) {
        this.action = action;
        this.activity = activity;
        this.url = url;
    }

    /**
     * Runs the selected action: save an image, set a wallpaper, report the version, share text or open the URL.
     */
    @Override
    public final void run() {
        // Codes 0 to 3 pick a specific action; any other value, including a negative one, reaches
        // the default branch and opens the URL externally.
        switch (action) {
            case 0:
                try {
                    DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                    // Without the download service the request cannot be queued, so the URL goes
                    // to the external opener; the break leaves the switch and skips the toast.
                    if (dm == null) {
                        activity.openExternal(Uri.parse(url));
                        break;
                    }

                    // Fall back to a generated name when the guessed one is not an image file.
                    String fileName = URLUtil.guessFileName(url, null, "image/jpeg");
                    // The extension check is case-insensitive through Locale.ROOT, so PHOTO.JPG
                    // passes, while a guess such as download.bin is replaced by a name built from
                    // the current millisecond count and ending in .jpg.
                    if (!fileName.toLowerCase(Locale.ROOT).endsWith(".jpg")
                            && !fileName.toLowerCase(Locale.ROOT).endsWith(".jpeg")
                            && !fileName.toLowerCase(Locale.ROOT).endsWith(".png")
                            && !fileName.toLowerCase(Locale.ROOT).endsWith(".webp")) {
                        fileName = "SkyLens_" + System.currentTimeMillis() + ".jpg";
                    }

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    // Copies the WebView's cookies for this URL onto the request, so a download
                    // that needs the in-app session gets it; a null or empty cookie string adds no
                    // header.
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (cookie != null && !cookie.isEmpty()) {
                        request.addRequestHeader("Cookie", cookie);
                    }
                    // The Referer is always the site root with a trailing slash, whatever host the
                    // image itself is on.
                    request.addRequestHeader("Referer", MainActivity.BASE_URL + "/");
                    request.setTitle(fileName);
                    request.setDescription("正在保存 SkyLens 航空摄影图片");
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The file lands in a subfolder of the public Pictures directory, and media
                    // scanning lets it appear in the gallery once the download completes.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "SkyLens/" + fileName);
                    request.allowScanningByMediaScanner();
                    // enqueue only queues the request, so the toast reports a save that has
                    // started, not one that has finished.
                    dm.enqueue(request);
                    Toast.makeText(activity, "已开始保存至相册 Pictures/SkyLens", Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {
                    // Any failure while building or queuing the request, such as a URL the
                    // download service rejects, falls back to opening the URL externally instead
                    // of crashing.
                    activity.openExternal(Uri.parse(url));
                }
                break;

            case 1:
                // For this code the url field is the image to use; it goes to the wallpaper dialog
                // without the empty check that ViewClickHandler kind 1 makes.
                AppHelper.showWallpaperDialog(activity, url);
                break;

            case 2:
                // Here url holds a version string shown after a v prefix, and no toast is shown
                // once the activity is finishing.
                if (!activity.isFinishing()) {
                    Toast.makeText(activity, "当前已是最新版本 v" + url, Toast.LENGTH_SHORT).show();
                }
                break;

            case 3:
                // Here url holds the text to share, sent under a fixed title.
                activity.shareText("SkyLens 航空摄影", url);
                break;

            default:
                activity.openExternal(Uri.parse(url));
                break;
        }
    }
}
