package im.xinda.youdu.graphics;

import android.graphics.Bitmap;

/**
 * Holds the watermark tile, drawn once and shared by the views that show it.
 */
public class ImagePresenter {
    public static Bitmap WaterMarker;
}
