package im.xinda.youdu.ui.loader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * An interface describing the contract of a drawable consumer
 */
public interface ImageTarget {
    /**
     * Set the uri for this target
     * @param uri the uri
     */
    void setUri(String uri);

    /**
     * Obtain the uri for this target
     * @return uri the uri
     */
    String getUri();

    /**
     * Set the drawable on the target
     * @param drawable the drawable to set on the target
     */
    void setDrawable(Drawable drawable);

    /**
     * isOrig tells whether the bitmap is the full-size original image.
     */
    void setBitmap2(Bitmap bitmap, boolean isOrig);

    void setSelect(boolean isSelect);
}
