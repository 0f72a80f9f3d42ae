/*
 * Network callback that, each time a network becomes available, posts the work to the activity's
 * mainHandler, because onAvailable is invoked on a connectivity thread, not the UI thread.
 */
package app.util;

import android.net.ConnectivityManager;
import android.net.Network;

import cn.com.seltelio.seltelio_app.MainActivity;

public final class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public ConnectivityCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        this.activity.mainHandler.post(new DispatchRunnable(this, 1));
    }
}
