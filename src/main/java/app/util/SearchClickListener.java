/*
 * Neutral button of the registration lookup dialog: remembers the typed registration and opens
 * the site's search for it through DialogClickHandler kind 0.
 */
package app.util;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.util.Locale;

public final class SearchClickListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final SharedPreferences prefs;
    public final RegistrationQueryHandler callback;

    public SearchClickListener(EditText input, SharedPreferences prefs, RegistrationQueryHandler callback) {
        this.input = input;
        this.prefs = prefs;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String keyword = input.getText().toString().trim().toUpperCase(Locale.ROOT);
        if (!keyword.isEmpty()) {
            prefs.edit().putString("last_queried_reg", keyword).apply();
        }
        new DialogClickHandler(callback, keyword, 0).onClick(dialog, which);
    }
}
