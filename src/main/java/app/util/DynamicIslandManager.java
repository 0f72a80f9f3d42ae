/*
 * Manages a pill-shaped status badge in two forms: a system overlay window added through
 * WindowManager, and an in-layout view tree of root, content, compact and expanded views, which
 * this class only reads. showIsland builds the overlay only when a preference flag and the overlay
 * permission both allow it, and otherwise removes it. setExpanded and hide drive the in-layout
 * views with animated transitions and timers on a main-thread Handler. Each of them cancels
 * pending timers before it schedules new ones. Those view fields must be set before either call,
 * or the call does nothing.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.seltelio.app.R;

public final class DynamicIslandManager {
    public final Activity activity;
    public final ActivityRef host;
    /**
     * All timers are posted here, so removeCallbacks on this one handler cancels them.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public FrameLayout rootLayout;
    public LinearLayout contentLayout;
    public LinearLayout compactView;
    public LinearLayout expandedView;
    public View overlayView;
    public boolean expanded = false;
    public TextView titleText;
    public TextView subtitleText;
    public TextView detailText;
    public TextView actionText;
    public LinearLayout islandView;
    public WindowManager windowManager;
    public String notificationsPath;
    /**
     * Two timer tasks with fixed identities, so removeCallbacks can find and cancel exactly the
     * instance that was posted.
     */
    public final IslandTimerTask compactRunnable = new IslandTimerTask(this, 0);
    public final IslandTimerTask expandedRunnable = new IslandTimerTask(this, 1);

    public DynamicIslandManager(Activity activity, ActivityRef host) {
        this.activity = activity;
        this.host = host;
        // The path is computed once, from the AppHelper base with "/notifications" appended.
        String baseUrl = AppHelper.decodeXorBytes(AppHelper.encodedFirstPart);
        this.notificationsPath = baseUrl.concat("/notifications");
    }

    /**
     * Truncates toward zero, so at density 2.75 dpToPx(1) returns 2 rather than 3.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * this.activity.getResources().getDisplayMetrics().density);
    }

    public final void showIsland() {
        try {
            // The flag defaults to false, so the overlay appears only after the flag has been
            // switched on.
            boolean isEnabled = this.activity.getSharedPreferences("seltelio_native_prefs", Context.MODE_PRIVATE).getBoolean("global_dynamic_island_enabled", false);
            if (isEnabled && Settings.canDrawOverlays(this.activity)) {
                // A non-null islandView means an overlay already exists, so repeated calls don't
                // add a second window.
                if (this.islandView == null) {
                    Object service = this.activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    this.windowManager = (WindowManager) service;
                    // The view is built only when the window service exists; otherwise islandView
                    // stays null and a later call tries again.
                    if (service != null) {
                        // application overlay window on O and later, phone window before
                        int winType = WindowManager.LayoutParams.TYPE_PHONE;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            winType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                        }
                        // not focusable, laid out in screen, translucent
                        WindowManager.LayoutParams wp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, winType,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
                        // top, centered horizontally
                        wp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        // The badge sits 8 dp below the top edge of the screen.
                        wp.y = dpToPx(8);
                        LinearLayout container = new LinearLayout(this.activity.getApplicationContext());
                        container.setOrientation(LinearLayout.HORIZONTAL);
                        container.setGravity(Gravity.CENTER_VERTICAL);
                        GradientDrawable bgDraw = new GradientDrawable();
                        // The radius far exceeds half the badge height, so both ends are rounded
                        // fully into a pill.
                        bgDraw.setCornerRadius(dpToPx(999));
                        bgDraw.setColor(Color.parseColor("#EC090D16"));
                        bgDraw.setStroke(dpToPx(1), Color.parseColor("#4D38BDF8"));
                        container.setBackground(bgDraw);
                        container.setPadding(dpToPx(12), dpToPx(5), dpToPx(12), dpToPx(5));
                        ImageView icon = new ImageView(this.activity.getApplicationContext());
                        icon.setImageResource(R.drawable.ic_stat_seltelio);
                        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dpToPx(13), dpToPx(13));
                        iconLp.rightMargin = dpToPx(6);
                        icon.setLayoutParams(iconLp);
                        TextView text = new TextView(this.activity.getApplicationContext());
                        text.setTag("sys_island_tv");
                        // Reuses the in-layout title text when that view exists, else shows a
                        // fixed default label.
                        CharSequence textStr = this.titleText != null ? this.titleText.getText() : "Aurora";
                        text.setText(textStr);
                        text.setTextColor(Color.WHITE);
                        text.setTextSize(11.0f);
                        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                        container.addView(icon);
                        container.addView(text);
                        container.setOnClickListener(new IslandActionClickListener(this, 0));
                        this.islandView = container;
                        this.windowManager.addView(container, wp);
                    }
                }
            } else {
                // Turning the preference off or losing the permission removes any existing overlay
                // on the next call.
                removeIsland();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing when no overlay has been added. The field is cleared only after removeView
     * returns, and any failure is swallowed.
     */
    public final void removeIsland() {
        try {
            if (this.windowManager != null && this.islandView != null) {
                this.windowManager.removeView(this.islandView);
                this.islandView = null;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Requires contentLayout and rootLayout; compactView and expandedView are used without null
     * checks, so they must be set as well.
     */
    public final void setExpanded(boolean e) {
        if (this.contentLayout != null && this.rootLayout != null) {
            // Both timers are cancelled first, so a timer from the previous state cannot fire
            // after the switch.
            this.mainHandler.removeCallbacks(this.expandedRunnable);
            this.mainHandler.removeCallbacks(this.compactRunnable);
            this.expanded = e;
            AutoTransition autoTransition = new AutoTransition();
            autoTransition.setDuration(220L);
            // This is started before the visibility and padding changes so that they animate over
            // 220 ms instead of jumping.
            TransitionManager.beginDelayedTransition(this.rootLayout, autoTransition);
            if (e) {
                // GONE, so the compact row leaves the layout entirely instead of keeping its space.
                this.compactView.setVisibility(View.GONE);
                this.expandedView.setVisibility(View.VISIBLE);
                this.contentLayout.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
                // The expanded timer runs 6 s after expanding unless a later setExpanded call
                // cancels it first.
                this.mainHandler.postDelayed(this.expandedRunnable, 6000L);
            } else {
                this.expandedView.setVisibility(View.GONE);
                this.compactView.setVisibility(View.VISIBLE);
                this.contentLayout.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
                // The compact timer runs 1.2 s after collapsing; the padding shrinks to 12 by 6
                // dp.
                this.mainHandler.postDelayed(this.compactRunnable, 1200L);
            }
        }
    }

    /**
     * Cancels only the compact timer. A root that isn't VISIBLE is left untouched.
     */
    public final void hide() {
        this.mainHandler.removeCallbacks(this.compactRunnable);
        if (this.rootLayout != null && this.rootLayout.getVisibility() == View.VISIBLE) {
            // Fades the root to transparent and slides it up 24 dp over 220 ms; the end action
            // runs once the animation finishes.
            this.rootLayout.animate().alpha(0.0f).translationY(-dpToPx(24)).setDuration(220L).withEndAction(new IslandTimerTask(this, 2)).start();
        }
    }
}
