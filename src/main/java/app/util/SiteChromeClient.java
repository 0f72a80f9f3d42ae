/*
 * Supplies WebView browser-side callbacks for MainActivity. It gates geolocation and media
 * permission prompts by origin, drives the progress bar, and runs the file picker. Permissions go
 * only to https origins whose host is one of two fixed names, and media requests that pass are
 * granted on activity.mainHandler through DispatchRunnable kind 0. File selection stores the
 * page's callback in activity.filePathCallback. Unless pending shared URIs can be returned at
 * once, it launches a chooser with request code 1001, which may also offer a camera capture whose
 * target URI is kept in activity.cameraUri.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import cn.com.seltelio.seltelio_app.MainActivity;

import java.util.Locale;

public final class SiteChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public SiteChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (isSiteOrigin(origin)) {
            // retain is false, so the decision is not remembered and the next request from that
            // origin prompts again.
            callback.invoke(origin, true, false);
        } else {
            callback.invoke(origin, false, false);
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (request == null) return;
        Uri originUri = request.getOrigin();
        // A null origin becomes empty, which isSiteOrigin rejects.
        String origin = originUri != null ? originUri.toString() : "";
        if (!isSiteOrigin(origin)) {
            // Denying answers the request at once, so the page is not left waiting.
            request.deny();
            return;
        }
        // Granting is posted to the main handler instead of being done inline; DispatchRunnable
        // then grants every requested resource.
        activity.mainHandler.post(new DispatchRunnable(request, 0));
    }

    /**
     * Accepts https only, with the host equal to one of two names (a bare host and its www form);
     * other subdomains and http fail. Case is ignored because both scheme and host are lower-cased
     * first.
     */
    private static boolean isSiteOrigin(String origin) {
        if (origin == null || origin.isEmpty()) return false;
        Uri uri = Uri.parse(origin);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Uri.parse does not reject malformed input, so an origin with no scheme or host is
        // filtered here.
        if (scheme == null || host == null) return false;
        if (!"https".equals(scheme.toLowerCase(Locale.ROOT))) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("aerolume.example") || host.equals("www.aerolume.example");
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Values 1 to 99 show the bar at that value; 0 and 100 hide it, so it disappears once
        // loading completes.
        if (newProgress >= 1 && newProgress <= 99) {
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.progressBar.setProgress(newProgress);
        } else {
            activity.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> incomingCallback, FileChooserParams params) {
        // Any earlier callback still pending is answered with null first, since WebView expects
        // every chooser callback to receive a value.
        if (activity.filePathCallback != null) activity.filePathCallback.onReceiveValue(null);
        activity.filePathCallback = incomingCallback;
        
        // Images shared into the app are handed over directly
        if (activity.pendingUris != null && activity.pendingUris.length > 0) {
            Uri[] uris = activity.pendingUris;
            activity.pendingUris = null;
            activity.filePathCallback = null;
            incomingCallback.onReceiveValue(uris);
            Toast.makeText(activity, "已自动填入分享的图片", Toast.LENGTH_SHORT).show();
            return true;
        }

        boolean imageOnly = false;
        boolean multiple = false;
        if (params != null) {
            String[] accepts = params.getAcceptTypes();
            if (accepts != null) {
                for (String type : accepts) {
                    if (type != null && type.toLowerCase(Locale.ROOT).contains("image")) {
                        imageOnly = true;
                        break;
                    }
                }
            }
            multiple = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
        }

        // CATEGORY_OPENABLE limits results to content that can be opened as a stream.
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType(imageOnly ? "image/*" : "*/*");
        if (multiple) {
            contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent chooser = Intent.createChooser(contentIntent, "选择照片或直接拍摄");
        if (imageOnly) {
            Intent cameraIntent;
            try {
                ContentValues values = new ContentValues();
                // The timestamp keeps each capture's display name distinct.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, "Aerolume_" + System.currentTimeMillis() + ".jpg");
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                // RELATIVE_PATH exists only from API 29; older versions use the default images
                // location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Aerolume");
                }
                // Inserting first reserves a MediaStore entry whose URI the camera app writes into
                // through EXTRA_OUTPUT.
                Uri photoUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (photoUri != null) {
                    activity.cameraUri = photoUri;
                    cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    if (cameraIntent.resolveActivity(activity.getPackageManager()) == null) {
                        // No camera app: remove the empty MediaStore entry again
                        activity.getContentResolver().delete(photoUri, null, null);
                        activity.cameraUri = null;
                        cameraIntent = null;
                    }
                } else {
                    cameraIntent = null;
                }
            } catch (Throwable e) {
                // Any failure while preparing the capture drops only the camera option, not the
                // whole picker.
                activity.cameraUri = null;
                cameraIntent = null;
            }
            if (cameraIntent != null) {
                // The camera intent appears as an extra entry next to the content pickers.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
            }
        }

        try {
            // Request code 1001 identifies this result when it comes back to the activity.
            activity.startActivityForResult(chooser, 1001);
            return true;
        } catch (ActivityNotFoundException e) {
            // With no app for the chooser, the callback gets null so the page's file input resets,
            // and false is returned.
            activity.cameraUri = null;
            if (activity.filePathCallback != null) {
                activity.filePathCallback.onReceiveValue(null);
                activity.filePathCallback = null;
            }
            Toast.makeText(activity, "未找到可用的相册或文件管理器", Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
