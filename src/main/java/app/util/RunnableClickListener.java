/*
 * Click listener that runs its wrapped Runnable directly on the thread delivering the click.
 */
package app.util;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable action;

    public RunnableClickListener(Runnable action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        // All three branches call run() exactly once, so the mode value does not change what a
        // click does.
        switch (mode) {
            case 0:
                action.run();
                return;
            case 1:
                action.run();
                return;
            default:
                action.run();
                return;
        }
    }
}
