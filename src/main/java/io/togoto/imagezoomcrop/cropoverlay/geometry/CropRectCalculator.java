/*
 * computeCropRect reads the pixel sizes of the bitmap and the view and passes them to fitCropRect.
 * That method works out the scaled size and the centring offsets. An image that already fits keeps
 * its own size rather than being enlarged.
 */
package io.togoto.imagezoomcrop.cropoverlay.geometry;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

/**
 * Computes the rectangle an image occupies when scaled down (keeping its aspect ratio)
 * to fit inside a view and centred in it.
 */
public class CropRectCalculator {

    public static Rect computeCropRect(Bitmap bitmap, View canvas) {
        return fitCropRect(bitmap.getWidth(), bitmap.getHeight(), canvas.getWidth(), canvas.getHeight());
    }

    private static Rect fitCropRect(int imageWidth, int imageHeight, int canvasWidth, int canvasHeight) {
        // Infinity marks an axis that needs no shrinking, so the smaller finite ratio, which
        // belongs to the tighter axis, decides the scale.
        double wRatio = Double.POSITIVE_INFINITY;
        double hRatio = Double.POSITIVE_INFINITY;
        if (canvasWidth < imageWidth) {
            wRatio = (double) canvasWidth / (double) imageWidth;
        }
        if (canvasHeight < imageHeight) {
            hRatio = (double) canvasHeight / (double) imageHeight;
        }
        double realImageWidth;
        double realImageHeight;
        if (wRatio == Double.POSITIVE_INFINITY && hRatio == Double.POSITIVE_INFINITY) {
            realImageWidth = imageWidth;
            realImageHeight = imageHeight;
        } else if (wRatio <= hRatio) {
            realImageWidth = canvasWidth;
            realImageHeight = realImageWidth * imageHeight / imageWidth;
        } else {
            realImageHeight = canvasHeight;
            realImageWidth = realImageHeight * imageWidth / imageHeight;
        }

        int leftOffset;
        int topOffset = 0;
        // The first two branches pick the side that was fitted exactly to the view. The third
        // centres an unscaled image on both axes.
        if (realImageWidth == canvasWidth) {
            topOffset = (int) Math.round((canvasHeight - realImageHeight) / 2);
            leftOffset = 0;
        } else if (realImageHeight == canvasHeight) {
            leftOffset = (int) Math.round((canvasWidth - realImageWidth) / 2);
            topOffset = 0;
        } else {
            topOffset = (int) Math.round((canvasHeight - realImageHeight) / 2);
            leftOffset = (int) Math.round((canvasWidth - realImageWidth) / 2);
        }
        // Ceil keeps a fractional scaled size from losing its last pixel column or row.
        return new Rect(leftOffset, topOffset, leftOffset + (int) Math.ceil(realImageWidth), topOffset + (int) Math.ceil(realImageHeight));
    }
}
