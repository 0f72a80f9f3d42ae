/*
 * Applies one fetched photo to the blind-box dialog on the main thread. It stores the photo's page
 * and image URLs in slot 0 of arrays shared with the creator, sets the title, subtitle and tag
 * text, and fades in the bitmap if there is one. Nothing changes once the activity is finishing or
 * the dialog has been dismissed. This covers fetches that complete after the user closed the
 * dialog.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

public final class PhotoUpdateTask implements Runnable {
    public final Activity activity;
    public final Bitmap bitmap;
    public final Dialog dialog;
    public final ImageView photoView;
    public final String[] pageUrls;
    public final String pageUrl;
    public final String[] imageUrls;
    public final String imageUrl;
    public final TextView titleView;
    public final String title;
    public final TextView subtitleView;
    public final String subtitle;
    public final TextView tagView;
    public final String tag;

    public PhotoUpdateTask(Activity activity, Dialog dialog, String[] pageUrls, String pageUrl, String[] imageUrls, String imageUrl, TextView titleView, String title, TextView subtitleView, String subtitle, TextView tagView, String tag, Bitmap bitmap, ImageView photoView) {
        this.activity = activity;
        this.dialog = dialog;
        this.pageUrls = pageUrls;
        this.pageUrl = pageUrl;
        this.imageUrls = imageUrls;
        this.imageUrl = imageUrl;
        this.titleView = titleView;
        this.title = title;
        this.subtitleView = subtitleView;
        this.subtitle = subtitle;
        this.tagView = tagView;
        this.tag = tag;
        this.bitmap = bitmap;
        this.photoView = photoView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.activity.isFinishing() || !this.dialog.isShowing()) {
            return;
        }
        String[] pageUrls = this.pageUrls;
        String pageUrl = this.pageUrl;
        // Writing into the shared arrays rather than fields lets other code holding the same
        // arrays act on the photo now on display.
        pageUrls[0] = pageUrl;
        String[] imageUrls = this.imageUrls;
        String imageUrl = this.imageUrl;
        imageUrls[0] = imageUrl;
        this.titleView.setText(this.title);
        this.subtitleView.setText(this.subtitle);
        this.tagView.setText(this.tag);
        Bitmap bitmap = this.bitmap;
        // A null bitmap keeps the previous picture. Otherwise the view is made transparent first,
        // so the new image fades in over 240 ms instead of appearing at once.
        if (bitmap != null) {
            ImageView imageView = this.photoView;
            imageView.setAlpha(0.0f);
            imageView.setImageBitmap(bitmap);
            imageView.animate().alpha(1.0f).setDuration(240L).start();
        }
    }
}
