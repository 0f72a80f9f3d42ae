/*
 * Starts a blind-box draw: it shows a loading message and launches BlindBoxTask on a named
 * background thread, with a main-looper handler for posting results back. The views are passed
 * shifted by one slot. The loading view becomes the task's title view, and this object's title and
 * subtitle views become its subtitle and tag views, so the heading later replaces the loading
 * message.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.seltelio.seltelio_app.MainActivity;

public final class BlindBoxStarter implements Runnable {
    public final Activity activity;
    public final String[] candidateTags;
    public final Dialog dialog;
    public final TextView loadingView;
    public final ImageView photoView;
    public final String[] pageUrls;
    public final String[] imageUrls;
    public final TextView subtitleView;
    public final TextView titleView;

    public BlindBoxStarter(TextView loadingView, String[] candidateTags, MainActivity mainActivity, Dialog dialog, String[] pageUrls, String[] imageUrls, TextView titleView, TextView subtitleView, ImageView photoView) {
        this.loadingView = loadingView;
        this.candidateTags = candidateTags;
        this.activity = mainActivity;
        this.dialog = dialog;
        this.pageUrls = pageUrls;
        this.imageUrls = imageUrls;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.photoView = photoView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.loadingView.setText("正在抽取盲盒…");
        // The Handler is bound to the main looper explicitly, so results reach the UI thread no
        // matter which thread runs this starter.
        new Thread(new BlindBoxTask(this.candidateTags, new Handler(Looper.getMainLooper()), this.activity, this.dialog, this.pageUrls, this.imageUrls, this.loadingView, this.titleView, this.subtitleView, this.photoView), "SkyGallery-BlindBox").start();
    }
}
