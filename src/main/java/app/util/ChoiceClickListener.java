/*
 * Responds to dialog clicks in one of three ways chosen by kind. Kinds 0 and 1 treat data as a
 * list of Runnables and run the one at the clicked index, while any other kind treats data as an
 * ActivityRef, turns on a flag in the app's private preferences and opens the system screen for
 * granting the draw-over-other-apps permission.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import cn.com.seltelio.seltelio_app.MainActivity;

import java.util.List;

/**
 * Dialog click listener that runs the chosen list action or enables the overlay feature.
 */
public final class ChoiceClickListener implements DialogInterface.OnClickListener {

    /**
     * Selects which action this listener performs.
     */
    public final int kind;

    /**
     * The list of actions or the holder of the activity.
     */
    public final Object data;

    /**
     * Constructs an instance of ChoiceClickListener.
     *
     * @param data the list of actions or the holder of the activity.
     * @param kind selects which action to perform.
     */
    public ChoiceClickListener(Object data, int kind) {
        this.kind = kind;
        this.data = data;
    }

    /**
     * Runs the action for the clicked dialog item or button.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                List<?> choiceActions = (List<?>) data;
                // which is an item index for list dialogs but negative for the standard buttons,
                // so the bounds check turns a button click or an index past the end into a no-op;
                // each element must be a Runnable.
                if (which >= 0 && which < choiceActions.size()) {
                    ((Runnable) choiceActions.get(which)).run();
                }
                break;

            case 1:
                List<?> linkActions = (List<?>) data;
                if (which >= 0 && which < linkActions.size()) {
                    ((Runnable) linkActions.get(which)).run();
                }
                break;

            default:
                ActivityRef host = (ActivityRef) data;
                MainActivity activity = host.activity;
                // The flag is written before the permission screen opens, so it stays on even if
                // the user declines or the screen never appears; apply writes it asynchronously.
                activity.getSharedPreferences("seltelio_native_prefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("global_dynamic_island_enabled", true)
                        .apply();
                // If no activity handles this settings action, startActivity throws, and the catch
                // lets the click end with only the preference changed.
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                } catch (Throwable ignored) {
                }
                break;
        }
    }
}
