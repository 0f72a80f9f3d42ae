/*
 * Plain mutable holder for a label, an enabled flag, width, height and rotation.
 */
package app.util;

public final class CacheState {
    public String label;
    public boolean enabled;
    public int height;
    public int rotation;
    public int width;
}
