/*
 * Groups several deferred tasks into one Runnable class. kind picks the job, and payload carries
 * the object that job casts and works on. Kind 0 grants a WebView PermissionRequest every resource
 * it asked for. Kind 1 hides the offline layout and reloads, but only while that layout is
 * showing. Kind 2 builds and animates a bottom-sheet toolbox dialog, and only over an https page
 * on an allowed host. Every other kind asks for location permission or, if either location
 * permission is already held, calls requestLocation. Callers must pair kind and payload as the
 * switch expects, or run throws ClassCastException.
 */
package app.util;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.seltelio.app.R;
import cn.com.seltelio.seltelio_app.MainActivity;

import java.util.Locale;

public final class DispatchRunnable implements Runnable {
    /**
     * Expected payload types: 0 is PermissionRequest, 1 is ConnectivityCallback, 2 is
     * JsToolboxBridge, and anything else is SecurityProfileBridge.
     */
    public final int kind;
    public final Object payload;

    public DispatchRunnable(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                PermissionRequest request = (PermissionRequest) payload;
                try {
                    // Grants exactly the requested resources. Any throwable from grant is
                    // swallowed so the posted task cannot crash the thread running it.
                    request.grant(request.getResources());
                } catch (Throwable ignored) {
                }
                break;
            }
            case 1: {
                // Only the activity field of the callback is used.
                MainActivity activity = ((ConnectivityCallback) payload).activity;
                // Acts only while the activity is alive and the offline screen is visible, so a
                // callback during normal browsing triggers no needless reload.
                if (!activity.isFinishing() && activity.offlineLayout != null && activity.offlineLayout.getVisibility() == View.VISIBLE) {
                    activity.offlineLayout.setVisibility(View.GONE);
                    activity.webView.reload();
                }
                break;
            }
            case 2: {
                final MainActivity activity = ((JsToolboxBridge) payload).activity;
                // Bails out while finishing or before any page URL exists, since the host check
                // below needs one.
                if (activity.isFinishing() || activity.webView == null || activity.webView.getUrl() == null || activity.webView.getUrl().isEmpty()) {
                    break;
                }
                // The toolbox is only shown on https pages of allowed hosts
                boolean trusted = false;
                // Parsing and matching sit inside try, so any failure leaves the sheet unshown
                // instead of throwing out of run.
                try {
                    Uri uri = Uri.parse(activity.webView.getUrl());
                    String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
                    String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "";
                    // Plain http is rejected here, unlike in SiteWebViewClient. The return leaves
                    // run directly, skipping the dialog.
                    if (!"https".equals(scheme)) {
                        return;
                    }
                    for (String allowedHost : MainActivity.ALLOWED_HOSTS) {
                        // Same exact-or-dot-suffix rule as the navigation check, so "m.site.test"
                        // matches the entry "site.test".
                        if (host.equals(allowedHost) || host.endsWith("." + allowedHost)) {
                            trusted = true;
                            break;
                        }
                    }
                } catch (Throwable ignored) {
                    return;
                }
                if (!trusted) {
                    return;
                }

                // The dialog is created before its content because every click handler below is
                // given this instance.
                final Dialog dialog = new Dialog(activity);
                // With no title bar, the sheet is the whole dialog content.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                final LinearLayout sheet = new LinearLayout(activity);
                sheet.setOrientation(LinearLayout.VERTICAL);
                sheet.setPadding(activity.dp(18), activity.dp(10), activity.dp(18), activity.dp(22));
                // parseColor reads eight-digit strings as #AARRGGBB, so this gradient is slightly
                // translucent.
                GradientDrawable sheetBg = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{Color.parseColor("#F5F8FCFF"), Color.parseColor("#F5EAF3FC")}
                );
                // The radii are four x/y pairs clockwise from top-left, so only the two top
                // corners are rounded and the sheet sits flush with the screen bottom.
                sheetBg.setCornerRadii(new float[]{
                        activity.dp(30), activity.dp(30), activity.dp(30), activity.dp(30),
                        0, 0, 0, 0
                });
                sheetBg.setStroke(activity.dp(1), Color.parseColor("#CCFFFFFF"));
                sheet.setBackground(sheetBg);

                // A small centred bar above the content; it is purely visual, with no listener
                // attached.
                View handle = new View(activity);
                GradientDrawable handleBg = new GradientDrawable();
                handleBg.setCornerRadius(activity.dp(3));
                handleBg.setColor(Color.parseColor("#9994A3B8"));
                handle.setBackground(handleBg);
                LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(activity.dp(38), activity.dp(4));
                handleLp.gravity = Gravity.CENTER_HORIZONTAL;
                handleLp.bottomMargin = activity.dp(12);
                handle.setLayoutParams(handleLp);
                sheet.addView(handle);

                LinearLayout lotteryCard = new LinearLayout(activity);
                lotteryCard.setOrientation(LinearLayout.HORIZONTAL);
                lotteryCard.setGravity(Gravity.CENTER_VERTICAL);
                lotteryCard.setPadding(activity.dp(16), activity.dp(13), activity.dp(14), activity.dp(13));
                GradientDrawable cardBg = new GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{Color.parseColor("#FF0EA5E9"), Color.parseColor("#FF38BDF8")}
                );
                cardBg.setCornerRadius(activity.dp(20));
                lotteryCard.setBackground(cardBg);
                // The card spans the full sheet width.
                LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cardLp.bottomMargin = activity.dp(14);
                lotteryCard.setLayoutParams(cardLp);

                LinearLayout cardDesc = new LinearLayout(activity);
                cardDesc.setOrientation(LinearLayout.VERTICAL);
                // Width 0 with weight 1 gives the text column all the space left after the button.
                cardDesc.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                TextView cardTitle = new TextView(activity);
                cardTitle.setText("🎲 每日航空签 · 拍机盲盒");
                cardTitle.setTextColor(Color.WHITE);
                cardTitle.setTextSize(15);
                cardTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                TextView cardSub = new TextView(activity);
                cardSub.setText("抽一架今日专属航空佳作，查看拍机运势签");
                cardSub.setTextColor(Color.parseColor("#E0F2FE"));
                cardSub.setTextSize(11.5f);
                cardDesc.addView(cardTitle);
                cardDesc.addView(cardSub);
                TextView cardBtn = new TextView(activity);
                cardBtn.setText("抽一发 ›");
                cardBtn.setTextColor(Color.parseColor("#0284C7"));
                cardBtn.setTextSize(12);
                cardBtn.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                cardBtn.setPadding(activity.dp(12), activity.dp(6), activity.dp(12), activity.dp(6));
                GradientDrawable cardBtnBg = new GradientDrawable();
                // A radius far beyond the view height gives fully rounded pill ends.
                cardBtnBg.setCornerRadius(activity.dp(999));
                cardBtnBg.setColor(Color.WHITE);
                cardBtn.setBackground(cardBtnBg);
                lotteryCard.addView(cardDesc);
                lotteryCard.addView(cardBtn);
                // The listener sits on the whole card, so tapping anywhere on it, not only the
                // button text, reaches ViewClickHandler with id 2.
                lotteryCard.setOnClickListener(new ViewClickHandler(activity, dialog, 2));
                sheet.addView(lotteryCard);

                LinearLayout row1 = new LinearLayout(activity);
                row1.setOrientation(LinearLayout.HORIZONTAL);
                // Grid items use DialogActionRunnable ids 2 to 9 across the two rows; ids 0 and 1
                // belong to the chips in row3.
                row1.addView(activity.createActionItem(R.drawable.ic_tb_qr, "扫码登录", "#E0F2FE", new DialogActionRunnable(activity, dialog, 2)));
                row1.addView(activity.createActionItem(R.drawable.ic_tb_search, "机号速查", "#E0E7FF", new DialogActionRunnable(activity, dialog, 3)));
                row1.addView(activity.createActionItem(R.drawable.ic_tb_compass, "机场天气", "#DCFCE7", new DialogActionRunnable(activity, dialog, 4)));
                row1.addView(activity.createActionItem(R.drawable.ic_tb_dice, "黄金光线", "#FEF3C7", new DialogActionRunnable(activity, dialog, 5)));
                sheet.addView(row1);

                LinearLayout row2 = new LinearLayout(activity);
                row2.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams row2Lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                row2Lp.topMargin = activity.dp(10);
                row2.setLayoutParams(row2Lp);
                row2.addView(activity.createActionItem(R.drawable.ic_tb_compass, "拍机罗盘", "#F1F5F9", new DialogActionRunnable(activity, dialog, 6)));
                row2.addView(activity.createActionItem(R.drawable.ic_tb_widget, "桌面组件", "#FCE7F3", new DialogActionRunnable(activity, dialog, 7)));
                row2.addView(activity.createActionItem(R.drawable.ic_tb_bell, "消息同步", "#E0F2FE", new DialogActionRunnable(activity, dialog, 8)));
                row2.addView(activity.createActionItem(R.drawable.ic_tb_shield, "权限诊断", "#ECFDF5", new DialogActionRunnable(activity, dialog, 9)));
                sheet.addView(row2);

                LinearLayout row3 = new LinearLayout(activity);
                row3.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams row3Lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                row3Lp.topMargin = activity.dp(14);
                row3.setLayoutParams(row3Lp);
                
                // Same preference file IslandActionClickListener uses. A missing
                // night_cockpit_filter reads as off, while a missing shake_random_enabled reads as
                // on.
                boolean nightOn = activity.getSharedPreferences("seltelio_native_prefs", Context.MODE_PRIVATE).getBoolean("night_cockpit_filter", false);
                // Label, highlight and MainActionRunnable all get the same snapshot from when the
                // sheet was built; it is not re-read while the sheet stays open.
                row3.addView(activity.createChip(nightOn ? "护眼:开" : "护眼", nightOn, new MainActionRunnable(activity, nightOn, dialog, 1)));
                // Narrow fixed-width spacer views keep the chips apart.
                View s1 = new View(activity); s1.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(6), 1)); row3.addView(s1);
                
                boolean shakeOn = activity.getSharedPreferences("seltelio_native_prefs", Context.MODE_PRIVATE).getBoolean("shake_random_enabled", true);
                row3.addView(activity.createChip(shakeOn ? "摇一摇:开" : "摇一摇", shakeOn, new MainActionRunnable(activity, shakeOn, dialog, 0)));
                View s2 = new View(activity); s2.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(6), 1)); row3.addView(s2);
                
                // Overlay state comes from the live view's visibility rather than a preference; a
                // null overlayView counts as off.
                boolean overlayOn = activity.overlayView != null && activity.overlayView.getVisibility() == View.VISIBLE;
                row3.addView(activity.createChip(overlayOn ? "辅助线:开" : "辅助线", overlayOn, new DialogActionRunnable(activity, dialog, 0)));
                View s3 = new View(activity); s3.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(6), 1)); row3.addView(s3);
                
                // The update chip is never highlighted and maps to DialogActionRunnable id 1.
                row3.addView(activity.createChip("更新", false, new DialogActionRunnable(activity, dialog, 1)));
                sheet.addView(row3);

                // The sheet starts shifted down and fully transparent, and the animation after
                // show slides it into place.
                sheet.setTranslationY(activity.dp(40));
                sheet.setAlpha(0f);

                dialog.setContentView(sheet);
                Window window = dialog.getWindow();
                if (window != null) {
                    // A transparent window background lets the rounded top corners show instead of
                    // the default dialog frame.
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Full width, wrapped height and bottom gravity anchor the sheet to the screen
                    // bottom, and a dim of 0.28 lightly darkens the page behind it.
                    window.setGravity(Gravity.BOTTOM);
                    window.setDimAmount(0.28f);
                }
                dialog.show();

                // Started after show, so the view is attached when the 220 ms animation runs.
                sheet.animate().translationY(0f).alpha(1f).setDuration(220).start();
                break;
            }
            default: {
                MainActivity activity = ((SecurityProfileBridge) payload).activity;
                if (activity.isFinishing()) {
                    return;
                }
                // The prompt appears only when neither fine nor coarse location is granted;
                // holding either one goes straight to requestLocation.
                if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 2009 is delivered back with the outcome in
                    // onRequestPermissionsResult.
                    activity.requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, 2009);
                } else {
                    activity.requestLocation();
                }
                break;
            }
        }
    }
}
