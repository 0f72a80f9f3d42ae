/*
 * Click handler with two modes: one closes a dialog, the other hides the offline screen and
 * reloads the page.
 */
package app.util;

import android.app.Dialog;
import android.view.View;

import cn.com.seltelio.seltelio_app.MainActivity;

public final class DismissOrReloadListener implements View.OnClickListener {
    public final int mode;
    /**
     * Held as Object; mode 0 needs a Dialog and any other mode a MainActivity, or the cast in
     * onClick throws ClassCastException.
     */
    public final Object target;

    public DismissOrReloadListener(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View v) {
        int i = this.mode;
        Object obj = this.target;
        switch (i) {
            case 0:
                ((Dialog) obj).dismiss();
                break;
            default:
                // Hide the offline layout and retry loading the page
                MainActivity mainActivity = (MainActivity) obj;
                mainActivity.offlineLayout.setVisibility(View.GONE);
                mainActivity.webView.reload();
                break;
        }
    }
}
