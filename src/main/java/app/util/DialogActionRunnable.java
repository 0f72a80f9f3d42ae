/*
 * Runs one action from a menu dialog, picked by an integer code, on behalf of MainActivity. run()
 * switches on that code, and each branch dismisses the given dialog. A branch then toggles the
 * composition overlay, starts a background thread, loads a BASE_URL path into the WebView, or
 * builds an AlertDialog in code. The built dialogs hand their input fields, result views,
 * preferences and sensor state to listener classes that do the follow-up work. Any code outside 0
 * to 8 lands on the permission diagnosis, and because run() creates views and dialogs it must
 * execute on the UI thread.
 */
package app.util;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.PowerManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.seltelio.seltelio_app.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;

public final class DialogActionRunnable implements Runnable {
    /**
     * Branch selector for run(): 0 to 8 pick a specific action, and every other value falls
     * through to the permission and notification diagnosis.
     */
    public final int action;
    public final MainActivity activity;
    /**
     * The menu dialog that launched this action; every branch of run() dismisses it, case 0 only
     * after the toggle and all others before doing their work.
     */
    public final Dialog dialog;

    public DialogActionRunnable(MainActivity activity, Dialog dialog, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        int action = this.action;
        // Ends as 1 to show the overlay or 0 to hide it; it starts at 1 so that an overlay that is
        // not visible gets shown.
        int show = 1;
        MainActivity mainActivity = this.activity;
        Dialog dialog = this.dialog;
        switch (action) {
            case 0: {
                View overlay = mainActivity.overlayView;
                if (overlay != null) {
                    // A visible overlay sets show to 0 and is hidden with the "off" toast, while a
                    // GONE or INVISIBLE one keeps show at 1 and is shown; a null overlay skips both
                    // and only dismisses.
                    if (overlay.getVisibility() == View.VISIBLE) {
                        show = 0;
                    }
                    mainActivity.overlayView.setVisibility(show != 0 ? View.VISIBLE : View.GONE);
                    Toast.makeText(mainActivity, show != 0 ? "已开启三分构图与水平参考线" : "已关闭辅助线", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
                return;
            }
            case 1: {
                dialog.dismiss();
                // BackgroundTask2 runs on a separate thread named for the update check, so run()
                // returns without waiting for it.
                new Thread(new BackgroundTask2(mainActivity, true, 1), "SelteLio-UpdateCheck").start();
                return;
            }
            case 2: {
                dialog.dismiss();
                mainActivity.webView.loadUrl(MainActivity.BASE_URL + "/qr-scan");
                return;
            }
            case 3: {
                dialog.dismiss();
                // One query context is shared by both dialog buttons below, so they act on the
                // same activity.
                RegistrationQueryHandler regCtx = new RegistrationQueryHandler(mainActivity, 0);
                SharedPreferences prefs = mainActivity.getSharedPreferences("seltelio_native_prefs", Context.MODE_PRIVATE);
                int pad = AppHelper.dpToPx(mainActivity, 18);
                LinearLayout container = new LinearLayout(mainActivity);
                container.setOrientation(LinearLayout.VERTICAL);
                container.setPadding(pad, AppHelper.dpToPx(mainActivity, 10), pad, 0);
                EditText input = new EditText(mainActivity);
                input.setHint("输入飞机注册号，如 B-919A 或 B-6419");
                input.setSingleLine(true);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                // AllCaps upper-cases typed or pasted text and LengthFilter stops it at 16
                // characters; setFilters replaces any earlier filters, so both must be listed
                // together.
                input.setFilters(new android.text.InputFilter[] {
                    new android.text.InputFilter.AllCaps(),
                    new android.text.InputFilter.LengthFilter(16)
                });
                // Pre-fills the last saved registration, falling back to B-919A on first use; the
                // same prefs object is handed to the button listeners.
                input.setText(prefs.getString("last_queried_reg", "B-919A"));
                // Puts the cursor after the pre-filled text so the user can edit or append
                // straight away.
                input.setSelection(input.getText().length());
                container.addView(input);
                // The positive and neutral listeners both receive the input, prefs and query
                // context; the negative button has no listener and only closes the dialog.
                new AlertDialog.Builder(mainActivity)
                    .setTitle("🔎 飞机注册号档案速查")
                    .setView(container)
                    .setPositiveButton("立即查询", new RegLookupClickListener(input, mainActivity, prefs, regCtx))
                    .setNeutralButton("直接看站内图集", new SearchClickListener(input, prefs, regCtx))
                    .setNegativeButton("取消", null)
                    .show();
                return;
            }
            case 4: {
                dialog.dismiss();
                LinearLayout layLayout = new LinearLayout(mainActivity);
                layLayout.setOrientation(LinearLayout.VERTICAL);
                layLayout.setPadding(AppHelper.dpToPx(mainActivity, 20), AppHelper.dpToPx(mainActivity, 14), AppHelper.dpToPx(mainActivity, 20), AppHelper.dpToPx(mainActivity, 8));
                TextView layHint = new TextView(mainActivity);
                layHint.setText("输入 4 位机场 ICAO 四字码（或点下方常用机场）：");
                layHint.setTextSize(13f);
                layHint.setTextColor(Color.parseColor("#475569"));
                EditText layInput = new EditText(mainActivity);
                layInput.setHint("例如 ZBAA、ZSPD、ZUCK、ZGGG");
                layInput.setText("ZBAA");
                layInput.setSingleLine(true);
                layInput.setAllCaps(true);
                // Limits input to four characters, the length of an ICAO code.
                layInput.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(4)});
                LinearLayout chipsRow = new LinearLayout(mainActivity);
                chipsRow.setOrientation(LinearLayout.HORIZONTAL);
                chipsRow.setPadding(0, AppHelper.dpToPx(mainActivity, 8), 0, AppHelper.dpToPx(mainActivity, 6));
                // Offered as one-tap chips; each chip's ViewClickHandler is given layInput and
                // that chip's own code.
                String[] quickAirports = {"ZBAA", "ZSPD", "ZGGG", "ZUCK", "ZUUU"};
                for (String apCode : quickAirports) {
                    TextView chip = new TextView(mainActivity);
                    chip.setText(apCode);
                    chip.setTextSize(11.5f);
                    chip.setTextColor(Color.parseColor("#0284C7"));
                    chip.setPadding(AppHelper.dpToPx(mainActivity, 10), AppHelper.dpToPx(mainActivity, 5), AppHelper.dpToPx(mainActivity, 10), AppHelper.dpToPx(mainActivity, 5));
                    GradientDrawable chipBg = new GradientDrawable();
                    // A radius far larger than any chip's height rounds both ends fully, giving a
                    // pill shape.
                    chipBg.setCornerRadius(AppHelper.dpToPx(mainActivity, 999));
                    chipBg.setColor(Color.parseColor("#E0F2FE"));
                    chip.setBackground(chipBg);
                    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The right margin spaces the chips apart; the last chip carries it too.
                    cp.rightMargin = AppHelper.dpToPx(mainActivity, 6);
                    chip.setLayoutParams(cp);
                    chip.setOnClickListener(new ViewClickHandler(layInput, apCode, 0));
                    chipsRow.addView(chip);
                }
                // Starts with usage text and is passed to the query listener together with the
                // input field.
                TextView layResult = new TextView(mainActivity);
                layResult.setText("点击「查询实时报」获取最新机场风向与跑道天气。");
                layResult.setTextSize(12.5f);
                layResult.setTextColor(Color.parseColor("#1E293B"));
                layResult.setPadding(0, AppHelper.dpToPx(mainActivity, 8), 0, AppHelper.dpToPx(mainActivity, 4));
                layLayout.addView(layHint);
                layLayout.addView(layInput);
                layLayout.addView(chipsRow);
                layLayout.addView(layResult);
                AlertDialog layDlg = new AlertDialog.Builder(mainActivity)
                    .setTitle("🛫 机场 METAR 实时航空天气")
                    .setView(layLayout)
                    .setPositiveButton("查询实时报", null)
                    .setNegativeButton("关闭", null)
                    .create();
                layDlg.show();
                // The listener is set after show() so the dialog stays open while querying
                layDlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                    new LookupClickListener(layInput, mainActivity, layResult, 0));
                return;
            }
            case 5: {
                dialog.dismiss();
                // Beijing coordinates are the fallback when permission is missing, no cached fix
                // exists, or the lookup throws.
                double latGoden = 39.9042;
                double lngGoden = 116.4074;
                String locName = "默认参考（北京首都）";
                try {
                    // Either fine or coarse permission is enough to read a cached fix; no new
                    // location request is made, so the fix can be stale or absent.
                    if (mainActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED 
                        || mainActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        LocationManager lm = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);
                        if (lm != null) {
                            android.location.Location gpsLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            android.location.Location netLoc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            // A cached GPS fix wins over a network fix; with neither, the defaults
                            // and default label stay.
                            android.location.Location bestLoc = gpsLoc != null ? gpsLoc : netLoc;
                            if (bestLoc != null) {
                                latGoden = bestLoc.getLatitude();
                                lngGoden = bestLoc.getLongitude();
                                // Locale.US keeps a dot as the decimal separator, and two decimals
                                // turn a latitude of 31.2304 into 31.23.
                                locName = String.format(java.util.Locale.US, "当前定位 (%.2f°, %.2f°)", latGoden, lngGoden);
                            }
                        }
                    }
                } catch (Throwable ignored) {}

                Calendar calGoden = Calendar.getInstance();
                int dayOfYear = calGoden.get(Calendar.DAY_OF_YEAR);
                // getOffset includes daylight saving for this instant; dividing milliseconds by
                // 3600000.0 gives hours, so UTC+8 yields 28800000 / 3600000.0 = 8.0 and UTC+5:30
                // yields 5.5.
                double currentOffsetHours = calGoden.getTimeZone().getOffset(calGoden.getTimeInMillis()) / 3600000.0;
                // Solar zenith angles: 90.833° sunrise/sunset, 84° end/start of golden light, 96° end of blue hour
                double sunriseMin = AppHelper.calculateSunEventMinutes(dayOfYear, latGoden, lngGoden, currentOffsetHours, true, 90.833);
                double sunsetMin = AppHelper.calculateSunEventMinutes(dayOfYear, latGoden, lngGoden, currentOffsetHours, false, 90.833);
                double goldenHrMorningEndMin = AppHelper.calculateSunEventMinutes(dayOfYear, latGoden, lngGoden, currentOffsetHours, true, 84.0);
                double goldenHrEveningStartMin = AppHelper.calculateSunEventMinutes(dayOfYear, latGoden, lngGoden, currentOffsetHours, false, 84.0);
                double blueHourEndMin = AppHelper.calculateSunEventMinutes(dayOfYear, latGoden, lngGoden, currentOffsetHours, false, 96.0);
                // Each band is built from a pair of events: morning golden runs from sunrise to
                // the rising 84° time, evening golden from the setting 84° time to sunset, and
                // blue hour from sunset to the setting 96° time.
                StringBuilder sbGolden = new StringBuilder();
                sbGolden.append("计算位置：").append(locName).append("\n");
                // Calendar.MONTH counts from 0, so +1 gives the calendar month, and %02d pads it,
                // e.g. index 2 prints 03.
                sbGolden.append("日期：").append(String.format(java.util.Locale.US, "%d-%02d-%02d", calGoden.get(Calendar.YEAR), calGoden.get(Calendar.MONTH) + 1, calGoden.get(Calendar.DAY_OF_MONTH))).append("\n\n");
                sbGolden.append("🌄 今日日出：").append(AppHelper.formatMinutesAsTime(sunriseMin)).append("\n");
                sbGolden.append("✨ 早黄金光线：").append(AppHelper.formatMinutesAsTime(sunriseMin)).append(" ~ ").append(AppHelper.formatMinutesAsTime(goldenHrMorningEndMin)).append("\n\n");
                sbGolden.append("✨ 晚黄金光线：").append(AppHelper.formatMinutesAsTime(goldenHrEveningStartMin)).append(" ~ ").append(AppHelper.formatMinutesAsTime(sunsetMin)).append("\n");
                sbGolden.append("🌇 今日日落：").append(AppHelper.formatMinutesAsTime(sunsetMin)).append("\n");
                sbGolden.append("🌌 晚蓝调时刻：").append(AppHelper.formatMinutesAsTime(sunsetMin)).append(" ~ ").append(AppHelper.formatMinutesAsTime(blueHourEndMin)).append("\n\n");
                sbGolden.append("提示：黄金时刻太阳仰角低（0°~6°），机身受光柔和、金属拉丝与晚霞反光最出片。");
                new AlertDialog.Builder(mainActivity)
                    .setTitle("🌅 拍机黄金光线时刻表")
                    .setMessage(sbGolden.toString())
                    .setPositiveButton("知道了", null)
                    .show();
                return;
            }
            case 6: {
                dialog.dismiss();
                // getSystemService can return null when the service is absent, and then a toast
                // replaces the HUD.
                SensorManager sm = (SensorManager) mainActivity.getSystemService(Context.SENSOR_SERVICE);
                if (sm == null) {
                    Toast.makeText(mainActivity, "当前设备不支持传感器服务", Toast.LENGTH_SHORT).show();
                } else {
                    int pad = AppHelper.dpToPx(mainActivity, 20);
                    LinearLayout layout = new LinearLayout(mainActivity);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setBackgroundColor(Color.parseColor("#0F172A"));
                    layout.setPadding(pad, pad, pad, pad);
                    TextView tvHeading = new TextView(mainActivity);
                    tvHeading.setTextColor(Color.parseColor("#38BDF8"));
                    tvHeading.setTextSize(26);
                    tvHeading.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                    tvHeading.setGravity(Gravity.CENTER);
                    tvHeading.setText("HDG ---°");
                    TextView tvTaxiwayHint = new TextView(mainActivity);
                    tvTaxiwayHint.setTextColor(Color.parseColor("#F8FAFC"));
                    tvTaxiwayHint.setTextSize(14);
                    tvTaxiwayHint.setGravity(Gravity.CENTER);
                    tvTaxiwayHint.setPadding(0, AppHelper.dpToPx(mainActivity, 8), 0, AppHelper.dpToPx(mainActivity, 8));
                    tvTaxiwayHint.setText("正在校准磁罗盘…请平放或朝向跑道方向");
                    TextView tvAltitude = new TextView(mainActivity);
                    tvAltitude.setTextColor(Color.parseColor("#34D399"));
                    tvAltitude.setTextSize(13);
                    tvAltitude.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
                    tvAltitude.setGravity(Gravity.CENTER);
                    // Looked up before the other sensors so the altitude line can say at once
                    // whether a barometer exists.
                    Sensor pressSensor = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
                    tvAltitude.setText(pressSensor != null ? "QNH 读取中…" : "气压计：当前手机未配备气压传感器");
                    TextView tvShootingTip = new TextView(mainActivity);
                    tvShootingTip.setTextColor(Color.parseColor("#FBBF24"));
                    tvShootingTip.setTextSize(12);
                    tvShootingTip.setGravity(Gravity.CENTER);
                    tvShootingTip.setPadding(0, AppHelper.dpToPx(mainActivity, 10), 0, 0);
                    Calendar nowCal = Calendar.getInstance();
                    int currentHour = nowCal.get(Calendar.HOUR_OF_DAY);
                    String shootingSuggestion;
                    // Bands by local hour: 6–9 morning, 10–13 midday, 14–18 afternoon, and
                    // anything else (19–23 and 0–5) night; e.g. 14:30 gives hour 14 and the
                    // east-facing afternoon tip, which is fixed when the dialog opens.
                    if (currentHour >= 6 && currentHour < 10) {
                        shootingSuggestion = "☀️ 早间机位提示：太阳偏东，面朝西侧（HDG 240°~300°）拍机更易顺光";
                    } else if (currentHour >= 10 && currentHour < 14) {
                        shootingSuggestion = "☀️ 正午机位提示：太阳偏南高顶光，面朝北侧（HDG 330°~030°）机身受光更均匀";
                    } else if (currentHour >= 14 && currentHour < 19) {
                        shootingSuggestion = "🌇 午后黄金时刻：太阳偏西，面朝东侧（HDG 060°~120°）最易拍出暖调顺光大片";
                    } else {
                        shootingSuggestion = "🌙 夜间拍机提示：建议使用大光圈并降低快门速度尝试摇拍拉丝";
                    }
                    tvShootingTip.setText(shootingSuggestion);
                    layout.addView(tvHeading);
                    layout.addView(tvTaxiwayHint);
                    layout.addView(tvAltitude);
                    layout.addView(tvShootingTip);
                    // Readings and flags are arrays the listener holds by reference, so it can
                    // update them in place across separate sensor callbacks; the one-element
                    // boolean arrays serve as mutable has-reading flags, rotationMatrix holds a
                    // 3×3 matrix in 9 floats, and orientationAngles holds three angles.
                    float[] gravityVal = new float[3];
                    float[] magneticVal = new float[3];
                    boolean[] hasGravity = {false};
                    boolean[] hasMagnetic = {false};
                    float[] rotationMatrix = new float[9];
                    float[] orientationAngles = new float[3];
                    FlightSensorListener listener = new FlightSensorListener(gravityVal, hasGravity, magneticVal, hasMagnetic, tvAltitude, rotationMatrix, orientationAngles, tvHeading, tvTaxiwayHint);
                    Sensor accelSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    Sensor magSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                    // Each sensor is registered only if the device has it, and the same listener
                    // object receives events from every registered sensor.
                    if (accelSensor != null) sm.registerListener(listener, accelSensor, SensorManager.SENSOR_DELAY_UI);
                    if (magSensor != null) sm.registerListener(listener, magSensor, SensorManager.SENSOR_DELAY_UI);
                    if (pressSensor != null) sm.registerListener(listener, pressSensor, SensorManager.SENSOR_DELAY_UI);
                    AlertDialog compassDialog = new AlertDialog.Builder(mainActivity)
                            .setTitle("🧭 拍机雷达罗盘 & 气压高度 HUD")
                            .setView(layout)
                            .setPositiveButton("关闭仪表", null)
                            .create();
                    // The dismiss handler gets the same manager and listener registered above; it
                    // is set before show(), so any way of closing the dialog, by button or back,
                    // reaches it.
                    compassDialog.setOnDismissListener(new SensorDismissListener(sm, listener));
                    compassDialog.show();
                }
                return;
            }
            case 7: {
                dialog.dismiss();
                String[] widgetOptions = {
                    "📸 SelteLio 每日精选（航空大图卡片）",
                    "🛫 SelteLio 审图队列（剩余待审图片看板）"
                };
                new AlertDialog.Builder(mainActivity)
                    .setTitle("🧩 选择要添加到桌面的小组件")
                    .setItems(widgetOptions, new WidgetDialogListener(mainActivity, 0))
                    .setNegativeButton("取消", null)
                    .show();
                return;
            }
            case 8: {
                dialog.dismiss();
                Context appCtx = mainActivity.getApplicationContext();
                // The poll runs on its own named thread with the application context, while the
                // notifications page loads in the WebView without waiting for it.
                new Thread(new MainActionRunnable(mainActivity, appCtx, true), "SelteLio-ManualPoll").start();
                mainActivity.webView.loadUrl(MainActivity.BASE_URL + "/notifications");
                return;
            }
            default: {
                dialog.dismiss();
                boolean notGranted;
                // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below
                // that it counts as granted.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    notGranted = mainActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
                } else {
                    notGranted = false;
                }
                boolean granted = !notGranted;
                boolean imagesGranted;
                // Image access is checked as READ_MEDIA_IMAGES from API 33 and as
                // READ_EXTERNAL_STORAGE before it.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    imagesGranted = mainActivity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
                } else {
                    imagesGranted = mainActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                }
                boolean camGranted = mainActivity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                boolean locGranted = mainActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || mainActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean batteryIgnored;
                PowerManager pm = (PowerManager) mainActivity.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    batteryIgnored = pm.isIgnoringBatteryOptimizations(mainActivity.getPackageName());
                } else {
                    // Without a PowerManager the exemption counts as granted, so the status shows
                    // it enabled and no battery button is offered.
                    batteryIgnored = true;
                }
                String status = new StringBuilder().append("🔔 系统通知栏推送：").append(granted ? "✅ 已开启" : "⏳ 未授权").append("\n\n📍 精确位置（管理员安全核验）：").append(locGranted ? "✅ 已开启" : "⏳ 未授权").append("\n\n🖼️ 相册选图与保存照片：").append(imagesGranted ? "✅ 已开启" : "⏳ 未授权").append("\n\n📷 相机直拍投稿：").append(camGranted ? "✅ 已开启" : "⏳ 未授权").append("\n\n🔋 后台消息保活（免省电拦截）：").append(batteryIgnored ? "✅ 已开启" : "⏳ 未开启").toString();
                // The missing list comes from AppHelper, separately from the checks above, so the
                // status text and the request button rest on two sources.
                ArrayList<String> missing = AppHelper.getMissingPermissions(mainActivity);
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity)
                        .setTitle("🛡️ 权限与通知状态诊断")
                        .setMessage(status)
                        .setNeutralButton("系统应用设置", new PermissionActionListener(mainActivity, 1))
                        .setNegativeButton("关闭", null);
                // At most one positive button: missing permissions take priority, then a missing
                // battery exemption, and with both satisfied no positive button is shown.
                if (!missing.isEmpty()) {
                    builder.setPositiveButton("一键申请缺失权限", new DialogClickHandler(mainActivity, missing, 2));
                } else if (!batteryIgnored) {
                    builder.setPositiveButton("开启后台通知保活", new PermissionActionListener(mainActivity, 2));
                }
                builder.show();
                return;
            }
        }
    }
}
