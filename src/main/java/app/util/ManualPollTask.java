/*
 * Runs one poll on a new background thread, passing the application context and false to
 * MainActionRunnable. It then reposts itself on the activity's main handler, so a poll starts
 * every 45 seconds until the callback is removed from that handler.
 */
package app.util;

import android.content.Context;

import cn.com.seltelio.seltelio_app.MainActivity;

public final class ManualPollTask implements Runnable {
    public final MainActivity activity;

    public ManualPollTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        Context applicationContext = mainActivity.getApplicationContext();
        new Thread(new MainActionRunnable(mainActivity, applicationContext, false), "SkyGallery-ManualPoll").start();
        // Rescheduling right after starting the thread measures the interval from start to start,
        // not from the end of the previous poll.
        mainActivity.mainHandler.postDelayed(this, 45000L);
    }
}
