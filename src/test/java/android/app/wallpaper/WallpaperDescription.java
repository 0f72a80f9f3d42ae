/*
 * Stand-in for a host class: Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 type,
 * which the SDK 35 android-all jar lacks, so without it every WallpaperManager call fails under
 * the host. The shadow only needs the type to exist.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
