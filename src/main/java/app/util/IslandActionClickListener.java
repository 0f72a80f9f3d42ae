/*
 * Handles taps on dynamic-island views, with the behaviour fixed by the actionId given at
 * construction. 0 relaunches MainActivity with the island's notificationsPath as an extra. 1
 * collapses the island and loads that path in the current WebView. 2 collapses it, then either
 * prompts for overlay permission or toggles a stored preference. Any other id flips the expanded
 * state.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import cn.com.seltelio.seltelio_app.MainActivity;

public final class IslandActionClickListener implements View.OnClickListener {
    public final int actionId;
    public final DynamicIslandManager island;

    public IslandActionClickListener(DynamicIslandManager island, int actionId) {
        this.island = island;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View v) {
        switch (actionId) {
            case 0:
                Intent intent = new Intent(island.activity, MainActivity.class);
                // NEW_TASK is needed because the start goes through the application context, not
                // an activity. SINGLE_TOP reuses MainActivity if it is already on top instead of
                // stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // notificationsPath can still be null here, since it is only set by a non-empty
                // url.
                intent.putExtra("extra_target_url", island.notificationsPath);
                island.activity.getApplicationContext().startActivity(intent);
                break;
            case 1:
                island.setExpanded(false);
                // Skips the load when the WebView is gone or no path has been set yet.
                if (island.host.activity.webView != null && island.notificationsPath != null) {
                    island.host.activity.webView.loadUrl(island.notificationsPath);
                }
                break;
            case 2:
                island.setExpanded(false);
                Context ctx = island.activity;
                // The overlay permission decides the branch: without it a guide dialog appears,
                // with it the preference toggles.
                boolean hasOverlay = Settings.canDrawOverlays(ctx);
                if (!hasOverlay) {
                    // 没有权限时弹出引导框
                    new AlertDialog.Builder(island.host.activity)
                            .setTitle("开启桌面全局灵动岛")
                            .setMessage("开启「显示在其他应用上层」悬浮窗权限后，即使切出 App 到桌面或其它软件，顶部依然可以实时显示 Aerolume 灵动岛动态胶囊。")
                            .setPositiveButton("去开启悬浮窗权限", new ChoiceClickListener(island.host, 2))
                            .setNegativeButton("取消", null)
                            .show();
                } else {
                    // 已有权限时，切换偏好设置
                    boolean currentEnabled = ctx.getSharedPreferences("seltelio_native_prefs", Context.MODE_PRIVATE).getBoolean("global_dynamic_island_enabled", false);
                    // A missing key reads as false, so the first tap stores true.
                    boolean newState = !currentEnabled;
                    ctx.getSharedPreferences("seltelio_native_prefs", Context.MODE_PRIVATE).edit().putBoolean("global_dynamic_island_enabled", newState).apply();
                    // apply updates the in-memory preferences at once, so showIsland already sees
                    // newState.
                    island.showIsland();
                    Toast.makeText(ctx, newState ? "已开启桌面全局灵动岛" : "已关闭桌面全局灵动岛", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Any unrecognised id toggles between expanded and collapsed.
                island.setExpanded(!island.expanded);
                break;
        }
    }
}
