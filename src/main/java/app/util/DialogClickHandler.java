/*
 * Handles dialog clicks and reads payload and text differently for each kind. Kind 0 loads a site
 * search for a registration, and kind 1 starts a wallpaper download. Kind 2 requests missing
 * permissions, and any other kind opens a URL externally. Only kind 1 uses which, the index of the
 * tapped item.
 */
package app.util;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.Toast;

import cn.com.seltelio.seltelio_app.MainActivity;

import java.net.URLEncoder;
import java.util.List;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final Object payload;

    public final Object text;

    public final int kind;

    public DialogClickHandler(Object payload, Object text, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.text = text;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0: {
                RegistrationQueryHandler ctx = (RegistrationQueryHandler) this.payload;
                String query = (String) this.text;
                try {
                    // The search URL is the decoded base address plus "/search?q=" and the
                    // UTF-8-encoded query. payload must be a RegistrationQueryHandler, or the cast
                    // fails and the error is swallowed like any other, leaving the page unchanged.
                    String baseUrl = AppHelper.decodeXorBytes(AppHelper.encodedFirstPart);
                    String searchUrl = baseUrl + "/search?q=" + URLEncoder.encode(query, "UTF-8");
                    int m = ctx.mode;
                    MainActivity main = ctx.activity;
                    // Both branches load the same URL, so mode does not change the result.
                    switch (m) {
                        case 0: {
                            main.webView.loadUrl(searchUrl);
                            break;
                        }
                        default: {
                            main.webView.loadUrl(searchUrl);
                        }
                    }
                } catch (Throwable t) {
                    
                }
                break;
            }
            case 1: {
                Activity activity = (Activity) this.payload;
                String urlStr = (String) this.text;
                // Item 1 sets the lock screen and item 2 sets both screens; item 0, or any other
                // index, sets the home screen.
                int target = (which == 1) ? WallpaperManager.FLAG_LOCK :
                    ((which == 2) ? WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK :
                    WallpaperManager.FLAG_SYSTEM);
                Toast.makeText(activity, "正在下载高清图片并设置壁纸…", Toast.LENGTH_SHORT).show();
                Handler wallHandler = new Handler(Looper.getMainLooper());
                String cookie = null;
                // The cookie for the image URL is read here so the background download can send
                // it; a CookieManager failure just leaves it null.
                try {
                    CookieManager cm = CookieManager.getInstance();
                    cookie = cm.getCookie(urlStr);
                } catch (Throwable ignored) {}
                // The download and setBitmap run on a new named thread; WallpaperTask posts the
                // outcome back through wallHandler on the main looper.
                new Thread(new WallpaperTask(urlStr, cookie, activity, target, wallHandler), "SelteLio-Wallpaper").start();
                break;
            }
            case 2:
                Activity activity = (Activity) this.payload;
                // text is a List of permission names copied into an array; 2001 is the request
                // code the activity's permission result callback receives.
                String[] missingPermissionNames = (String[]) ((List) this.text).toArray(new String[0]);
                activity.requestPermissions(missingPermissionNames, 2001);
                break;

            default:
                MainActivity main = (MainActivity) this.payload;
                String url = (String) this.text;
                main.openExternal(Uri.parse(url));
                break;
        }
    }
}
