/*
 * Delayed island actions chosen by action: 0 hides the island, 1 collapses then hides it, and any
 * other value hides rootLayout only if the island is not expanded.
 */
package app.util;

import android.view.View;

public final class IslandTimerTask implements Runnable {
    public final int action;
    public final DynamicIslandManager island;

    public IslandTimerTask(DynamicIslandManager island, int action) {
        this.action = action;
        this.island = island;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                island.hide();
                break;
            case 1:
                island.setExpanded(false);
                island.hide();
                break;
            default:
                // If the island was expanded during the delay, the hide is skipped.
                if (island.rootLayout != null && !island.expanded) {
                    island.rootLayout.setVisibility(View.GONE);
                }
                break;
        }
    }
}
