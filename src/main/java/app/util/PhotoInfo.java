/*
 * Plain mutable holder for a photo's registration, detail page url, subtitle, thumbnail bitmap and
 * approved count.
 */
package app.util;

import android.graphics.Bitmap;

public final class PhotoInfo {
    public String registration;
    public String url;
    public String subtitle;
    public Bitmap thumbnail;
    public int approvedCount;
}
