/*
 * Hosts the app's single full-screen WebView and the native layers stacked over it: an offline
 * panel, a dimming filter, a composition grid, a thin progress bar and a collapsible status pill.
 * onCreate checks app integrity, schedules a periodic background job, publishes launcher
 * shortcuts, builds the view tree, configures the WebView and its script bridges, and then picks
 * the first page from the launching Intent, saved state or BASE_URL. The lifecycle methods work in
 * pairs: onResume starts the poll runnable and shake sensor and removes the pill, while onPause
 * and onDestroy stop them and show or remove it. Shared state such as currentUrl, adminMode,
 * pendingUris and the file-chooser callback is public because helper classes given this activity
 * read and write it.
 */
package cn.com.seltelio.seltelio_app;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.seltelio.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import app.util.BackNavigationCallback;
import app.util.MainTask;
import app.util.UiTask;
import app.util.DownloadHandler;
import app.util.LongClickHandler;
import app.util.DialogActionRunnable;
import app.util.DismissOrReloadListener;
import app.util.RunnableClickListener;
import app.util.ManualPollTask;
import app.util.ActivityRef;
import app.util.OneShotLocationListener;
import app.util.ShakeListener;
import app.util.SiteWebViewClient;
import app.util.IslandActionClickListener;
import app.util.SiteChromeClient;
import app.util.RuleOfThirdsView;
import app.util.DynamicIslandManager;
import app.util.ConnectivityCallback;
import app.util.Api33Helper;
import app.util.JsToolboxBridge;
import app.util.NotificationHelper;
import app.util.SecurityProfileBridge;
import app.util.ShortcutHelper;
import app.util.BackgroundTask2;
import app.util.MainActivityTask;
import app.util.AppHelper;

public class MainActivity extends Activity {

    /**
     * Computed once when the class loads. The start page, the shortcut and upload URLs, and the
     * scheme-and-host comparison in isAllowedTargetUrl all derive from it.
     */
    public static final String BASE_URL = AppHelper.decodeXorBytes(AppHelper.encodedFirstPart);

    // 信任的域名白名单
    public static final List<String> ALLOWED_HOSTS = Arrays.asList(
            "seltelio.com.cn",
            "www.seltelio.com.cn",
            "geetest.com",
            "gtimg.com",
            "geetest.cn",
            "alicdn.com"
    );

    /**
     * Matches only a path of the form /admin/photos/<digits>/original with nothing after it. So
     * /admin/photos/42/original matches, while /admin/photos/42/original/ and
     * /admin/photos/abc/original do not; updateAdminMode uses a match to keep such pages out of
     * admin mode.
     */
    public static final Pattern ORIGINAL_PHOTO_PATTERN = Pattern.compile("^/admin/photos/\\d+/original$");

    public WebView webView;
    public ProgressBar progressBar;
    /**
     * Pending answer for the page's file chooser. onActivityResult takes it and clears the field
     * before replying, so one result never answers the same request twice.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Content URI set aside for a camera capture in the current chooser request. onActivityResult
     * deletes that entry whenever the capture does not end up in the returned list.
     */
    public Uri cameraUri;
    public LinearLayout offlineLayout;

    /**
     * Kept as a field so onDestroy can unregister the exact object that onCreate registered; the
     * same holds for networkCallback below.
     */
    public BackNavigationCallback backCallback;
    public ConnectivityCallback networkCallback;

    /**
     * Images received through a share Intent, stored by handleShareIntent just before it returns
     * the upload page URL.
     */
    public Uri[] pendingUris;
    /**
     * Time of the back press that last showed the exit toast; handleBack treats a second press
     * within 2000 ms of it as an exit.
     */
    public long lastBackPressTime = 0;

    public long lastTapTime = 0;

    /**
     * Result of the last updateAdminMode evaluation. The UI task is posted only when a newly
     * computed value differs from this one.
     */
    public boolean adminMode = false;

    public SensorManager sensorManager;
    public ShakeListener shakeListener;
    public View nightFilterView;
    public RuleOfThirdsView overlayView;


    public DynamicIslandManager islandController;

    /**
     * Volatile because it is written and read from different threads. isSecurityCheckinPage copies
     * it into a local first, so both of its checks see one consistent value.
     */
    public volatile String currentUrl = "";
    /**
     * Bound to the main looper, so every task posted here (poll, startup tasks, location timeout)
     * runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single final instance, so removeCallbacks in onPause, onResume and onDestroy can find and
     * cancel the exact runnable posted earlier.
     */
    public final ManualPollTask pollRunnable = new ManualPollTask(this);

    /**
     * Runs the integrity check before anything else is created. On failure the task is removed and
     * the process exits, and the return ends the method's code path.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!AppHelper.isAppIntegrityValid(this)) {
            finishAndRemoveTask();
            System.exit(0);
            return;
        }

        NotificationHelper.createChannels(this);
        
        try {
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                // Scheduling a job under an ID that is already in use replaces the existing job
                // and restarts its period. The pending list is therefore scanned first, and the
                // job is scheduled only when no job with that ID exists.
                boolean jobExists = false;
                for (android.app.job.JobInfo job : jobScheduler.getAllPendingJobs()) {
                    if (job.getId() == 202612) {
                        jobExists = true;
                        break;
                    }
                }
                if (!jobExists) {
                    ComponentName component = new ComponentName(this, NotificationPollJobService.class);
                    // Runs NotificationPollJobService every 15 minutes (900000 ms, the platform's
                    // minimum periodic interval) on any network type, persisted across reboots.
                    // Any failure in this block is swallowed so startup continues.
                    android.app.job.JobInfo jobInfo = new android.app.job.JobInfo.Builder(202612, component)
                            .setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY)
                            .setPeriodic(15 * 60 * 1000L)
                            .setPersisted(true)
                            .build();
                    jobScheduler.schedule(jobInfo);
                }
            }
        } catch (Throwable ignored) {
        }

        // Dynamic shortcuts need API 25. Each one is built by buildShortcut from a path under
        // BASE_URL, and any failure is ignored so the UI still gets built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                if (shortcutManager != null) {
                    ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();
                    shortcuts.add(buildShortcut("random", "随机偶遇飞机", "随机抽一张过审航空大片", BASE_URL + "/random", android.R.drawable.ic_menu_compass));
                    shortcuts.add(buildShortcut("upload", "上传作品", "快速投稿航空照片", BASE_URL + "/upload", android.R.drawable.ic_menu_upload));
                    shortcuts.add(buildShortcut("my_photos", "我的作品", "查看过审与在审记录", BASE_URL + "/my-photos", android.R.drawable.ic_menu_gallery));
                    shortcuts.add(buildShortcut("notifications", "消息通知", "查看审核结果与互动消息", BASE_URL + "/notifications", android.R.drawable.ic_popup_reminder));
                    ShortcutHelper.applyDynamicShortcuts(shortcutManager, shortcuts);
                }
            } catch (Throwable ignored) {
            }
        }

        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.parseColor("#F0F7FF"));

        webView = new WebView(this);
        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        webView.setLayoutParams(webParams);
        webView.setBackgroundColor(Color.parseColor("#F0F7FF"));

        // A horizontal bar 3 dp tall, pinned to the top edge and spanning the full width.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(3),
                Gravity.TOP
        );
        progressBar.setLayoutParams(progressParams);
        progressBar.setMax(100);
        ColorDrawable transparent = new ColorDrawable(Color.TRANSPARENT);
        ClipDrawable clipDrawable = new ClipDrawable(
                new ColorDrawable(Color.parseColor("#0284C7")),
                Gravity.START, ClipDrawable.HORIZONTAL);
        // The layer IDs are how ProgressBar finds its parts. The android.R.id.progress layer is a
        // ClipDrawable whose level follows progress, so the blue fill grows from the start edge
        // over a transparent track. For example, progress 40 of max 100 shows the left 40 percent.
        LayerDrawable layerDrawable = new LayerDrawable(new android.graphics.drawable.Drawable[] { transparent, clipDrawable });
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);
        progressBar.setProgressDrawable(layerDrawable);
        progressBar.setVisibility(View.GONE);

        // 初始化夜航滤镜
        nightFilterView = new View(this);
        // The colour is ARGB, and its 0x66 alpha dims the page without hiding it. Because the view
        // is neither clickable nor focusable, touches pass through to the WebView beneath.
        nightFilterView.setBackgroundColor(Color.parseColor("#660B1120"));
        nightFilterView.setClickable(false);
        nightFilterView.setFocusable(false);
        FrameLayout.LayoutParams filterParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        nightFilterView.setLayoutParams(filterParams);
        SharedPreferences prefs = getSharedPreferences("seltelio_native_prefs", MODE_PRIVATE);
        // Starting visibility comes from the stored preference, which defaults to off when the key
        // is absent.
        nightFilterView.setVisibility(prefs.getBoolean("night_cockpit_filter", false) ? View.VISIBLE : View.GONE);

        // 初始化三分构图网格叠加层
        overlayView = new RuleOfThirdsView(this, this);
        overlayView.setClickable(false);
        overlayView.setFocusable(false);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        overlayView.setLayoutParams(overlayParams);
        overlayView.setVisibility(View.GONE);

        offlineLayout = new LinearLayout(this);
        offlineLayout.setOrientation(LinearLayout.VERTICAL);
        offlineLayout.setGravity(Gravity.CENTER);
        offlineLayout.setBackgroundColor(Color.parseColor("#F0F7FF"));
        offlineLayout.setPadding(dp(24), dp(24), dp(24), dp(24));
        offlineLayout.setVisibility(View.GONE);
        offlineLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        TextView offlineTitle = new TextView(this);
        offlineTitle.setText("网络连接暂时中断");
        offlineTitle.setTextSize(18);
        offlineTitle.setTextColor(Color.parseColor("#0F172A"));
        offlineTitle.setGravity(Gravity.CENTER);

        TextView offlineDesc = new TextView(this);
        offlineDesc.setText("网络恢复后将自动重连，你也可以手动点击重试");
        offlineDesc.setTextSize(13);
        offlineDesc.setTextColor(Color.parseColor("#64748B"));
        offlineDesc.setGravity(Gravity.CENTER);
        offlineDesc.setPadding(0, dp(8), 0, dp(20));

        Button retryButton = new Button(this);
        retryButton.setText("重新加载");
        retryButton.setTextColor(Color.WHITE);
        retryButton.setBackgroundColor(Color.parseColor("#0284C7"));
        retryButton.setPadding(dp(24), dp(10), dp(24), dp(10));
        retryButton.setOnClickListener(new DismissOrReloadListener(this, 1));

        offlineLayout.addView(offlineTitle);
        offlineLayout.addView(offlineDesc);
        offlineLayout.addView(retryButton);

        // 初始化控制器
        islandController = new DynamicIslandManager(this, new ActivityRef(this));

        // Add order sets the stacking from bottom to top: WebView, offline panel, filter, grid and
        // progress bar, with the pill container added last so it sits above them all.
        rootLayout.addView(webView);
        rootLayout.addView(offlineLayout);
        rootLayout.addView(nightFilterView);
        rootLayout.addView(overlayView);
        rootLayout.addView(progressBar);

        // 构建灵动岛视图：收起时的标题行与展开后的详情面板
        DynamicIslandManager island = islandController;
        // The pill views are built here using the manager's own activity and stored in the
        // manager's fields (rootLayout, compactView, overlayView, the texts, expandedView,
        // actionText, contentLayout). The manager's methods then work with these fields.
        Activity islandActivity = island.activity;
        island.rootLayout = new FrameLayout(islandActivity);
        FrameLayout.LayoutParams islandParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL
        );
        islandParams.topMargin = island.dpToPx(6);
        island.rootLayout.setLayoutParams(islandParams);
        LinearLayout pill = new LinearLayout(islandActivity);
        pill.setOrientation(LinearLayout.VERTICAL);
        pill.setGravity(Gravity.CENTER);
        GradientDrawable pillBg = new GradientDrawable();
        pillBg.setCornerRadius(island.dpToPx(24));
        // ARGB values: a near-opaque dark fill with a faint, semi-transparent outline.
        pillBg.setColor(Color.parseColor("#F5090D16"));
        pillBg.setStroke(island.dpToPx(1), Color.parseColor("#337DD3FC"));
        pill.setBackground(pillBg);
        pill.setElevation(island.dpToPx(12));
        pill.setPadding(island.dpToPx(12), island.dpToPx(6), island.dpToPx(12), island.dpToPx(6));
        island.compactView = new LinearLayout(islandActivity);
        island.compactView.setOrientation(LinearLayout.HORIZONTAL);
        island.compactView.setGravity(Gravity.CENTER_VERTICAL);
        island.overlayView = new View(islandActivity);
        GradientDrawable dotBg = new GradientDrawable();
        dotBg.setShape(GradientDrawable.OVAL);
        dotBg.setColor(Color.parseColor("#38BDF8"));
        island.overlayView.setBackground(dotBg);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(island.dpToPx(7), island.dpToPx(7));
        dotParams.rightMargin = island.dpToPx(7);
        island.overlayView.setLayoutParams(dotParams);
        ImageView islandIcon = new ImageView(islandActivity);
        islandIcon.setImageResource(R.drawable.ic_stat_seltelio);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(island.dpToPx(14), island.dpToPx(14));
        iconParams.rightMargin = island.dpToPx(6);
        islandIcon.setLayoutParams(iconParams);
        island.titleText = new TextView(islandActivity);
        island.titleText.setText("SelteLio");
        island.titleText.setTextColor(Color.WHITE);
        island.titleText.setTextSize(11.5f);
        island.titleText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        island.compactView.addView(island.overlayView);
        island.compactView.addView(islandIcon);
        island.compactView.addView(island.titleText);
        island.expandedView = new LinearLayout(islandActivity);
        island.expandedView.setOrientation(LinearLayout.VERTICAL);
        // The expanded panel starts hidden, so only the collapsed row shows at first.
        island.expandedView.setVisibility(View.GONE);
        island.expandedView.setPadding(island.dpToPx(4), island.dpToPx(4), island.dpToPx(4), island.dpToPx(4));
        island.subtitleText = new TextView(islandActivity);
        island.subtitleText.setText("SelteLio 实时动态");
        island.subtitleText.setTextColor(Color.WHITE);
        island.subtitleText.setTextSize(13.5f);
        island.subtitleText.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        island.detailText = new TextView(islandActivity);
        island.detailText.setText("实时同步图库通知与审图待办");
        island.detailText.setTextColor(Color.parseColor("#94A3B8"));
        island.detailText.setTextSize(11.5f);
        island.detailText.setPadding(0, island.dpToPx(3), 0, island.dpToPx(10));
        LinearLayout islandActions = new LinearLayout(islandActivity);
        islandActions.setOrientation(LinearLayout.HORIZONTAL);
        island.actionText = new TextView(islandActivity);
        island.actionText.setText("查看详情");
        island.actionText.setTextColor(Color.parseColor("#0F172A"));
        island.actionText.setTextSize(11.5f);
        island.actionText.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        island.actionText.setGravity(Gravity.CENTER);
        island.actionText.setPadding(island.dpToPx(14), island.dpToPx(6), island.dpToPx(14), island.dpToPx(6));
        GradientDrawable detailBg = new GradientDrawable();
        // A 999 dp corner radius is larger than half of any button height here, so the background
        // draws as a full capsule.
        detailBg.setCornerRadius(island.dpToPx(999));
        detailBg.setColor(Color.parseColor("#38BDF8"));
        island.actionText.setBackground(detailBg);
        // The detail button, the overlay button and the pill itself all use
        // IslandActionClickListener with the same manager, and codes 1, 2 and 3 tell them apart.
        island.actionText.setOnClickListener(new IslandActionClickListener(island, 1));
        TextView overlayButton = new TextView(islandActivity);
        // The overlay permission is read once, here. The label is set only when the view is
        // created.
        overlayButton.setText(Settings.canDrawOverlays(islandActivity) ? "桌面岛已就绪" : "开启桌面全局岛");
        overlayButton.setTextColor(Color.parseColor("#E2E8F0"));
        overlayButton.setTextSize(11f);
        overlayButton.setGravity(Gravity.CENTER);
        overlayButton.setPadding(island.dpToPx(12), island.dpToPx(6), island.dpToPx(12), island.dpToPx(6));
        GradientDrawable overlayBg = new GradientDrawable();
        overlayBg.setCornerRadius(island.dpToPx(999));
        overlayBg.setColor(Color.parseColor("#26FFFFFF"));
        overlayButton.setBackground(overlayBg);
        LinearLayout.LayoutParams overlayButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        overlayButtonParams.leftMargin = island.dpToPx(8);
        overlayButton.setLayoutParams(overlayButtonParams);
        overlayButton.setOnClickListener(new IslandActionClickListener(island, 2));
        islandActions.addView(island.actionText);
        islandActions.addView(overlayButton);
        island.expandedView.addView(island.subtitleText);
        island.expandedView.addView(island.detailText);
        island.expandedView.addView(islandActions);
        pill.addView(island.compactView);
        pill.addView(island.expandedView);
        pill.setOnClickListener(new IslandActionClickListener(island, 3));
        island.contentLayout = pill;
        island.rootLayout.addView(pill);
        island.rootLayout.setVisibility(View.GONE);
        rootLayout.addView(island.rootLayout);

        setContentView(rootLayout);

        // Remote debugging of page content stays off for this process.
        WebView.setWebContentsDebuggingEnabled(false);

        WebSettings rawWebSettings = webView.getSettings();
        // Pages loaded from file URLs cannot read other file or cross-origin content, and the
        // WebView does not keep form or password data.
        rawWebSettings.setAllowFileAccessFromFileURLs(false);
        rawWebSettings.setAllowUniversalAccessFromFileURLs(false);
        rawWebSettings.setSaveFormData(false);
        rawWebSettings.setSavePassword(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Applied only on API 26 and later, through the helper.
            NotificationHelper.enableSafeBrowsing(rawWebSettings);
        }

        // Removes three interface names that some older WebView builds inject on their own, so
        // page script cannot reach them.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies are accepted for first-party pages only; third-party cookies are refused for
        // this WebView.
        cookieManager.setAcceptThirdPartyCookies(webView, false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadsImagesAutomatically(true);
        // Never allowing mixed content means an https page cannot load http subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        String originalUserAgent = webSettings.getUserAgentString();
        // Appends an app marker to the platform's default user agent rather than replacing it, so
        // the server can recognise requests from this app.
        webSettings.setUserAgentString(originalUserAgent + " SelteLioAndroid/1.7");

        // Exposes two Java objects to page script under these global names. Any page loaded in
        // this WebView can call their annotated methods.
        webView.addJavascriptInterface(new SecurityProfileBridge(this), "SelteLioSecureBridge");
        webView.addJavascriptInterface(new JsToolboxBridge(this), "SelteLioAppBridge");
        webView.setDownloadListener(new DownloadHandler(this));
        webView.setOnLongClickListener(new LongClickHandler(this));
        webView.setWebViewClient(new SiteWebViewClient(this));
        webView.setWebChromeClient(new SiteChromeClient(this));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later, back gestures go through the registered callback. Older
            // versions reach handleBack through onBackPressed.
            backCallback = new BackNavigationCallback(this);
            Api33Helper.registerBackCallback(getOnBackInvokedDispatcher(), backCallback);
        }

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // Follows the default network, and onDestroy unregisters this same callback.
                networkCallback = new ConnectivityCallback(this);
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            }
        } catch (Throwable ignored) {
        }

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Created here but not registered; registerShakeSensor registers it in onResume.
        shakeListener = new ShakeListener(this);

        // Two one-off startup tasks run on the main thread 450 ms and 2500 ms after creation, told
        // apart by codes 0 and 1.
        mainHandler.postDelayed(new MainActivityTask(this, 0), 450);
        mainHandler.postDelayed(new MainActivityTask(this, 1), 2500);

        // First-page priority: a validated target URL or shared images from the launching Intent,
        // then the saved WebView history, then BASE_URL. Saved history is used only when the
        // Intent yields nothing.
        String initialUrl = handleShareIntent(getIntent());
        if (initialUrl != null) {
            webView.loadUrl(initialUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(BASE_URL);
        }
    }

    /**
     * Returns a display label. It is empty when the service or capabilities are missing, the
     * offline label when no network is active, and otherwise the first match in the order Wi-Fi,
     * cellular, Ethernet. Other transports and any exception fall through to the unknown-network
     * label.
     */
    public static String getNetworkType(MainActivity activity) {
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "";
                Network net = cm.getActiveNetwork();
                if (net == null) return "离线";
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(net);
                if (capabilities == null) return "";
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "Wi-Fi";
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "蜂窝移动数据";
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "有线以太网";
        } catch (Throwable ignored) {
        }
        return "未知网络";
    }

    /**
     * Static and given the activity, so helper classes can call it from any thread; runOnUiThread
     * hands the visual change to the UI thread. A URL that fails to parse leaves the mode
     * unchanged.
     */
    public static void updateAdminMode(MainActivity activity, String url) {
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Throwable ignored) {
            return;
        }

        String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "";
        boolean isSelteLioHost = "seltelio.com.cn".equals(host) || host.endsWith(".seltelio.com.cn");
        // A missing path becomes "/", which never starts with /admin, so admin mode ends up false.
        String path = uri.getPath() != null ? uri.getPath() : "/";

        // Host matching is case-insensitive and accepts the bare domain or any subdomain. For
        // example, /admin/users yields true, while /admin/reviews/7, /admin/photos/42/original and
        // any path on another host yield false.
        boolean isAdminMode = isSelteLioHost && path.startsWith("/admin")
                && !path.startsWith("/admin/reviews")
                && !ORIGINAL_PHOTO_PATTERN.matcher(path).matches();

        if (isAdminMode != activity.adminMode) {
            activity.adminMode = isAdminMode;
            activity.runOnUiThread(new BackgroundTask2(activity, isAdminMode, 2));
        }
    }

    /**
     * Builds one launcher shortcut whose Intent names this activity explicitly, so tapping it
     * always opens MainActivity with the URL as data.
     */
    public final ShortcutInfo buildShortcut(String id, String shortLabel, String longLabel, String url, int iconRes) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), this, MainActivity.class);
        // When an instance is already on top of the task, SINGLE_TOP with CLEAR_TOP delivers the
        // Intent to onNewIntent instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // handleShareIntent reads this extra, checks it with isAllowedTargetUrl, and loads it.
        intent.putExtra("extra_target_url", url);
        return ShortcutHelper.createShortcutBuilder(this, id)
                .setShortLabel(shortLabel)
                .setLongLabel(longLabel)
                .setIcon(Icon.createWithResource(this, iconRes))
                .setIntent(intent)
                .build();
    }

    @Override
    public final void onDestroy() {
        // Cancels the poll and the sensor as onPause does, since onDestroy can follow without
        // another pause-resume cycle.
        mainHandler.removeCallbacks(pollRunnable);
        if (sensorManager != null && shakeListener != null) {
            try {
                sensorManager.unregisterListener(shakeListener);
            } catch (Throwable ignored) {
            }
        }

        if (islandController != null) {
            // Removes the pill and starts the same background sync thread that onResume starts,
            // with false and code 0.
            islandController.removeIsland();
            if (islandController != null) {
                new Thread(new BackgroundTask2(this, false, 0), "SelteLio-IslandSync").start();
            }
        }
        if (networkCallback != null) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }
            } catch (Throwable ignored) {
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        // The WebView is destroyed after all callbacks that could reach it have been unregistered,
        // and before super.onDestroy.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Stops the poll and the shake sensor so neither runs while the activity is paused;
        // onResume restarts both.
        mainHandler.removeCallbacks(pollRunnable);
        if (sensorManager != null && shakeListener != null) {
            try {
                sensorManager.unregisterListener(shakeListener);
            } catch (Throwable ignored) {
            }
        }
        // Asks the helper to save the session cookie before the activity leaves the foreground.
        NotificationHelper.saveSessionCookie(this);

        if (islandController != null) {
            // Shows the pill when the activity pauses; onResume removes it again.
            islandController.showIsland();
        }
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2001 moves on to the battery-optimisation exemption request. Code 2009 calls
        // requestLocation, which rechecks permissions itself, so a denial makes it return quietly.
        if (requestCode == 2001) {
            AppHelper.requestBatteryOptimizationExemption(this);
        } else if (requestCode == 2009) {
            requestLocation();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Integrity is checked again on every resume, not only at creation.
        if (!AppHelper.isAppIntegrityValid(this)) {
            finishAndRemoveTask();
            System.exit(0);
            return;
        }

        // Removing the runnable before posting it keeps exactly one poll pending, even when
        // onResume runs repeatedly. The first poll runs 5000 ms after resume.
        mainHandler.removeCallbacks(pollRunnable);
        mainHandler.postDelayed(pollRunnable, 5000);
        registerShakeSensor();

        if (islandController != null) {
            islandController.removeIsland();
            if (islandController != null) {
                new Thread(new BackgroundTask2(this, false, 0), "SelteLio-IslandSync").start();
            }
        }
        // Asks both home-screen widget providers to refresh each time the activity resumes.
        SelteLioWidgetProvider.requestRefresh(this);
        SelteLioReviewWidgetProvider.requestRefresh(this);
    }

    /**
     * Returns quietly until onCreate has set the manager and listener.
     */
    public final void registerShakeSensor() {
        if (sensorManager == null || shakeListener == null) return;
        // Unregisters first so repeated resumes never stack a second registration of the same
        // listener.
        if (sensorManager != null && shakeListener != null) {
            try {
                sensorManager.unregisterListener(shakeListener);
            } catch (Throwable ignored) {
            }
        }
        SharedPreferences prefs = getSharedPreferences("seltelio_native_prefs", MODE_PRIVATE);
        // Shake detection defaults to on. A device without an accelerometer skips registration.
        if (prefs.getBoolean("shake_random_enabled", true)) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    /**
     * True only for the bare domain or its www host, unlike updateAdminMode, which accepts any
     * subdomain. A null or empty URL, or any parse failure, returns false.
     */
    public final boolean isSecurityCheckinPage() {
        String url = currentUrl;
        if (url == null || url.isEmpty()) return false;
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "";
            String path = uri.getPath() != null ? uri.getPath() : "";
            // The path test is a prefix match, so /admin/security-checkin/step2 also counts.
            return ("seltelio.com.cn".equals(host) || "www.seltelio.com.cn".equals(host))
                    && path.startsWith("/admin/security-checkin");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Gets a location fix and passes it on for reverse geocoding. Any exception, such as a
     * SecurityException from the location service, is swallowed.
     */
    public final void requestLocation() {
        try {
            // At least one of fine or coarse location must be granted; otherwise the method does
            // nothing.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) return;

            // A cached fix under five minutes old skips live updates entirely and goes straight to
            // a background reverse-geocode thread.
            Location cached = getBestLastLocation();
            if (cached != null) {
                new Thread(new MainTask(this, cached, 0), "SelteLio-ReverseGeo").start();
                return;
            }

            // The one-element array is a mutable flag that the listener and the timeout task
            // share, since lambdas and inner classes cannot reassign a captured local.
            final boolean[] done = {false};
            final OneShotLocationListener oneShot = new OneShotLocationListener(this, done, locationManager);

            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, oneShot,
                        Looper.getMainLooper());
            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, oneShot,
                        Looper.getMainLooper());
            }

            // One listener is registered with each enabled provider on the main looper. The
            // timeout task gets the same flag, manager and listener and runs 11000 ms later.
            mainHandler.postDelayed(new UiTask(done, locationManager, oneShot, 2), 11000);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checks GPS, network and passive providers in that order and keeps the most accurate fix
     * under 300000 ms old. For example, a 2-minute GPS fix at 30 m beats a 1-minute network fix at
     * 500 m, and a 6-minute fix is ignored.
     */
    public final Location getBestLastLocation() {
        try {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) return null;
            Location best = null;
            long now = System.currentTimeMillis();
            for (String provider : Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER)) {
                try {
                    if (!locationManager.isProviderEnabled(provider)) continue;
                    Location location = locationManager.getLastKnownLocation(provider);
                    // Each provider is tried separately, so one provider throwing does not stop
                    // the others. Because the comparison is strict, a tie keeps the earlier
                    // provider.
                    if (location != null && (now - location.getTime()) < 5 * 60 * 1000L) {
                        if (best == null || location.getAccuracy() < best.getAccuracy()) {
                            best = location;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Geocoder.getFromLocation is a blocking call, so this method belongs on a worker thread. It
     * returns an empty string when no geocoder is present, when there is no result, or on any
     * exception.
     */
    public final String reverseGeocode(double latitude, double longitude) {
        try {
            if (!Geocoder.isPresent()) return "";
            // Locale.CHINA asks the geocoder for address text in Chinese.
            Geocoder geocoder = new Geocoder(this, Locale.CHINA);
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty()) return "";
            Address address = addresses.get(0);
            StringBuilder sb = new StringBuilder();
            // The full first address line is preferred. Without it, the admin area, locality,
            // sub-locality, thoroughfare and feature name are joined with no separators, and any
            // null part is skipped.
            if (address.getAddressLine(0) != null) {
                sb.append(address.getAddressLine(0));
            } else {
                if (address.getAdminArea() != null) sb.append(address.getAdminArea());
                if (address.getLocality() != null) sb.append(address.getLocality());
                if (address.getSubLocality() != null) sb.append(address.getSubLocality());
                if (address.getThoroughfare() != null) sb.append(address.getThoroughfare());
                if (address.getFeatureName() != null) sb.append(address.getFeatureName());
            }
            return sb.toString().trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Opens the URI in whatever app handles ACTION_VIEW. If no app can handle it, the failure is
     * ignored.
     */
    public final void openExternal(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sends plain text through the system chooser; any failure to start it is ignored.
     */
    public final void shareText(String title, String text) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(shareIntent, "分享到"));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Handles only request 1001, the file-chooser result.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1001) return;

        // The callback and camera URI are taken and cleared before any early return, so neither
        // field outlives this result.
        ValueCallback<Uri[]> callback = filePathCallback;
        filePathCallback = null;
        Uri cameraFile = cameraUri;
        cameraUri = null;

        if (callback == null) return;
        // On cancel, the reserved camera entry is deleted and null is delivered, so the page's
        // file input still gets an answer.
        if (resultCode != Activity.RESULT_OK) {
            if (cameraFile != null) {
                try {
                    getContentResolver().delete(cameraFile, null, null);
                } catch (Throwable ignored) {
                }
            }
            callback.onReceiveValue(null);
            return;
        }

        ArrayList<Uri> resultUris = new ArrayList<>();
        // A single pick in getData wins over ClipData, null URIs inside ClipData are skipped, and
        // the camera file is used only when the Intent carries neither.
        if (data != null && data.getData() != null) {
            resultUris.add(data.getData());
        } else if (data != null && data.getClipData() != null) {
            ClipData clipData = data.getClipData();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) resultUris.add(uri);
            }
        } else if (cameraFile != null) {
            resultUris.add(cameraFile);
        }

        // Deletes the camera entry when the user picked something else, for example from the
        // gallery.
        if (cameraFile != null && !resultUris.contains(cameraFile)) {
            try {
                getContentResolver().delete(cameraFile, null, null);
            } catch (Throwable ignored) {
            }
        }
        // An empty selection is reported as null rather than as an empty array.
        callback.onReceiveValue(resultUris.isEmpty() ? null : resultUris.toArray(new Uri[0]));
    }

    @Override
    public final void onBackPressed() {
        // The pre-API-33 back path shares handleBack with the gesture callback.
        handleBack();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new Intent so a later getIntent returns it. A URL is loaded only when the
        // WebView already exists.
        setIntent(intent);
        String sharedUrl = handleShareIntent(intent);
        if (sharedUrl != null && webView != null) {
            webView.loadUrl(sharedUrl);
        }
    }

    /**
     * Returns the URL to load for an Intent, or null to leave the page as it is.
     */
    public final String handleShareIntent(Intent intent) {
        if (intent == null) return null;

        // Removing the extra means the same Intent object yields the URL only once. A URL rejected
        // by isAllowedTargetUrl is dropped, and the method continues to the share checks.
        String targetUrl = intent.getStringExtra("extra_target_url");
        if (targetUrl != null && !targetUrl.isEmpty()) {
            intent.removeExtra("extra_target_url");
            if (isAllowedTargetUrl(targetUrl)) {
                return targetUrl;
            }
        }

        String action = intent.getAction();
        String type = intent.getType();
        if (type == null || !type.startsWith("image/")) return null;

        if (Intent.ACTION_SEND.equals(action)) {
            Uri uri;
            // On API 33 and later, the helper reads the stream through the type-safe extra
            // accessor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                uri = (Uri) Api33Helper.getSingleStream(intent);
            } else {
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
            if (uri == null) return null;
            pendingUris = new Uri[] { uri };
            Toast.makeText(this,
                    "已载入分享图片，点击网页「选择图片」即可直接填入",
                    Toast.LENGTH_LONG).show();
            // Resetting the action means that if this Intent object is processed again, it no
            // longer takes the share branch and does not reload the images. The upload page is
            // returned in both share cases.
            intent.setAction(Intent.ACTION_MAIN);
            return BASE_URL + "/upload";
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            List<Uri> uris;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                uris = Api33Helper.getMultipleStreams(intent);
            } else {
                uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            }
            if (uris == null || uris.isEmpty()) return null;
            pendingUris = uris.toArray(new Uri[0]);
            Toast.makeText(this,
                    "已载入 " + uris.size() + " 张分享图片，点击网页「选择图片」即可直接填入",
                    Toast.LENGTH_LONG).show();
            intent.setAction(Intent.ACTION_MAIN);
            return BASE_URL + "/upload";
        }
        return null;
    }

    /**
     * Accepts a URL that has the exact scheme and host of BASE_URL. Otherwise the URL must be
     * https with a host equal to an ALLOWED_HOSTS entry or a subdomain of one. Any exception
     * returns false.
     */
    private static boolean isAllowedTargetUrl(String url) {
        try {
            // Backslashes are rejected outright, before any parsing.
            if (url.indexOf('\\') >= 0) return false;
            Uri uri = Uri.parse(url);
            Uri base = Uri.parse(BASE_URL);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // A URL with a missing scheme or host, or with user info before the host, is rejected.
            if (scheme == null || host == null || uri.getUserInfo() != null) return false;
            host = host.toLowerCase(Locale.ROOT);
            // This branch accepts whatever scheme BASE_URL itself uses; only the other hosts are
            // forced to https.
            if (scheme.equalsIgnoreCase(base.getScheme()) && host.equalsIgnoreCase(base.getHost())) return true;
            if (!"https".equalsIgnoreCase(scheme)) return false;
            for (String allowed : ALLOWED_HOSTS) {
                // The dot prefix matters: cdn.<entry> passes, but a host that only ends with the
                // entry's text, such as x<entry>, does not.
                if (host.equals(allowed) || host.endsWith("." + allowed)) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Saves the WebView history so onCreate can restore it when no Intent supplies a page.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    /**
     * Steps back in WebView history when there is any. Otherwise it asks for a second press to
     * exit.
     */
    public final void handleBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            long now = System.currentTimeMillis();
            // For example, a press at 10000 ms shows the toast. A press at 11500 ms is 1500 ms
            // later, so it finishes the activity, while one at 12500 ms would show the toast
            // again.
            if (now - lastBackPressTime > 2000) {
                lastBackPressTime = now;
                Toast.makeText(this, "再按一次返回键退出 SelteLio", Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
        }
    }

    /**
     * Builds one icon tile with a label underneath, for a row of equal-width actions.
     */
    public final LinearLayout createActionItem(int iconRes, String title, String color, final DialogActionRunnable action) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setPadding(dp(4), dp(4), dp(4), dp(4));
        // Width 0 with weight 1 gives every tile an equal share of the parent row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        item.setLayoutParams(params);
        FrameLayout circle = new FrameLayout(this);
        LinearLayout.LayoutParams circleParams = new LinearLayout.LayoutParams(dp(50), dp(50));
        circle.setLayoutParams(circleParams);
        GradientDrawable cBg = new GradientDrawable();
        cBg.setCornerRadius(dp(16));
        // The colour string goes through Color.parseColor, so an invalid string throws
        // IllegalArgumentException.
        cBg.setColor(Color.parseColor(color));
        cBg.setStroke(dp(1), Color.parseColor("#B3FFFFFF"));
        circle.setBackground(cBg);
        ImageView iv = new ImageView(this);
        iv.setImageResource(iconRes);
        iv.setColorFilter(Color.parseColor("#0F172A"));
        FrameLayout.LayoutParams ivParams = new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER);
        iv.setLayoutParams(ivParams);
        circle.addView(iv);
        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextSize(11.5f);
        tv.setTextColor(Color.parseColor("#334155"));
        tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, dp(6), 0, 0);
        item.addView(circle);
        item.addView(tv);
        // Clicks are wrapped in RunnableClickListener with code 2; createChip uses code 1.
        item.setOnClickListener(new RunnableClickListener(action, 2));
        return item;
    }

    /**
     * Builds a capsule-shaped chip whose text, fill and outline colours depend on the selected
     * flag; it sits in a row at equal width.
     */
    public final TextView createChip(String text, boolean selected, final Runnable action) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(11.5f);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(8), dp(9), dp(8), dp(9));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tv.setLayoutParams(params);
        // Selected chips get blue text and a tinted fill with a blue outline. Unselected chips get
        // grey text on translucent white with a white outline.
        tv.setTextColor(Color.parseColor(selected ? "#0284C7" : "#475569"));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(999));
        bg.setColor(Color.parseColor(selected ? "#D9E0F2FE" : "#CCFFFFFF"));
        bg.setStroke(dp(1), Color.parseColor(selected ? "#997DD3FC" : "#FFFFFFFF"));
        tv.setBackground(bg);
        tv.setOnClickListener(new RunnableClickListener(action, 1));
        return tv;
    }

    /**
     * Converts density-independent pixels to whole pixels using the screen density.
     */
    public final int dp(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // The cast truncates. At density 2.75, dp(3) is 8.25, which becomes 8, and dp(24) is
        // exactly 66.
        return (int) (dp * density);
    }

    /**
     * Compares dotted numeric versions segment by segment and returns a negative, zero or positive
     * value. A null v2 is treated as empty.
     */
    public static int compareVersions(String v1, String v2) {
        if (v2 == null) v2 = "";
        // Every character except digits and dots is dropped, so v1.2-beta becomes 1.2. Split also
        // drops trailing empty segments, so 1.2. is read as 1.2.
        String[] parts1 = v1.replaceAll("[^0-9.]", "").split("\\.");
        String[] parts2 = v2.replaceAll("[^0-9.]", "").split("\\.");
        int count = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < count; i++) {
            // Missing or empty segments count as 0. For example, 1.7 against 1.10 compares 7 with
            // 10 and returns -1, and 1.0 against 1 returns 0. A segment too large for an int makes
            // Integer.parseInt throw NumberFormatException to the caller.
            int part1 = (i < parts1.length && !parts1[i].isEmpty()) ? Integer.parseInt(parts1[i]) : 0;
            int part2 = (i < parts2.length && !parts2[i].isEmpty()) ? Integer.parseInt(parts2[i]) : 0;
            if (part1 != part2) return Integer.compare(part1, part2);
        }
        return 0;
    }

}
