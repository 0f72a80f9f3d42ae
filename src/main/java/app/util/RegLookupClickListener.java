/*
 * Handles the confirm button of a registration lookup dialog: it normalizes the typed
 * registration, remembers it in preferences and starts a BackgroundTask on a new thread that reports
 * back through the callback. An empty entry only produces a toast, storing and starting nothing.
 */
package app.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.seltelio.seltelio_app.MainActivity;

import java.util.Locale;

/**
 * Dialog click listener that stores the entered registration and starts its lookup.
 */
public final class RegLookupClickListener implements DialogInterface.OnClickListener {

    /**
     * The field holding the registration number.
     */
    public final EditText input;

    /**
     * The activity showing the dialog.
     */
    public final Activity activity;

    /**
     * The preferences storing the last queried registration.
     */
    public final SharedPreferences prefs;

    /**
     * The callback receiving the lookup result.
     */
    public final RegistrationQueryHandler callback;

    /**
     * Constructs an instance of RegLookupClickListener.
     *
     * @param input the field holding the registration number.
     * @param activity the activity showing the dialog.
     * @param prefs the preferences storing the last queried registration.
     * @param callback the callback receiving the lookup result.
     */
    public RegLookupClickListener(EditText input, MainActivity activity, SharedPreferences prefs, RegistrationQueryHandler callback) {
        this.input = input;
        this.activity = activity;
        this.prefs = prefs;
        this.callback = callback;
    }

    /**
     * Validates the input and starts the lookup on a background thread.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity activity = this.activity;
        RegistrationQueryHandler callback = this.callback;
        // Trimming and upper-casing mean " b-1234 " is stored and queried as B-1234, and input of
        // only whitespace counts as empty.
        String keyword = input.getText().toString().trim().toUpperCase(Locale.ROOT);
        if (keyword.isEmpty()) {
            Toast.makeText(activity, "请输入注册号", Toast.LENGTH_SHORT).show();
        } else {
            // The keyword is saved before the lookup starts, so it is kept even if the lookup
            // later fails.
            prefs.edit().putString("last_queried_reg", keyword).apply();
            Toast.makeText(activity, "正在查询 " + keyword + " 档案…", Toast.LENGTH_SHORT).show();
            // The handler is bound to the main looper so the task can deliver its result on the UI
            // thread; mode 1 here differs from the 0 used for the METAR lookup.
            Handler handler = new Handler(Looper.getMainLooper());
            new Thread(new BackgroundTask(keyword, handler, activity, callback, 1), "SkyLens-RegLookup").start();
        }
    }
}
