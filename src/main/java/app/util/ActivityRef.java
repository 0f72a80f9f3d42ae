/*
 * Holds a single MainActivity reference given at construction and has no other behaviour.
 */
package app.util;

import cn.com.seltelio.seltelio_app.MainActivity;

public final class ActivityRef {
    public final MainActivity activity;

    public ActivityRef(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
