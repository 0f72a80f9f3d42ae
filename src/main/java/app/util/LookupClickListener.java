/*
 * Serves two kinds of click: kind 0 validates an airport code from a text field and fetches its
 * METAR report on a new background thread, and any other kind closes a dialog and loads a stored
 * URL in the main activity's WebView. owner and extra are untyped and cast for each kind, so for
 * the second path owner must be a RegistrationQueryHandler and extra a one-element String array.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.seltelio.seltelio_app.MainActivity;

import java.util.Locale;

/**
 * Click listener that starts a METAR lookup or opens a URL after closing a dialog.
 */
public final class LookupClickListener implements View.OnClickListener {

    /**
     * The input field or the dialog to close.
     */
    public final KeyEvent.Callback view;

    /**
     * The activity or the callback that opens the URL.
     */
    public final Object owner;

    /**
     * The text view for the result or the URL holder.
     */
    public final Object extra;

    /**
     * Selects which action this listener performs.
     */
    public final int kind;

    /**
     * Constructs an instance of LookupClickListener.
     *
     * @param view the input field or the dialog to close.
     * @param owner the activity or the callback that opens the URL.
     * @param extra the text view for the result or the URL holder.
     * @param kind selects which action to perform.
     */
    public LookupClickListener(KeyEvent.Callback view, Object owner, Object extra, int kind) {
        this.kind = kind;
        this.view = view;
        this.owner = owner;
        this.extra = extra;
    }

    /**
     * Runs the selected action for the clicked view.
     */
    @Override
    public final void onClick(View clickedView) {
        switch (kind) {
            case 0:
                EditText input = (EditText) view;
                Activity activity = (Activity) owner;
                TextView metarRichText = (TextView) extra;
                // Input is trimmed and upper-cased before the check, so " abcd " becomes ABCD and
                // passes, while ABC or ABCD1 fail the four-character pattern and only get a toast.
                String code = input.getText().toString().trim().toUpperCase(Locale.ROOT);
                if (!code.matches("[A-Z0-9]{4}")) {
                    Toast.makeText(activity, "请输入 4 位机场 ICAO 代码", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The status text is set on the UI thread before the worker starts, so it stays
                // visible until the task reports a result.
                metarRichText.setText("正在获取 " + code + " 最新 METAR 报文…");
                // A handler on the main looper is given to the task so the worker thread can post
                // its result back to the UI thread.
                Handler uiHandler = new Handler(Looper.getMainLooper());
                new Thread(new BackgroundTask(code, uiHandler, activity, metarRichText, 0), "SkyLens-Metar").start();
                break;

            default:
                Dialog dialog = (Dialog) view;
                RegistrationQueryHandler callback = (RegistrationQueryHandler) owner;
                String[] entryUrl = (String[]) extra;
                dialog.dismiss();
                // Element 0 is read at click time, so any change made to the array after this
                // listener was built is used.
                String url = entryUrl[0];
                // Both handler modes load the URL in the activity's WebView.
                int mode = callback.mode;
                MainActivity host = callback.activity;
                switch (mode) {
                    case 0:
                        host.webView.loadUrl(url);
                        break;
                    default:
                        host.webView.loadUrl(url);
                        break;
                }
                break;
        }
    }
}
