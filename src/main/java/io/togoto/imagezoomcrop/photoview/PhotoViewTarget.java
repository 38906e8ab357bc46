package io.togoto.imagezoomcrop.photoview;

import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

/**
 * The zoomable view a {@link PhotoGestureListener} reports taps to and changes the zoom of.
 */
public interface PhotoViewTarget {

    ImageView getImageView();

    OnPhotoTapListener getOnPhotoTapListener();

    OnViewTapListener getOnViewTapListener();

    /**
     * The rect the photo is drawn in, in view coordinates, or null when there is no photo.
     */
    RectF getDisplayRect();

    float getScale();

    float getMinimumScale();

    float getMediumScale();

    float getMaximumScale();

    /**
     * Zooms to the given scale around the focal point, animated when asked.
     */
    void setScale(float scale, float focalX, float focalY, boolean animate);

    /**
     * Told of a tap on the photo, with the position as a fraction (0 to 1) of the photo's size.
     */
    interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    /**
     * Told of a tap on the view outside the photo, with the position in view coordinates.
     */
    interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }
}
