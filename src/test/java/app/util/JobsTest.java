/*
 * Robolectric tests that run the app's widgets, dialogs, JavaScript bridges, web shell clients and
 * background jobs through their real classes, then check what they show, store or start. Calls
 * that reach the network go to a local HTTPS server the build starts. await first waits for that
 * server and its trust store through awaitStubs, then idles the main looper until a condition
 * holds, so asynchronous results posted back to the main thread can land. Results are read back
 * from the view tree, the latest dialog, alert or toast, the window flags, or the next started
 * activity. Those shadows report only the most recent item, so each read must follow the action
 * that produces it.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.RemoteViews;


import cn.com.seltelio.seltelio_app.MainActivity;
import cn.com.seltelio.seltelio_app.SelteLioReviewWidgetProvider;
import cn.com.seltelio.seltelio_app.SelteLioWidgetProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @Test
    public void integrityGateRefusesThisBuild() {
        Context context = RuntimeEnvironment.getApplication();
        // The gate is expected to refuse in this test build; the notification poll test further
        // down depends on the same refusal.
        assertFalse(AppHelper.isAppIntegrityValid(context));
    }

    @Test
    public void compareVersionsReadsDottedNumbers() {
        // These expect a numeric comparison of dotted parts, not a string one: 7 against 10 gives
        // -1 even though "1.7" sorts after "1.10" as text; "1.0" equals "1"; and any version ranks
        // above null.
        assertEquals(-1, MainActivity.compareVersions("1.7", "1.10"));
        assertEquals(0, MainActivity.compareVersions("1.0", "1"));
        assertEquals(1, MainActivity.compareVersions("v2.0-beta", null));
    }

    @Test
    public void formatMinutesWrapsAroundMidnight() {
        // Minutes are taken modulo one day: -30 + 1440 = 1410 = 23*60 + 30 gives 23:30, and 1500 -
        // 1440 = 60 gives 01:00.
        assertEquals("23:30", AppHelper.formatMinutesAsTime(-30));
        assertEquals("01:00", AppHelper.formatMinutesAsTime(1500));
    }

    @Test
    public void parseFeaturedBuildsDisplayStrings() throws Exception {
        // The registration and aircraft type are expected to be joined by " · ", with the airport
        // as the subtitle; an empty object must still give an empty, non-null url.
        PhotoInfo info = SelteLioWidgetProvider.parseFeatured(new JSONObject(
                "{\"approved_count\":12,\"photo\":{\"registration\":\"B-001\",\"aircraft_type\":\"A320\",\"airport\":\"XYZ\",\"url\":\"u\"}}"));
        assertEquals(12, info.approvedCount);
        assertEquals("B-001 · A320", info.registration);
        assertEquals("XYZ", info.subtitle);
        PhotoInfo empty = SelteLioWidgetProvider.parseFeatured(new JSONObject("{}"));
        assertEquals("", empty.url);
    }

    @Test
    public void parseStatsReadsCounts() throws Exception {
        // Each JSON key must land in its ReviewStats field: pending_count 5, hot_pending_count 2
        // and appeal_count 1 are kept distinct, so a swapped field fails here.
        ReviewStats state = SelteLioReviewWidgetProvider.parseStats(new JSONObject(
                "{\"ok\":true,\"pending_count\":5,\"hot_pending_count\":2,\"appeal_count\":1}"));
        assertTrue(state.ok);
        assertEquals(5, state.pendingCount);
        assertEquals(2, state.hotPendingCount);
        assertEquals(1, state.appealCount);
    }

    @Test
    public void widgetsBuildTheirRemoteViews() {
        Context context = RuntimeEnvironment.getApplication();
        PhotoInfo info = new PhotoInfo();
        info.registration = "B-001";
        info.subtitle = "XYZ";
        info.url = "";
        RemoteViews featured = SelteLioWidgetProvider.buildRemoteViews(context, info);
        // apply inflates the RemoteViews against the context; a non-null result shows that the
        // layout and all its setters resolve.
        assertNotNull(featured.apply(context, null));
        ReviewStats state = new ReviewStats();
        state.updatedAt = "";
        assertNotNull(SelteLioReviewWidgetProvider.buildRemoteViews(context, state).apply(context, null));
    }

    @Test
    public void sunriseComesBeforeSunsetInBeijing() {
        double rise = AppHelper.calculateSunEventMinutes(172, 39.9, 116.4, 8, true, 90.833);
        double set = AppHelper.calculateSunEventMinutes(172, 39.9, 116.4, 8, false, 90.833);
        // Both results are minutes after local midnight: sunrise must fall between 4*60 = 240 and
        // 360, and sunset between 19*60 = 1140 and 1200.
        assertTrue(rise > 4 * 60 && rise < 6 * 60);
        assertTrue(set > 19 * 60 && set < 20 * 60);
    }

    @Test
    public void longPressMenuRunsTheChosenAction() {
        // A one-element array lets the lambdas write a result the test can read afterwards.
        final int[] ran = {0};
        java.util.List<Runnable> actions = java.util.Arrays.asList(() -> ran[0] = 1, () -> ran[0] = 2);
        // which = 1 runs the second action, setting 2; which = -1 must run no action, so the value
        // stays 2 rather than changing to 1.
        new ChoiceClickListener(actions, 0).onClick(null, 1);
        assertEquals(2, ran[0]);
        new ChoiceClickListener(actions, 0).onClick(null, -1);
        assertEquals(2, ran[0]);
    }

    @Test
    public void webShellSendsOtherHostsAndSchemesOut() {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).get();
        SiteWebViewClient client = new SiteWebViewClient(activity);
        // The host ends with the site's domain but is a different domain, so it must still leave
        // the app: true means the WebView does not load it, and the next started activity carries
        // the URL.
        assertTrue(client.shouldOverrideUrlLoading(null, request("https://badseltelio.com.cn/x")));
        assertEquals("https://badseltelio.com.cn/x",
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getData().toString());
        // A non-web scheme is handed out in the same way, with its URI as the intent data.
        assertTrue(client.shouldOverrideUrlLoading(null, request("mailto:a@b.c")));
        assertEquals("mailto", org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void shareToUploadKeepsEverySharedImage() {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).get();
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/jpeg");
        java.util.ArrayList<android.net.Uri> uris = new java.util.ArrayList<>();
        uris.add(android.net.Uri.parse("content://media/1"));
        uris.add(android.net.Uri.parse("content://media/2"));
        intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
        // With ACTION_SEND_MULTIPLE, both shared images must be kept in pendingUris, the upload
        // page is returned as the URL to open, and the intent's action is reset to ACTION_MAIN.
        assertEquals(MainActivity.BASE_URL + "/upload", activity.handleShareIntent(intent));
        assertEquals(2, activity.pendingUris.length);
        assertEquals(android.content.Intent.ACTION_MAIN, intent.getAction());
    }

    @Test
    public void metarLookupAnswersKnownAndUnknownCodes() throws Exception {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).get();
        android.widget.EditText input = new android.widget.EditText(activity);
        android.widget.TextView result = new android.widget.TextView(activity);
        // Kind 0 is the METAR lookup. "abc" must be rejected before any request, leaving the
        // result empty. " zbaa " is trimmed and upper-cased to ZBAA, and an unknown code gets the
        // not-found text.
        LookupClickListener listener = new LookupClickListener(input, activity, result, 0);
        input.setText("abc");
        listener.onClick(null);
        assertEquals("", result.getText().toString());
        input.setText(" zbaa ");
        listener.onClick(null);
        // The answer arrives from a background request, so the test waits until the result text
        // changes.
        await(() -> result.getText().toString().startsWith("机场"));
        assertTrue(result.getText().toString().startsWith("机场：ZBAA\n风向风速：320° / 8 kt"));
        input.setText("ZZZZ");
        listener.onClick(null);
        await(() -> result.getText().toString().startsWith("暂未"));
        assertEquals("暂未查到 ZZZZ 的公开 METAR 报文。", result.getText().toString());
    }

    @Test
    public void registrationLookupTriesRegistryThenSiteThenNotFound() throws Exception {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).get();
        android.content.SharedPreferences prefs = activity.getSharedPreferences("t", 0);
        android.widget.EditText input = new android.widget.EditText(activity);
        RegLookupClickListener listener =
                new RegLookupClickListener(input, activity, prefs, new RegistrationQueryHandler(activity, 0));
        input.setText("  ");
        listener.onClick(null, 0);
        assertEquals("请输入注册号", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("last_queried_reg"));
        assertTrue(lookup(listener, input, " b-1234 ").contains("示例航空"));
        // " b-1234 " is stored as "B-1234", which shows trimming and upper-casing happen before
        // saving.
        assertEquals("B-1234", prefs.getString("last_queried_reg", ""));
        assertTrue(lookup(listener, input, "B-5678").contains("Sample Airlines"));
        assertTrue(lookup(listener, input, "B-0000").startsWith("暂未在公开机队库查到「B-0000」"));
    }

    @Test
    public void widgetsShowARandomPhotoAndReviewCounts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(context);
        android.view.View featured = widget(context, manager, 1, SelteLioWidgetProvider.class);
        String reg = ((android.widget.TextView) featured.findViewById(cn.com.seltelio.app.R.id.widget_reg)).getText().toString();
        // The featured widget picks at random, so either registration the server returns is
        // accepted.
        assertTrue(reg, reg.startsWith("B-1234") || reg.startsWith("B-5678"));
        android.view.View review = widget(context, manager, 2, SelteLioReviewWidgetProvider.class);
        // The review widget must show the server's pending count as plain text.
        assertEquals("2", ((android.widget.TextView) review.findViewById(cn.com.seltelio.app.R.id.review_widget_pending)).getText().toString());
    }

    /** Binds one widget, sends the provider's own refresh broadcast and waits for its fetched views. */
    private static android.view.View widget(Context context, android.appwidget.AppWidgetManager manager, int id,
            Class<?> provider) throws Exception {
        // Binding the id to the provider lets the shadow AppWidgetManager record the views the
        // provider pushes for that id.
        org.robolectric.Shadows.shadowOf(manager).bindAppWidgetId(id, new android.content.ComponentName(context, provider));
        if (provider == SelteLioWidgetProvider.class) {
            // Each provider is refreshed through its own broadcast, as it would be outside the
            // test.
            SelteLioWidgetProvider.requestRefresh(context);
        } else {
            SelteLioReviewWidgetProvider.requestRefresh(context);
        }
        // The provider fetches its data in the background, so views for the id appear only after
        // the fetch finishes and the update is posted.
        await(() -> org.robolectric.Shadows.shadowOf(manager).getViewFor(id) != null);
        return org.robolectric.Shadows.shadowOf(manager).getViewFor(id);
    }

    @Test
    public void dailyCardDrawsARandomPhotoThatBecomesBothWallpapers() throws Exception {
        // buildActivity(...).get() runs no lifecycle callbacks, so any view a test needs is
        // created and assigned by hand.
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).get();
        android.app.Dialog menu = new android.app.Dialog(activity);
        menu.show();
        // Kind 2 must close the menu first, then open the daily card dialog whose heading fills in
        // after a random photo is fetched.
        new ViewClickHandler(activity, menu, 2).onClick(null);
        assertFalse(menu.isShowing());
        android.view.View card = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        await(() -> findText(card, "B-") != null);
        String heading = findText(card, "B-").getText().toString();
        assertTrue(heading, heading.equals("B-1234 · Airbus A320neo") || heading.equals("B-5678 · Boeing 737-800"));
        findText(card, "设为壁纸").performClick();
        // Item index 2 is the third wallpaper choice, the one that sets both wallpapers.
        org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // An in-progress toast is shown first, so the wait lasts until a toast no longer starts
        // with that prefix; only then is the final message checked.
        await(() -> !org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("正在"));
        assertEquals("✨ 已成功设为手机壁纸！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateCheckOffersTheSitesNewerRelease() throws Exception {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).get();
        android.app.Dialog menu = new android.app.Dialog(activity);
        menu.show();
        // Kind 1 must dismiss the menu and then fetch the site's release information in the
        // background, showing the result in an alert.
        new DialogActionRunnable(activity, menu, 1).run();
        assertFalse(menu.isShowing());
        await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("发现 SkyLens 新版本 v1.9.0", org.robolectric.Shadows.shadowOf(
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void islandShowsGalleryCountsFromTheSite() throws Exception {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).get();
        // The island's layout and text views are supplied by hand because no layout was inflated;
        // activity.islandController is set so updates from the task reach this instance.
        DynamicIslandManager island = new DynamicIslandManager(activity, new ActivityRef(activity));
        activity.islandController = island;
        island.contentLayout = new android.widget.LinearLayout(activity);
        island.titleText = new android.widget.TextView(activity);
        island.subtitleText = new android.widget.TextView(activity);
        island.detailText = new android.widget.TextView(activity);
        // The task runs on its own thread; await idles the main looper so the text updates it
        // posts are applied.
        new Thread(new BackgroundTask2(activity, false, 0)).start();
        await(() -> island.titleText.getText().length() > 0);
        // Both counts come from the server's answer: 2 pending and 2 approved, with B-5678 as the
        // newest featured photo.
        assertEquals("待审 2 · 收录 2", island.titleText.getText().toString());
        assertEquals("最新精选 B-5678", island.subtitleText.getText().toString());
        assertEquals("全站已收录 2 张作品 · 剩余待审 2 张", island.detailText.getText().toString());
    }

    @Test
    public void notificationPollJobStopsAtTheGateAndRefreshesBothWidgets() throws Exception {
        cn.com.seltelio.seltelio_app.NotificationPollJobService service =
                org.robolectric.Robolectric.setupService(cn.com.seltelio.seltelio_app.NotificationPollJobService.class);
        // true means the job keeps working on pollThread; join waits up to 30 s for that thread to
        // finish before the results are checked.
        assertTrue(service.onStartJob(null));
        service.pollThread.join(30000);
        // -1 is what the refused gate yields, yet both widget refresh broadcasts must still be
        // sent.
        assertEquals(-1, NotificationHelper.pollNotifications(service));
        java.util.List<String> sent = new java.util.ArrayList<>();
        for (android.content.Intent intent : org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent.add(intent.getAction());
        }
        assertTrue(sent.containsAll(java.util.Arrays.asList(
                "cn.com.seltelio.app.WIDGET_REFRESH", "cn.com.seltelio.app.REVIEW_WIDGET_REFRESH")));
        // Because polling stops at the gate, no notification id is stored.
        assertFalse(service.getSharedPreferences("seltelio_native_prefs", 0).contains("last_notified_id"));
    }

    @Test
    public void shortcutsOpenTheirPageInThisActivity() {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).get();
        android.content.pm.ShortcutManager manager = activity.getSystemService(android.content.pm.ShortcutManager.class);
        java.util.ArrayList<android.content.pm.ShortcutInfo> shortcuts = new java.util.ArrayList<>();
        shortcuts.add(activity.buildShortcut("upload", "上传作品", "快速投稿航空照片", MainActivity.BASE_URL + "/upload",
                android.R.drawable.ic_menu_upload));
        ShortcutHelper.applyDynamicShortcuts(manager, shortcuts);
        android.content.Intent intent = manager.getDynamicShortcuts().get(0).getIntent();
        // The shortcut must target MainActivity itself and carry the page URL in extra_target_url,
        // so opening it stays in this activity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(MainActivity.BASE_URL + "/upload", intent.getStringExtra("extra_target_url"));
    }

    @Test
    public void backGoesThroughHistoryThenAsksTwiceBeforeLeaving() {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).get();
        activity.webView = new android.webkit.WebView(activity);
        // While the WebView can go back, a back press only calls goBack. Once it cannot, the first
        // press shows the exit toast and leaves the activity open, and the next press finishes it.
        org.robolectric.Shadows.shadowOf(activity.webView).setCanGoBack(true);
        BackNavigationCallback back = new BackNavigationCallback(activity);
        back.onBackInvoked();
        assertEquals(1, org.robolectric.Shadows.shadowOf(activity.webView).getGoBackInvocations());
        org.robolectric.Shadows.shadowOf(activity.webView).setCanGoBack(false);
        back.onBackInvoked();
        assertEquals("再按一次返回键退出 SelteLio", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back.onBackInvoked();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adminModeSecuresTheWindowOnAdminPagesOnly() {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).get();
        // Expectations for each URL: admin pages on the site's hosts, with any letter case in the
        // host, are secured; /admin/photos/42/original on the bare domain and /admin/reviews/7 are
        // not; the same original path with a trailing slash on the admin subdomain is; and another
        // domain never is.
        MainActivity.updateAdminMode(activity, "https://WWW.seltelio.com.cn/admin/users");
        assertTrue(secure(activity));
        MainActivity.updateAdminMode(activity, "https://seltelio.com.cn/admin/photos/42/original");
        assertFalse(secure(activity));
        MainActivity.updateAdminMode(activity, "https://admin.seltelio.com.cn/admin/photos/42/original/");
        assertTrue(secure(activity));
        MainActivity.updateAdminMode(activity, "https://seltelio.com.cn/admin/reviews/7");
        assertFalse(secure(activity));
        MainActivity.updateAdminMode(activity, "https://other.example/admin/users");
        assertFalse(secure(activity));
    }

    @Test
    public void shakeOpensARandomPhotoOnlyWhenStrongEnabledAndOnAnOrdinaryPage() {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).get();
        ShakeListener listener = new ShakeListener(activity);
        // The first shake comes while webView is still null and must not throw.
        listener.onSensorChanged(shake(20, 15, 10));
        activity.webView = new android.webkit.WebView(activity);
        org.robolectric.shadows.ShadowWebView web = org.robolectric.Shadows.shadowOf(activity.webView);
        // This reading must not trigger, so nothing is loaded.
        listener.onSensorChanged(shake(15, 15, 15));
        assertEquals(null, web.getLastLoadedUrl());
        // A qualifying shake on a page with no URL yet loads the random page.
        listener.onSensorChanged(shake(20, 15, 10));
        assertEquals(MainActivity.BASE_URL + "/random", web.getLastLoadedUrl());
        activity.webView.loadUrl(MainActivity.BASE_URL + "/home");
        // A second qualifying shake right after the first leaves /home loaded.
        listener.onSensorChanged(shake(20, 15, 10));
        assertEquals(MainActivity.BASE_URL + "/home", web.getLastLoadedUrl());
        // Resetting lastTapTime to 0 takes the time since the last shake out of play, so the
        // upload page staying loaded comes from the page kind alone.
        activity.lastTapTime = 0;
        activity.webView.loadUrl(MainActivity.BASE_URL + "/upload");
        listener.onSensorChanged(shake(20, 15, 10));
        assertEquals(MainActivity.BASE_URL + "/upload", web.getLastLoadedUrl());
        activity.webView.loadUrl(MainActivity.BASE_URL + "/home");
        // commit writes at once, so the listener reads the disabled flag on the next event.
        activity.getSharedPreferences("seltelio_native_prefs", 0).edit().putBoolean("shake_random_enabled", false).commit();
        listener.onSensorChanged(shake(20, 15, 10));
        assertEquals(MainActivity.BASE_URL + "/home", web.getLastLoadedUrl());
    }

    private static android.hardware.SensorEvent shake(float x, float y, float z) {
        // The event carries the three axis values in that order from an accelerometer sensor.
        return org.robolectric.shadows.SensorEventBuilder.newBuilder().setValues(new float[] {x, y, z})
                .setSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER))
                .build();
    }

    @Test
    public void toolboxItemsOpenTheirTools() throws Exception {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).get();
        activity.webView = new android.webkit.WebView(activity);
        org.robolectric.shadows.ShadowWebView web = org.robolectric.Shadows.shadowOf(activity.webView);
        // The overlay is created hidden so kind 0 can be seen to toggle it: the first run shows it
        // and the second hides it again.
        activity.overlayView = new RuleOfThirdsView(activity, activity);
        activity.overlayView.setVisibility(android.view.View.GONE);
        activity.webView.loadUrl("https://other.example/");
        // Opened from a host other than the site, the toolbox must show no sheet at all.
        new JsToolboxBridge(activity).openToolbox();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, org.robolectric.shadows.ShadowDialog.getLatestDialog());
        tool(activity, "扫码登录");
        assertEquals(MainActivity.BASE_URL + "/qr-scan", web.getLastLoadedUrl());
        tool(activity, "黄金光线");
        assertTrue(alertMessage().startsWith("计算位置：默认参考（北京首都）"));
        tool(activity, "桌面组件");
        assertEquals("🧩 选择要添加到桌面的小组件", org.robolectric.Shadows.shadowOf(
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        tool(activity, "消息同步");
        assertEquals(MainActivity.BASE_URL + "/notifications", web.getLastLoadedUrl());
        tool(activity, "拍机罗盘");
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // With only the notification permission granted, the diagnosis must report notifications
        // on and precise location not yet granted.
        org.robolectric.Shadows.shadowOf(activity).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        tool(activity, "权限诊断");
        assertTrue(alertMessage().startsWith("🔔 系统通知栏推送：✅ 已开启\n\n📍 精确位置（管理员安全核验）：⏳ 未授权"));
        new DialogActionRunnable(activity, new android.app.Dialog(activity), 0).run();
        assertEquals(android.view.View.VISIBLE, activity.overlayView.getVisibility());
        new DialogActionRunnable(activity, new android.app.Dialog(activity), 0).run();
        assertEquals(android.view.View.GONE, activity.overlayView.getVisibility());
    }

    /** Opens the toolbox from an allowed page as the page's bridge does and taps the item labelled label. */
    private static void tool(MainActivity activity, String label) {
        // Each call loads the site first, because the toolbox opens only there. The looper is
        // idled so the sheet is shown, the row holding the label is clicked, since the click
        // handler sits on the parent rather than on the text, and the looper is idled again.
        activity.webView.loadUrl("https://www.seltelio.com.cn/");
        new JsToolboxBridge(activity).openToolbox();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        android.view.View sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((android.view.View) findText(sheet, label).getParent()).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String alertMessage() {
        // The message of the most recent AlertDialog, which is the one the last tool opened.
        return org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
                .getMessage().toString();
    }

    @Test
    public void securityBridgeGivesProfileAndLocationOnlyOnTheCheckInPage() throws Exception {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).get();
        SecurityProfileBridge bridge = new SecurityProfileBridge(activity);
        // The profile JSON is given only on the security check-in page; any other page, including
        // other admin pages, gets "{}".
        activity.currentUrl = "https://seltelio.com.cn/admin/users";
        assertEquals("{}", bridge.getSecurityProfileJson());
        activity.currentUrl = "https://www.seltelio.com.cn/admin/security-checkin/step2";
        assertEquals("android_app", new JSONObject(bridge.getSecurityProfileJson()).getString("source"));
        activity.webView = new android.webkit.WebView(activity);
        org.robolectric.Shadows.shadowOf(activity).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager locations = (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        org.robolectric.Shadows.shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // Location needs both the permission and an enabled GPS provider; the simulated fix must
        // be passed to the page's callback with six decimal places.
        bridge.requestNativeLocation();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        org.robolectric.Shadows.shadowOf(locations).simulateLocation(fix);
        org.robolectric.shadows.ShadowWebView web = org.robolectric.Shadows.shadowOf(activity.webView);
        await(() -> web.getLastEvaluatedJavascript() != null);
        assertTrue(web.getLastEvaluatedJavascript(), web.getLastEvaluatedJavascript().contains("__onSelteLioNativeLocation(39.900000,116.400000,"));
    }

    @Test
    public void longPressOffersImageActionsAndOpensLinksOutside() {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).get();
        activity.webView = new android.webkit.WebView(activity);
        org.robolectric.shadows.ShadowWebView web = org.robolectric.Shadows.shadowOf(activity.webView);
        // Hit test type 5 is WebView.HitTestResult.IMAGE_TYPE, which must offer four menu items;
        // type 7 is SRC_ANCHOR_TYPE, and its item 1 must open the link in another app.
        web.setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(5, "https://img.example.test/101.png"));
        new LongClickHandler(activity).onLongClick(activity.webView);
        assertEquals(4, org.robolectric.Shadows.shadowOf(
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        web.setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(7, "https://x.example/p"));
        new LongClickHandler(activity).onLongClick(activity.webView);
        org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("https://x.example/p",
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void webShellShowsProgressGatesLocationAndHandsOutDownloads() {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).get();
        activity.progressBar = new android.widget.ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        SiteChromeClient chrome = new SiteChromeClient(activity);
        // Below 100 the bar is shown with the given progress; at 100 it is hidden.
        chrome.onProgressChanged(null, 40);
        assertEquals(android.view.View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(40, activity.progressBar.getProgress());
        chrome.onProgressChanged(null, 100);
        assertEquals(android.view.View.GONE, activity.progressBar.getVisibility());
        final java.util.Map<String, Boolean> granted = new java.util.HashMap<>();
        android.webkit.GeolocationPermissions.Callback callback = (origin, allow, retain) -> granted.put(origin, allow);
        // Of these three origins, only the https one on the www host, in any letter case, is
        // granted; plain http and the other subdomain are refused.
        chrome.onGeolocationPermissionsShowPrompt("https://WWW.aerolume.example", callback);
        chrome.onGeolocationPermissionsShowPrompt("http://aerolume.example", callback);
        chrome.onGeolocationPermissionsShowPrompt("https://m.aerolume.example", callback);
        assertEquals(java.util.Map.of("https://WWW.aerolume.example", true, "http://aerolume.example", false,
                "https://m.aerolume.example", false), granted);
        // The download is not handled inside the app: the next started activity carries the file's
        // URL as its data.
        new DownloadHandler(activity).onDownloadStart("https://files.example/a.zip", "", "", "application/zip", 1);
        assertEquals("https://files.example/a.zip",
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    private static boolean secure(MainActivity activity) {
        // The looper is idled first so a pending window update is applied before FLAG_SECURE is
        // read from the window attributes.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return (activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /** The first TextView under root whose text starts with prefix, or null. */
    private static android.widget.TextView findText(android.view.View root, String prefix) {
        // Depth-first in child order, so when several TextViews match, the first one in layout
        // order is returned.
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().startsWith(prefix)) {
            return (android.widget.TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.widget.TextView found = findText(((android.view.ViewGroup) root).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String lookup(RegLookupClickListener listener, android.widget.EditText input, String reg)
            throws Exception {
        // The current latest alert is saved so the wait can tell when the lookup has shown a new
        // one.
        android.app.AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        input.setText(reg);
        listener.onClick(null, 0);
        await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != before);
        return org.robolectric.Shadows.shadowOf(
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Runs the main looper until done holds; the stubs/ server answers the app's requests. */
    static void await(java.util.function.BooleanSupplier done) throws Exception {
        awaitStubs();
        // Up to 300 rounds of idling plus a 50 ms sleep, about 15 s. A timeout is not reported
        // here; the caller's next assertion fails instead.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Waits for the stubs/ server that the build starts and for its trust store. */
    static void awaitStubs() throws Exception {
        // The trust store path comes from javax.net.ssl.trustStore and the port from
        // https.proxyPort. Up to 300 tries 100 ms apart, about 30 s, wait until the port accepts a
        // connection and the store file exists. After that the method returns silently.
        java.io.File store = new java.io.File(System.getProperty("javax.net.ssl.trustStore"));
        for (int i = 0; i < 300; i++) {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", Integer.getInteger("https.proxyPort"))) {
                if (store.exists()) return;
            } catch (java.io.IOException notYet) {
                // not listening yet
            }
            Thread.sleep(100);
        }
    }

    private static android.webkit.WebResourceRequest request(final String url) {
        // A minimal main-frame GET with a user gesture and no headers, enough for
        // shouldOverrideUrlLoading, which is expected to read only the URL.
        return new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }
}
