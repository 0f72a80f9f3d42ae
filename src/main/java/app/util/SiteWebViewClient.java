/*
 * Routes WebView navigation for MainActivity. http and https links whose host is on
 * MainActivity.ALLOWED_HOSTS load in place; any other scheme or host goes to
 * activity.openExternal, and the WebView's own load is cancelled. Four hooks write each non-null
 * URL into activity.currentUrl and then pass it to MainActivity.updateAdminMode, so that field
 * holds the latest URL any of them reported. Page start hides the offline layout, a main-frame
 * error shows it, and page finish flushes cookies before NotificationHelper.saveSessionCookie
 * runs.
 */
package app.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.seltelio.seltelio_app.MainActivity;

import java.util.Locale;

public final class SiteWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public SiteWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning false with no URL lets the WebView handle the request by default.
        if (request == null || request.getUrl() == null) return false;
        Uri uri = request.getUrl();
        // A missing scheme cannot equal http or https, so such links go to openExternal.
        // Lower-casing with Locale.ROOT lets "HTTPS" match on any device locale.
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            activity.openExternal(uri);
            // Returning true tells the WebView the app handled the URL, so nothing loads in place.
            return true;
        }

        // Only allowed hosts and their subdomains stay inside the WebView
        String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "";
        boolean allowed = false;
        for (String allowedHost : MainActivity.ALLOWED_HOSTS) {
            // The host must match exactly or end in a dot plus the entry. For the entry
            // "site.test", "m.site.test" passes but "badsite.test" does not.
            if (host.equals(allowedHost) || host.endsWith("." + allowedHost)) {
                allowed = true;
                break;
            }
        }

        if (!allowed) {
            activity.openExternal(uri);
            return true;
        }
        
        // Recorded before returning false, so currentUrl is already the target before
        // onPageStarted fires.
        activity.currentUrl = uri.toString();
        MainActivity.updateAdminMode(activity, activity.currentUrl);
        
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Any new page load hides the offline screen, so a retry after an error clears it.
        activity.offlineLayout.setVisibility(View.GONE);
        
        if (url != null) {
            activity.currentUrl = url;
            MainActivity.updateAdminMode(activity, url);
        }
    }
    
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        // This hook also fires for in-page history changes such as pushState, which start no page
        // load.
        if (url != null) {
            activity.currentUrl = url;
            MainActivity.updateAdminMode(activity, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // flush writes pending cookies to persistent storage before saveSessionCookie is called.
        CookieManager.getInstance().flush();
        NotificationHelper.saveSessionCookie(activity);
        
        if (url != null) {
            activity.currentUrl = url;
            MainActivity.updateAdminMode(activity, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only a main-frame failure shows the offline layout; a failed subresource leaves the page
        // visible.
        if (request != null && request.isForMainFrame()) activity.offlineLayout.setVisibility(View.VISIBLE);
    }
}
