/*
 * Plain mutable holder for a photo's registration, model, operator, thumbnail bitmap and kind.
 */
package app.util;

import android.graphics.Bitmap;

public final class PhotoInfo {
    public String registration;
    public String model;
    public String operator;
    public Bitmap thumbnail;
    public int kind;
}
