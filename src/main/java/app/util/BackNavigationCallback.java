/*
 * Forwards each system back gesture, received as an OnBackInvokedCallback, to
 * MainActivity.handleBack.
 */
package app.util;

import android.window.OnBackInvokedCallback;

import cn.com.seltelio.seltelio_app.MainActivity;

public final class BackNavigationCallback implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackNavigationCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        activity.handleBack();
    }
}
