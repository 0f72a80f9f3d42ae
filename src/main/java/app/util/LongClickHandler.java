/*
 * Handles long presses on the WebView by building an action menu from the hit-test result. Images
 * offer save and wallpaper actions, but only for http or https sources, plus share-page and
 * open-page actions. Links offer share and open-externally actions; anything else returns false so
 * normal handling continues.
 */
package app.util;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import cn.com.seltelio.seltelio_app.MainActivity;

import java.util.ArrayList;

public final class LongClickHandler implements View.OnLongClickListener {
        public final MainActivity activity;

        public LongClickHandler(MainActivity activity) {
            this.activity = activity;
        }

        public boolean onLongClick(View v) {
            // in admin mode the long press is consumed without showing a menu
            if (activity.adminMode) return true;
            WebView.HitTestResult hitTestResult = activity.webView.getHitTestResult();
            int type = hitTestResult.getType();
            String extra = hitTestResult.getExtra();
            // extra holds the image or link URL.
            if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                ArrayList<String> dlTitles = new ArrayList<String>();
                // Titles and actions are added in step, so entry i of each list describes the same
                // menu item.
                ArrayList dlActions = new ArrayList();

                if (extra != null && (extra.startsWith("https://") || extra.startsWith("http://"))) {
                    dlTitles.add("💾 保存图片到手机相册");
                    dlActions.add(new MainActivityRunnable(activity, extra, 0));
                    dlTitles.add("📱 一键设为手机壁纸（桌面 / 锁屏）");
                    dlActions.add(new MainActivityRunnable(activity, extra, 1));
                }
                dlTitles.add("🔗 系统分享当前页面");
                // The page actions are added even without a usable image URL, so an image menu
                // always has at least two items.
                dlActions.add(new MainActivityTask(activity, 2));
                dlTitles.add("🌐 用外部浏览器打开当前页");
                dlActions.add(new MainActivityTask(activity, 3));
                new AlertDialog.Builder(activity)
                        .setTitle("作品操作")
                        .setItems(dlTitles.toArray(new String[0]), new ChoiceClickListener(dlActions, 0))
                        .show();
                return true;
            } else if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                // A link with no URL falls through to return false, so no menu is shown.
                if (extra != null) {
                    ArrayList<String> joTitles = new ArrayList<String>();
                    ArrayList joActions = new ArrayList();
                    joTitles.add("🔗 分享此链接");
                    joActions.add(new MainActivityRunnable(activity, extra, 3));
                    joTitles.add("🌐 在外部浏览器打开");
                    joActions.add(new MainActivityRunnable(activity, extra, 4));
                    new AlertDialog.Builder(activity)
                            .setItems(joTitles.toArray(new String[0]), new ChoiceClickListener(joActions, 1))
                            .show();
                    return true;
                }
            }
            return false;
        }
   }
