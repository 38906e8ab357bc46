/*
 * Declares one method that returns an image's bounds as a Rect.
 */
package io.togoto.imagezoomcrop.photoview;

import android.graphics.Rect;

public interface ImageBoundsProvider {

    public Rect getImageBounds();
}
