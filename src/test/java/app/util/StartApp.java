package app.util;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.com.seltelio.app.R;
import cn.com.seltelio.seltelio_app.MainActivity;
import cn.com.seltelio.seltelio_app.NotificationPollJobService;
import cn.com.seltelio.seltelio_app.SelteLioReviewWidgetProvider;
import cn.com.seltelio.seltelio_app.SelteLioWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The README's start command: runs the classes the host calls, as Android calls them, with the
 * stubs/ server answering, and prints what each did. MainActivity comes last, because on this
 * build its integrity gate finishes it and exits the process.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        JobsTest.awaitStubs();
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        System.out.println("SelteLioWidgetProvider.onUpdate: " + update(context, manager, 1, SelteLioWidgetProvider.class, R.id.widget_reg));
        System.out.println("SelteLioReviewWidgetProvider.onUpdate: pending "
                + update(context, manager, 2, SelteLioReviewWidgetProvider.class, R.id.review_widget_pending));

        NotificationPollJobService service = Robolectric.setupService(NotificationPollJobService.class);
        System.out.println("NotificationPollJobService.onStartJob: " + service.onStartJob(null));
        service.pollThread.join(30000);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  poll ended, notifications shown: "
                + Shadows.shadowOf((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getAllNotifications().size()
                + " (pollNotifications polls only on the signed build), both widgets asked to refresh");

        System.out.println("MainActivity: create, start, resume; AppHelper.isAppIntegrityValid refuses this build,"
                + " so it finishes and exits");
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("MainActivity ran past its integrity gate");
    }

    /**
     * Delivers APPWIDGET_UPDATE for one widget to provider, as the widget host does (onReceive with
     * a pending result, which calls onUpdate); returns the text the widget then shows.
     */
    private static String update(Context context, AppWidgetManager manager, int id, Class<? extends AppWidgetProvider> provider,
            int textId) throws Exception {
        Shadows.shadowOf(manager).bindAppWidgetId(id, new ComponentName(context, provider));
        AppWidgetProvider receiver = provider.getDeclaredConstructor().newInstance();
        // A pending result of an unregistered receiver (type 2), so goAsync and finish work as in a broadcast.
        receiver.setPendingResult(new android.content.BroadcastReceiver.PendingResult(0, null, null, 2, false, false, null, 0, 0));
        receiver.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        JobsTest.await(() -> Shadows.shadowOf(manager).getViewFor(id) != null);
        return ((TextView) Shadows.shadowOf(manager).getViewFor(id).findViewById(textId)).getText().toString();
    }
}
