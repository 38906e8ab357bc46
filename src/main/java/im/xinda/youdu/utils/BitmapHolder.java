/*
 * Holds one Bitmap and a cache switch in static fields shared across the process.
 */
package im.xinda.youdu.utils;

import android.graphics.Bitmap;

public class BitmapHolder {
    public static Bitmap bitmap;
    public static boolean cacheEnabled = false;
}
