/*
 * Handles clicks for two dialogs, chosen by kind. Kind 0 tries to pin a home-screen widget and
 * falls back to a dialog of manual instructions; every other kind opens this app's system details
 * settings page. The fallback dialog's positive button gets a new listener of kind 1, so the
 * branches chain: a failed pin leads to the instructions, and the button there leads to settings.
 * Errors in either branch are swallowed, which leaves the fallback dialog or no effect.
 */
package app.util;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import cn.com.seltelio.seltelio_app.MainActivity;
import cn.com.seltelio.seltelio_app.SelteLioReviewWidgetProvider;
import cn.com.seltelio.seltelio_app.SelteLioWidgetProvider;

public final class WidgetDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public WidgetDialogListener(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0: {
                // The clicked index picks the widget: index 1 selects the review-queue provider
                // and its refresh action, and any other index selects the main provider.
                boolean review = i == 1;
                Class providerClass = review ? SelteLioReviewWidgetProvider.class : SelteLioWidgetProvider.class;
                String refreshAction = review ? "cn.com.seltelio.app.REVIEW_WIDGET_REFRESH" : "cn.com.seltelio.app.WIDGET_REFRESH";
                boolean requested = false;
                try {
                    // Pin requests need API 26. An older system, a missing manager, an unsupported
                    // launcher or any thrown error leaves requested false, and the user gets the
                    // instructions dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AppWidgetManager appWidgetManager = mainActivity.getSystemService(AppWidgetManager.class);
                        if (appWidgetManager != null && appWidgetManager.isRequestPinAppWidgetSupported()) {
                            ComponentName componentName = new ComponentName(mainActivity, providerClass);
                            // The broadcast targets the chosen provider with its refresh action
                            // and the fixed request code 4200. The helper's boolean result decides
                            // which message the user sees.
                            Intent intent = new Intent(mainActivity, providerClass);
                            intent.setAction(refreshAction);
                            requested = NotificationHelper.requestPinWidget(appWidgetManager, componentName, PendingIntent.getBroadcast(mainActivity, 4200, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                        }
                    }
                } catch (Throwable ignored) {
                }
                // Success only means the launcher accepted the request, so the long toast tells
                // the user to check the shortcut permission if no prompt appears.
                if (requested) {
                    Toast.makeText(mainActivity, "已向系统桌面发起添加请求（若未弹出请检查桌面快捷方式权限）", Toast.LENGTH_LONG).show();
                    return;
                }
                // Pinning is unavailable or was refused: explain how to add the widget by hand
                new AlertDialog.Builder(mainActivity).setTitle("🧩 添加 SkyGallery 桌面小组件").setMessage("部分国产手机系统限制 App 内一键直插小组件，你可以通过以下任一方式添加：\n\n1️⃣ 在手机桌面空白处「双指捏合」或「长按」→ 点击「添加小组件 / 窗口小工具」→ 找到「SkyGallery 每日精选」或「SkyGallery 审图队列」拖到桌面。\n\n2️⃣ 如需允许一键添加，请在系统设置中开启 SkyGallery 的「桌面快捷方式」权限。").setPositiveButton("去开启快捷方式权限", new WidgetDialogListener(mainActivity, 1)).setNegativeButton("我知道了", null).show();
                return;
            }
            default: {
                try {
                    // Opens the per-app details screen for this package, where the shortcut
                    // permission can be granted. If no activity can handle the intent, the click
                    // does nothing.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                    mainActivity.startActivity(intent);
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            }
        }
    }
}
