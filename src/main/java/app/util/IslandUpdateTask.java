/*
 * Applies a content update to a DynamicIslandManager's views. A non-empty title, subtitle or
 * detail replaces the current text, and a non-empty url replaces notificationsPath; null or empty
 * values keep the old ones. With showBanner, the root layout fades and slides in and the island is
 * set expanded. If the island was collapsed beforehand, compactRunnable is rescheduled to run
 * after 4500 ms.
 */
package app.util;

import android.view.View;
import android.widget.TextView;

public final class IslandUpdateTask implements Runnable {
    public final DynamicIslandManager island;
    public final String title;
    public final String subtitle;
    public final String detail;
    public final String url;
    public final boolean showBanner;

    public IslandUpdateTask(DynamicIslandManager island, String title, String subtitle, String detail, String url, boolean showBanner) {
        this.island = island;
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.url = url;
        this.showBanner = showBanner;
    }

    @Override
    public void run() {
        // Skips the update once the activity is finishing or before the island's content views
        // exist.
        if (island.activity.isFinishing() || island.contentLayout == null) return;
        if (title != null && !title.isEmpty()) island.titleText.setText(title);
        if (subtitle != null && !subtitle.isEmpty()) island.subtitleText.setText(subtitle);
        if (detail != null && !detail.isEmpty()) island.detailText.setText(detail);
        if (url != null && !url.isEmpty()) island.notificationsPath = url;

        if (showBanner) {
            if (island.rootLayout != null) {
                // Removing first leaves at most one pending compactRunnable, so repeated banners
                // restart the countdown.
                island.mainHandler.removeCallbacks(island.compactRunnable);
                island.rootLayout.setVisibility(View.VISIBLE);
                island.rootLayout.setAlpha(0f);
                island.rootLayout.setTranslationY(-island.dpToPx(24));
                island.rootLayout.animate().alpha(1f).translationY(0f).setDuration(240).start();
                // Read before setExpanded(true) below, so the timer is set only if the island was
                // collapsed when the banner arrived.
                if (!island.expanded) {
                    island.mainHandler.postDelayed(island.compactRunnable, 4500);
                }
            }
            island.setExpanded(true);
        }
        // An empty title is applied here too, unlike in the checks above.
        if (island.islandView != null && title != null) {
            TextView tv = (TextView) island.islandView.findViewWithTag("sys_island_tv");
            if (tv != null) tv.setText(title);
        }
    }
}
