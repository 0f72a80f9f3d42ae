/*
 * Click listener that runs its wrapped Runnable directly on the thread delivering the click.
 */
package app.util;

import android.view.View;

import cn.com.seltelio.seltelio_app.MainActivity;

public final class RunnableClickListener implements android.view.View.OnClickListener {
    public final int mode;
    public final Runnable action;

    public RunnableClickListener(Runnable runnable, int i) {
        this.mode = i;
        this.action = runnable;
    }

    @Override
    public final void onClick(View v) {
        int i = this.mode;
        Runnable runnable = this.action;
        // All three branches call run() exactly once, so the mode value does not change what a
        // click does.
        switch (i) {
            case 0:
                runnable.run();
                return;
            case 1:
                String str = MainActivity.BASE_URL;
                runnable.run();
                return;
            default:
                String str2 = MainActivity.BASE_URL;
                runnable.run();
                return;
        }
    }
}
