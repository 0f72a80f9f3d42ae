/*
 * Static wrappers over the shortcut APIs: one creates a shortcut builder for a given id, and the
 * other replaces the app's whole set of dynamic shortcuts with the given list.
 */
package app.util;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.ArrayList;

public abstract class ShortcutHelper {
    public static ShortcutInfo.Builder createShortcutBuilder(Context ctx, String id) {
        return new ShortcutInfo.Builder(ctx, id);
    }

    public static void applyDynamicShortcuts(ShortcutManager sm, ArrayList<ShortcutInfo> shortcuts) {
        sm.setDynamicShortcuts(shortcuts);
    }
}
