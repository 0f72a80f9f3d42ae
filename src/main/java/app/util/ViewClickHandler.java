/*
 * Handles clicks in three ways chosen by kind: kind 0 writes a string into a text field, kind 1
 * opens the wallpaper dialog for a URL held in a one-element array, and any other kind closes a
 * menu dialog and builds the daily card dialog in code. The daily card wires its buttons to shared
 * one-element arrays that a BlindBoxStarter receives, so the detail and wallpaper buttons act on
 * whatever those arrays hold when clicked. The untyped primary and secondary fields are cast for
 * each kind, so a caller must pass the matching types or onClick throws ClassCastException.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.seltelio.seltelio_app.MainActivity;

/**
 * Click listener that fills a text field, sets a wallpaper, or opens the daily card dialog.
 */
public final class ViewClickHandler implements View.OnClickListener {

    /**
     * The first argument: a text field, a URL holder or the activity.
     */
    public final Object primary;

    /**
     * The second argument: the text, the activity or the dialog to close.
     */
    public final Object secondary;

    /**
     * Selects which action this listener performs.
     */
    public final int kind;

    /**
     * Constructs an instance of ViewClickHandler.
     *
     * @param primary the first argument of the action.
     * @param secondary the second argument of the action.
     * @param kind selects which action to perform.
     */
    public ViewClickHandler(Object primary, Object secondary, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Runs the selected action for the clicked view.
     */
    @Override
    public final void onClick(View v) {
        // Any kind other than 0 or 1 builds the daily card, which needs primary to be the
        // MainActivity and secondary the menu Dialog.
        switch (kind) {
            case 0:
                ((EditText) primary).setText((String) secondary);
                break;

            case 1:
                String[] savedUrl = (String[]) primary;
                Activity activity = (Activity) secondary;
                // The daily card creates this array holding an empty string, so a click before
                // anything replaces element 0 does nothing.
                if (!savedUrl[0].isEmpty()) {
                    AppHelper.showWallpaperDialog(activity, savedUrl[0]);
                }
                break;

            default:
                MainActivity host = (MainActivity) primary;
                Dialog menuDialog = (Dialog) secondary;
                // The menu is dismissed before the new dialog is built, so the two are never on
                // screen together.
                menuDialog.dismiss();
                // A mode-1 handler; the detail button's LookupClickListener uses it to load the
                // chosen URL in the activity's WebView.
                RegistrationQueryHandler urlHandler = new RegistrationQueryHandler(host, 1);
                Dialog dialog = new Dialog(host);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LinearLayout root = new LinearLayout(host);
                root.setOrientation(LinearLayout.VERTICAL);
                root.setPadding(AppHelper.dpToPx(host, 18), AppHelper.dpToPx(host, 16), AppHelper.dpToPx(host, 18), AppHelper.dpToPx(host, 18));
                // The rounded, bordered background is the card's only visible frame, because the
                // window background is set to transparent further down.
                GradientDrawable rootBackground = new GradientDrawable();
                rootBackground.setCornerRadius(AppHelper.dpToPx(host, 26));
                rootBackground.setColor(Color.parseColor("#F8FBFF"));
                rootBackground.setStroke(AppHelper.dpToPx(host, 1), Color.parseColor("#BAE6FD"));
                root.setBackground(rootBackground);

                // Header row with title and close button.
                LinearLayout header = new LinearLayout(host);
                header.setOrientation(LinearLayout.HORIZONTAL);
                header.setGravity(Gravity.CENTER_VERTICAL);
                TextView title = new TextView(host);
                title.setText("🎲 每日航空签 · 拍机盲盒");
                title.setTextSize(16.0F);
                title.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                title.setTextColor(Color.parseColor("#0F172A"));
                // Zero width with weight 1 lets the title take all the room left beside the
                // fixed-size close button.
                title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                TextView close = new TextView(host);
                close.setText("✕");
                close.setTextSize(13.0F);
                close.setTextColor(Color.parseColor("#475569"));
                close.setGravity(Gravity.CENTER);
                GradientDrawable closeBackground = new GradientDrawable();
                closeBackground.setShape(GradientDrawable.OVAL);
                closeBackground.setColor(Color.parseColor("#E2E8F0"));
                close.setBackground(closeBackground);
                close.setLayoutParams(new LinearLayout.LayoutParams(AppHelper.dpToPx(host, 28), AppHelper.dpToPx(host, 28)));
                close.setOnClickListener(new DismissOrReloadListener(dialog, 0));
                header.addView(title);
                header.addView(close);
                root.addView(header);

                ImageView photo = new ImageView(host);
                photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                GradientDrawable photoBackground = new GradientDrawable();
                photoBackground.setCornerRadius(AppHelper.dpToPx(host, 18));
                photoBackground.setColor(Color.parseColor("#E2E8F0"));
                photo.setBackground(photoBackground);
                // Clipping to the outline makes the loaded image follow the rounded background's
                // corners instead of drawing square over them.
                photo.setClipToOutline(true);
                LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppHelper.dpToPx(host, 175));
                photoParams.topMargin = AppHelper.dpToPx(host, 12);
                photo.setLayoutParams(photoParams);
                root.addView(photo);

                // Headline, subtitle and fortune start with loading placeholders; all three views
                // and the photo are handed to the loader to fill.
                TextView headline = new TextView(host);
                headline.setText("正在拆开今日拍机盲盒…");
                headline.setTextSize(15.0F);
                headline.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                headline.setTextColor(Color.parseColor("#0F172A"));
                headline.setPadding(0, AppHelper.dpToPx(host, 10), 0, AppHelper.dpToPx(host, 2));
                root.addView(headline);

                TextView subtitle = new TextView(host);
                subtitle.setText("雷达搜索精选航空佳作中");
                subtitle.setTextSize(12.0F);
                subtitle.setTextColor(Color.parseColor("#64748B"));
                root.addView(subtitle);

                TextView fortune = new TextView(host);
                fortune.setText("✨ 今日运势加载中…");
                fortune.setTextSize(12.5F);
                fortune.setTextColor(Color.parseColor("#0369A1"));
                fortune.setPadding(AppHelper.dpToPx(host, 12), AppHelper.dpToPx(host, 10), AppHelper.dpToPx(host, 12), AppHelper.dpToPx(host, 10));
                GradientDrawable fortuneBackground = new GradientDrawable();
                fortuneBackground.setCornerRadius(AppHelper.dpToPx(host, 14));
                fortuneBackground.setColor(Color.parseColor("#E0F2FE"));
                fortune.setBackground(fortuneBackground);
                LinearLayout.LayoutParams fortuneParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                fortuneParams.topMargin = AppHelper.dpToPx(host, 10);
                fortune.setLayoutParams(fortuneParams);
                root.addView(fortune);

                LinearLayout buttons = new LinearLayout(host);
                buttons.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonsParams.topMargin = AppHelper.dpToPx(host, 14);
                buttons.setLayoutParams(buttonsParams);
                // Single-element holders so the loader can update the URLs used by the buttons.
                String[] detailUrl = {AppHelper.pickUrl(AppHelper.urls)};
                // Unlike the detail URL, which starts from a pick out of AppHelper.urls so the
                // detail button has a target before any load, the wallpaper URL starts empty and
                // kind 1 ignores clicks until it is filled.
                String[] wallpaperUrl = {""};
                View drawAgain = AppHelper.createPillView(host, "再抽一发", false);
                View viewDetail = AppHelper.createPillView(host, "查看详情", true);
                View setWallpaper = AppHelper.createPillView(host, "设为壁纸", false);
                // Three zero-width buttons with equal weight split the row evenly, and the second
                // and third get a left margin to space them apart.
                LinearLayout.LayoutParams drawAgainParams = new LinearLayout.LayoutParams(0, AppHelper.dpToPx(host, 38), 1.0F);
                LinearLayout.LayoutParams viewDetailParams = new LinearLayout.LayoutParams(0, AppHelper.dpToPx(host, 38), 1.0F);
                viewDetailParams.leftMargin = AppHelper.dpToPx(host, 8);
                LinearLayout.LayoutParams setWallpaperParams = new LinearLayout.LayoutParams(0, AppHelper.dpToPx(host, 38), 1.0F);
                setWallpaperParams.leftMargin = AppHelper.dpToPx(host, 8);
                drawAgain.setLayoutParams(drawAgainParams);
                viewDetail.setLayoutParams(viewDetailParams);
                setWallpaper.setLayoutParams(setWallpaperParams);
                buttons.addView(drawAgain);
                buttons.addView(viewDetail);
                buttons.addView(setWallpaper);
                root.addView(buttons);

                // The five fortune lines go to the loader together with the views they will appear
                // in.
                String[] fortunes = {"【上上签 · 万里晴空】今日宜守跑道头，重型宽体机拉丝出片率 +100%！",
                        "【大吉 · 黄金逆光】太阳仰角刚好，晚霞与金属反光将会完美落入你的镜头。",
                        "【大吉 · 彩绘偶遇】今天有很高概率在航站楼外偶遇稀缺特别涂装！",
                        "【中吉 · 稳如云台】快门拉到 1/30s 追焦摇拍，机身清晰背景拉丝稳稳拿捏。",
                        "【上吉 · 顺风起飞】风向极佳，机头抬轮角度干净利落，记得多留一格安全构图。"};
                // A single loader serves both the first load at the end of this method and every
                // later draw-again click, sharing the same views and URL holders.
                BlindBoxStarter loader = new BlindBoxStarter(headline, fortunes, host, dialog, detailUrl, wallpaperUrl, subtitle, fortune, photo);
                drawAgain.setOnClickListener(new RunnableClickListener(loader, 0));
                // Reads detailUrl at click time, then closes this dialog and loads that URL in the
                // WebView through the mode-1 handler.
                viewDetail.setOnClickListener(new LookupClickListener(dialog, urlHandler, detailUrl, 1));
                // A nested kind-1 handler reads wallpaperUrl at click time, so it uses whatever
                // URL was last stored there.
                setWallpaper.setOnClickListener(new ViewClickHandler(wallpaperUrl, host, 1));
                dialog.setContentView(root);
                Window window = dialog.getWindow();
                // getWindow can return null, and the transparent background and width are only
                // applied when a window exists.
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // Width is 90 percent of the screen width in pixels, so 1080 gives 972, while
                    // the height follows the content.
                    window.setLayout((int) (host.getResources().getDisplayMetrics().widthPixels * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
                }
                // The dialog is shown before loader.run, so the placeholders are visible while the
                // first card loads; run is called directly on this click's thread.
                dialog.show();
                loader.run();
                break;
        }
    }
}
