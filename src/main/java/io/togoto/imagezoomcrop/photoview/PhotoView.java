package io.togoto.imagezoomcrop.photoview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import io.togoto.imagezoomcrop.cropoverlay.geometry.CropRectCalculator;

/**
 * An ImageView that zooms with a pinch or a double tap and pans with a drag, and crops the part of
 * the image shown inside the bounds an {@link ImageBoundsProvider} gives.
 * <p>
 * At scale 1 the image is drawn in the rect {@link CropRectCalculator} computes for this view:
 * scaled down to fit and centred. Scales are relative to that. While the image is larger than the
 * bounds it is kept covering them; while smaller it is centred on them. The bounds are read in
 * this view's coordinates, so the provider's view is expected to lie exactly over this one.
 */
public class PhotoView extends ImageView implements PhotoViewTarget, PhotoViewMarker {

    private static final long ZOOM_DURATION = 200;

    /**
     * Maps the drawable to its fitted rect in the view.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * The user's zoom and pan on top of the base matrix.
     */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] matrixValues = new float[9];

    private float minScale = 1.0f;
    private float midScale = 2.0f;
    private float maxScale = 3.0f;

    private ImageBoundsProvider imageBoundsListener;
    private OnPhotoTapListener onPhotoTapListener;
    private OnViewTapListener onViewTapListener;

    /**
     * A drawable whose minimum scale was asked for before the view and the bounds had a size.
     */
    private Drawable pendingFit;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                suppMatrix.postTranslate(-distanceX, -distanceY);
                checkAndDisplayMatrix();
                return true;
            }
        });
        gestureDetector.setOnDoubleTapListener(new PhotoGestureListener(this));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(minScale, Math.min(maxScale, getScale() * detector.getScaleFactor()));
                zoomTo(scale, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setImageBoundsListener(ImageBoundsProvider listener) {
        this.imageBoundsListener = listener;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.onPhotoTapListener = listener;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        this.onViewTapListener = listener;
    }

    @Override
    public ImageView getImageView() {
        return this;
    }

    @Override
    public OnPhotoTapListener getOnPhotoTapListener() {
        return onPhotoTapListener;
    }

    @Override
    public OnViewTapListener getOnViewTapListener() {
        return onViewTapListener;
    }

    @Override
    public float getMinimumScale() {
        return minScale;
    }

    @Override
    public float getMediumScale() {
        return midScale;
    }

    public void setMediumScale(float scale) {
        this.midScale = scale;
    }

    @Override
    public float getMaximumScale() {
        return maxScale;
    }

    public void setMaximumScale(float scale) {
        this.maxScale = scale;
    }

    /**
     * Sets the minimum scale to the smallest one at which the drawable covers the image bounds,
     * and returns it. Example: a drawable fitted to 200x100 under bounds of 150x150 gives 1.5.
     * Before layout the current minimum is returned, and the fit is made once the sizes are known.
     */
    public float setMinimumScaleToFit(Drawable drawable) {
        RectF fitted = getFittedRect(drawable);
        RectF bounds = getCropBounds();
        if (fitted == null || fitted.isEmpty() || bounds.isEmpty()) {
            pendingFit = drawable;
            return minScale;
        }
        pendingFit = null;
        minScale = Math.max(bounds.width() / fitted.width(), bounds.height() / fitted.height());
        return minScale;
    }

    @Override
    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    public void setScale(float scale) {
        setScale(scale, getWidth() / 2f, getHeight() / 2f, false);
    }

    @Override
    public void setScale(float scale, final float focalX, final float focalY, boolean animate) {
        if (!animate) {
            zoomTo(scale, focalX, focalY);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(getScale(), scale);
        animator.setDuration(ZOOM_DURATION);
        animator.addUpdateListener(animation -> zoomTo((Float) animation.getAnimatedValue(), focalX, focalY));
        animator.start();
    }

    @Override
    public RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getDrawMatrix().mapRect(rect);
        return rect;
    }

    /**
     * Returns the part of the view inside the image bounds, as drawn, cut to the image. The view's
     * drawing cache is built for this; the caller may destroy it afterwards.
     */
    public Bitmap getCroppedImage() {
        buildDrawingCache();
        Bitmap cache = getDrawingCache();
        Rect crop = new Rect();
        getCropBounds().round(crop);
        Rect image = new Rect();
        getDisplayRect().round(image);
        crop.intersect(image);
        crop.intersect(0, 0, cache.getWidth(), cache.getHeight());
        return Bitmap.createBitmap(cache, crop.left, crop.top, crop.width(), crop.height());
    }

    /**
     * A new drawable starts at the minimum scale, centred on the bounds.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Null while the super constructor runs; the first layout sets the matrix then.
        if (baseMatrix != null) {
            updateBaseMatrix(drawable);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            updateBaseMatrix(getDrawable());
        }
        if (pendingFit != null) {
            // Posted so that the bounds' view, laid out in the same pass, has its size too.
            post(this::fitPending);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Makes the fit asked for before layout. The medium and maximum scales keep their ratio to
     * the minimum.
     */
    private void fitPending() {
        if (pendingFit == null) {
            return;
        }
        float oldMin = minScale;
        float newMin = setMinimumScaleToFit(pendingFit);
        midScale = midScale * newMin / oldMin;
        maxScale = maxScale * newMin / oldMin;
        updateBaseMatrix(getDrawable());
    }

    /**
     * Where the drawable sits at scale 1: the rect CropRectCalculator computes, or null before
     * layout or for a drawable that is not a bitmap.
     */
    private RectF getFittedRect(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null
                || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        return new RectF(CropRectCalculator.computeCropRect(((BitmapDrawable) drawable).getBitmap(), this));
    }

    private void updateBaseMatrix(Drawable drawable) {
        baseMatrix.reset();
        RectF fitted = getFittedRect(drawable);
        if (fitted != null) {
            RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            baseMatrix.setRectToRect(source, fitted, Matrix.ScaleToFit.FILL);
        }
        suppMatrix.reset();
        zoomTo(minScale, getWidth() / 2f, getHeight() / 2f);
    }

    private void zoomTo(float scale, float focalX, float focalY) {
        float factor = scale / getScale();
        suppMatrix.postScale(factor, factor, focalX, focalY);
        checkAndDisplayMatrix();
    }

    /**
     * The image bounds from the listener, or the whole view when there are none.
     */
    private RectF getCropBounds() {
        if (imageBoundsListener != null) {
            Rect bounds = imageBoundsListener.getImageBounds();
            if (bounds != null && !bounds.isEmpty()) {
                return new RectF(bounds);
            }
        }
        return new RectF(0, 0, getWidth(), getHeight());
    }

    private Matrix getDrawMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    private void checkAndDisplayMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            RectF bounds = getCropBounds();
            suppMatrix.postTranslate(correction(rect.left, rect.right, bounds.left, bounds.right),
                    correction(rect.top, rect.bottom, bounds.top, bounds.bottom));
        }
        setImageMatrix(getDrawMatrix());
    }

    /**
     * The shift along one axis that centres an image no larger than the bounds, or else closes
     * any gap between the image's edge and the bounds'.
     */
    private static float correction(float start, float end, float boundsStart, float boundsEnd) {
        if (end - start <= boundsEnd - boundsStart) {
            return (boundsStart + boundsEnd) / 2 - (start + end) / 2;
        }
        if (start > boundsStart) {
            return boundsStart - start;
        }
        if (end < boundsEnd) {
            return boundsEnd - end;
        }
        return 0;
    }
}
