/*
 * Reports the outcome of a notification sync as a short toast on the given activity, picking the
 * message from count.
 */
package app.util;

import android.app.Activity;
import android.widget.Toast;

import cn.com.seltelio.seltelio_app.MainActivity;

/**
 * Runnable that reports the result of a notification sync in a toast.
 */
public final class UnreadToastTask implements Runnable {

    /**
     * The activity showing the toast.
     */
    public final MainActivity host;

    /**
     * The number of new notifications, or a negative value when not logged in.
     */
    public final int count;

    /**
     * Constructs an instance of UnreadToastTask.
     *
     * @param host the activity showing the toast.
     * @param count the number of new notifications, or a negative value when not logged in.
     */
    public UnreadToastTask(MainActivity host, int count) {
        this.host = host;
        this.count = count;
    }

    /**
     * Shows the toast unless the activity is finishing.
     */
    @Override
    public final void run() {
        Activity activity = host;
        // No toast is shown once the activity is finishing.
        if (!activity.isFinishing()) {
            // A negative count means not logged in, zero means nothing new, and a positive count
            // such as 3 appears in the message as the number of notifications pushed to the status
            // bar.
            Toast.makeText(activity, count < 0 ? "请先登录账号后再同步站内消息通知"
                    : count == 0 ? "当前没有新的未读通知" : "已推送 " + count + " 条新通知到系统状态栏", Toast.LENGTH_SHORT).show();
        }
    }
}
