/*
 * Handles taps on a zoomable photo by delegating to a PhotoViewTarget. A single tap inside the
 * displayed image goes to the photo tap listener as fractions of the image's size. Otherwise the
 * view tap listener gets the raw coordinates. A double tap steps the zoom, centred on the tap
 * point: below medium goes to medium, medium up to maximum goes to maximum, and maximum or more
 * goes back to minimum.
 */
package io.togoto.imagezoomcrop.photoview;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoGestureListener implements GestureDetector.OnDoubleTapListener {

    private PhotoViewTarget target;

    public PhotoGestureListener(PhotoViewTarget target) {
        setTarget(target);
    }

    public void setTarget(PhotoViewTarget target) {
        this.target = target;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean result = false;
        if (target != null) {
            ImageView mImageView = target.getImageView();
            if (target.getOnPhotoTapListener() != null) {
                RectF displayRect = target.getDisplayRect();
                if (null != displayRect) {
                    final float x = e.getX(), y = e.getY();
                    // Check to see if the user tapped on the photo
                    if (displayRect.contains(x, y)) {
                        // For example, a tap at x 150 on a rect with left 100 and width 200 gives
                        // 0.25.
                        float xResult = (x - displayRect.left)
                                / displayRect.width();
                        float yResult = (y - displayRect.top)
                                / displayRect.height();
                        target.getOnPhotoTapListener()
                                .onPhotoTap(mImageView, xResult, yResult);
                        return true;
                    }
                }
            }
            // Reached when there is no photo listener or the tap missed the image; the method
            // still returns false.
            if (target.getOnViewTapListener() != null)
                target.getOnViewTapListener().onViewTap(mImageView,
                        e.getX(), e.getY());
        }
        return result;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        boolean result = false;
        if (null == target) {
            return result;
        }
        result = true;
        try {
            float scale = target.getScale();
            float x = e.getX();
            float y = e.getY();
            // For example, with medium 2 and maximum 3, scale 1 goes to 2, scale 2.5 goes to 3,
            // and scale 3 goes to the minimum.
            if (scale < target.getMediumScale()) {
                target.setScale(target.getMediumScale(), x, y, true);
            } else if (scale >= target.getMediumScale()
                    && scale < target.getMaximumScale()) {
                target.setScale(target.getMaximumScale(), x, y, true);
            } else {
                target.setScale(target.getMinimumScale(), x, y, true);
            }
        } catch (ArrayIndexOutOfBoundsException e1) {
            // ignored, the double tap still counts as handled
        }
        return result;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // Returning false leaves the follow-up events of a double-tap gesture to other handlers.
        return false;
    }
}
