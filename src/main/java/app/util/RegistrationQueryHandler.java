/*
 * Holds an activity and a mode value behind the DialogContext interface and defines no behavior of
 * its own.
 */
package app.util;

import cn.com.seltelio.seltelio_app.MainActivity;

public final class RegistrationQueryHandler implements DialogContext {
    public final int mode;
    public final MainActivity activity;

    public RegistrationQueryHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
