/*
 * Exposes openToolbox to page JavaScript; bridge calls arrive on a WebView background thread, so
 * the method only posts a task to the activity's mainHandler.
 */
package app.util;

import android.webkit.JavascriptInterface;

import cn.com.seltelio.seltelio_app.MainActivity;

public final class JsToolboxBridge {
    public final MainActivity activity;

    public JsToolboxBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void openToolbox() {
        this.activity.mainHandler.post(new DispatchRunnable(this, 2));
    }
}
