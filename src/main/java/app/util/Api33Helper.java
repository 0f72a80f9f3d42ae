/*
 * Wraps the API 33 forms of the shared-stream extras and the back-callback registration.
 */
package app.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;

/**
 * Keeps the Class-typed extra getters and OnBackInvokedDispatcher, both added in API 33, in one
 * class apart from their callers.
 */
public abstract class Api33Helper {
    public static Parcelable getSingleStream(Intent intent) {
        // The typed overload returns null when EXTRA_STREAM is missing or holds something other
        // than a Uri.
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    public static ArrayList<Uri> getMultipleStreams(Intent intent) {
        // Gives the Uri list a multi-item share puts under EXTRA_STREAM, or null when there is
        // none.
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
