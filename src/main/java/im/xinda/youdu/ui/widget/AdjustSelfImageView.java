/*
 * A full-screen image view that lets the user pan, pinch-zoom and twist-rotate a bitmap by editing
 * the view's image matrix. When a bitmap arrives, the next draw builds four fitted matrices
 * (upright, 90, 180 and 270 degrees) from the view size. Each gesture rebuilds currentMatrix from
 * savedMatrix, which is captured when the first or second finger goes down. After every event,
 * updateStateFromMatrix reads rotation, scale and image centre back out of the matrix, and those
 * fields drive clamping on release, snapping on double tap and the drag progress sent to the
 * listener. A Handler and timestamps tell single, long and double taps apart.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import im.xinda.youdu.ui.loader.ImageTarget;
import im.xinda.youdu.ui.utils.ViewAnimations;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.GestureHelper;

public class AdjustSelfImageView extends AppCompatImageView implements ImageTarget
{
    /**
     * Becomes true once a two-finger twist passes 20 degrees within a pinch; until then a pinch
     * only scales.
     */
    private boolean rotating;
    private String uri;
    /**
     * Length of the mapped top edge divided by the bitmap width, written by updateStateFromMatrix.
     */
    private float currentScale;
    /**
     * Angle of the mapped top edge in degrees, kept in [0, 360) by updateStateFromMatrix.
     */
    private float currentRotation;
    /**
     * Extra zoom that makes the upright fitted image fill the view's other side; a double tap on
     * fitMatrix or rotated180Matrix scales by it.
     */
    float fitScale;
    /**
     * The same fill ratio for the 90 and 270 degree fits.
     */
    float fitScaleRot270;
    /**
     * The matrix being built for the current gesture; savedMatrix is the base it is rebuilt from
     * on each move.
     */
    Matrix currentMatrix;
    Matrix savedMatrix;
    float minScale;
    float maxScale;
    Matrix fitMatrix;
    /**
     * Scale that fits the upright bitmap inside the view; it marks the unzoomed state for
     * horizontal orientations.
     */
    float fitWidthScale;
    /**
     * While true, every touch is consumed and nothing moves; resetState sets it and setImageBitmap
     * clears it.
     */
    private boolean locked;
    /**
     * Scale that fits the bitmap turned by 90 degrees; it marks the unzoomed state for vertical
     * orientations.
     */
    float fitScaleRot90;
    /**
     * An odd count means a first tap that may still become a double tap.
     */
    private int clickCount;
    private Handler handler;
    private boolean initialized;
    private ImageActionListener listener;
    /**
     * 0 means no active gesture, 1 means a one-finger drag, 2 means a pinch.
     */
    int touchMode;
    Matrix rotated180Matrix;
    Matrix rotated90Matrix;
    /**
     * Finger spacing and angle at the moment the second finger went down; pinch scale and rotation
     * are measured against them.
     */
    float oldDistance;
    float oldAngle;
    private PointF bottomLeft;
    private boolean moved;
    private PointF topRight;
    /**
     * Target of the next animation; onTouchEvent animates currentMatrix towards it when
     * needAnimate is set.
     */
    Matrix snapMatrix;
    private PointF topLeft;
    private boolean fitVertical;
    private PointF bottomRight;
    PointF downPoint;
    Matrix rotated270Matrix;
    /**
     * Angle delta at the moment rotation started; subtracting it makes the image start turning
     * from zero instead of jumping by 20 degrees.
     */
    float startRotation;
    private int screenWidth;
    private boolean touchEnabled;
    private int screenHeight;
    private boolean needAnimate;
    /**
     * Centre of the mapped bitmap in view coordinates, refreshed by updateStateFromMatrix;
     * clampToBounds scales around it.
     */
    private PointF center;
    private int bitmapWidth;
    private int bitmapHeight;
    private boolean fitHorizontal;
    private long lastClickTime;
    private int position;
    /**
     * Set by a second tap so the delayed single-click runnable does nothing.
     */
    private boolean doubleTap;
    /**
     * Pixels per dp; it turns drag distances into dp and caps minScale.
     */
    private float density;
    /**
     * Last progress value sent to the listener during a drag, from 0 to 70.
     */
    private int dragProgress;
    private boolean longPressFired;
    private Runnable longPressRunnable;
    private Context context;
    private long pressTime;

    /**
     * Callbacks for gestures; onProgress gets 0 to 70 while an unzoomed image is dragged, then 71
     * or 0 on release.
     */
    public interface ImageActionListener
    {
        public void onClick();

        public void onLongPress();

        public void onProgress(int progress);
    }

    public AdjustSelfImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.savedMatrix = new Matrix();
        this.fitMatrix = new Matrix();
        this.rotated90Matrix = new Matrix();
        this.rotated180Matrix = new Matrix();
        this.rotated270Matrix = new Matrix();
        this.snapMatrix = new Matrix();
        this.currentMatrix = new Matrix();
        this.touchMode = 0;
        this.downPoint = new PointF();
        this.oldDistance = 1.0f;
        this.oldAngle = 0.0f;
        // Runnables posted here run on the thread that built the view, where the touch fields are
        // also changed.
        this.handler = new Handler();
        this.touchEnabled = true;
        this.longPressFired = false;
        this.dragProgress = 0;
        // fires once when a single finger stays down without moving
        this.longPressRunnable = new Runnable() {
            @Override
            public void run() {
                if (touchMode == 1 && !longPressFired) {
                    longPressFired = true;
                    if (listener != null) {
                        AppCommonUtils.vibrate(100L);
                        listener.onLongPress();
                    }
                }
            }
        };
        this.context = context;
        // This is only a provisional centre made from the screen size minus the status bar;
        // initFitMatrices replaces it once the view size is known.
        this.center = new PointF(AppCommonUtils.getScreenWidth(context) / 2, (AppCommonUtils.getScreenHeight(context) - AppCommonUtils.getStatusBarHeight(context)) / 2);
        // MATRIX scale type is needed for setImageMatrix to affect drawing.
        super.setScaleType(ScaleType.MATRIX);
        // resetState leaves the view locked, so touches are ignored until setImageBitmap unlocks
        // it.
        this.resetState();
        this.screenWidth = AppCommonUtils.getScreenWidth(context);
        this.screenHeight = AppCommonUtils.getScreenHeight(context);
        this.density = AppCommonUtils.dpToPx(context, 1.0f);
    }

    /**
     * When disabled, events go to the ImageView's own handling instead of the gesture code.
     */
    public void setTouchEnable(final boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public AdjustSelfImageView(final Context context) {
        this(context, null);
    }

    public void setLock(final boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return this.locked;
    }

    /**
     * Returns the derived gesture state to an unzoomed, unrotated baseline; the fitted matrices
     * are left alone and are rebuilt by initFitMatrices.
     */
    private void resetState() {
        this.currentScale = 1.0f;
        this.currentRotation = 0.0f;
        this.oldDistance = 1.0f;
        this.oldAngle = 0.0f;
        this.moved = false;
        this.locked = true;
        this.fitVertical = true;
        this.fitHorizontal = true;
        this.clickCount = 0;
        this.needAnimate = false;
        this.topLeft = new PointF();
        this.topRight = new PointF();
        this.bottomLeft = new PointF();
        this.bottomRight = new PointF();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        if (!this.touchEnabled) {
            return super.onTouchEvent(motionEvent);
        }
        // Returning true keeps the events from reaching parents, even though nothing changes.
        if (this.locked) {
            return true;
        }
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Starting from the displayed matrix makes every move relative to where the
                // gesture began.
                this.savedMatrix.set(this.getImageMatrix());
                this.downPoint.set(motionEvent.getX(), motionEvent.getY());
                this.touchMode = 1;
                this.moved = false;
                this.longPressFired = false;
                this.pressTime = System.currentTimeMillis();
                // The long press fires after 600 ms unless a move, a second finger or a release
                // removes it first.
                this.handler.postDelayed(this.longPressRunnable, 600L);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (this.touchMode == 1 && motionEvent.getPointerCount() >= 1) {
                    // Dragging with little vertical drift while the image has no more content past
                    // the view edge in the drag direction passes false, so the parent may take the
                    // swipe. Otherwise the view keeps the gesture.
                    if (Math.abs(motionEvent.getY() - this.downPoint.y) < this.screenHeight / 8 && !this.isOutOfBounds(motionEvent.getX() < this.downPoint.x)) {
                        this.setParentIntercept(false);
                    }
                    else {
                        this.setParentIntercept(true);
                    }
                    // Movement counts only beyond 10 px, because the squared distance is compared
                    // with 100.
                    if ((motionEvent.getX() - this.downPoint.x) * (motionEvent.getX() - this.downPoint.x) + (motionEvent.getY() - this.downPoint.y) * (motionEvent.getY() - this.downPoint.y) > 100.0f) {
                        this.moved = true;
                        // Resetting from savedMatrix each time makes the translation the total
                        // offset from the down point rather than a running sum.
                        this.currentMatrix.set(this.savedMatrix);
                        this.currentMatrix.postTranslate(motionEvent.getX() - this.downPoint.x, motionEvent.getY() - this.downPoint.y);
                        // dragging an unzoomed image shrinks it and reports the drag progress
                        if (this.listener != null && (this.isHorizontal() && this.currentScale < this.fitWidthScale + 1.0E-6 || this.isVertical() && this.currentScale < this.fitScaleRot90 + 1.0E-6)) {
                            // Progress is half the vertical drag in dp minus 20, kept within 0 to
                            // 70. For example, a 200 px drag at density 2 gives 200/2/2 - 20 = 30,
                            // and anything under 40 dp gives 0.
                            final int progress = Math.min(70, Math.max(0, (int)(Math.abs(motionEvent.getY() - this.downPoint.y) / this.density / 2.0f) - 20));
                            if (this.dragProgress != progress) {
                                this.listener.onProgress(this.dragProgress = progress);
                            }
                            // Progress 70 shrinks the image to 0.65 of its size, and progress 30
                            // to 0.85.
                            final float shrink = 1.0f - progress * 1.0f / 200.0f;
                            final RectF mappedRect = this.getMappedRect(this.currentMatrix);
                            // Scaling about the image's own centre shrinks it in place under the
                            // finger.
                            this.currentMatrix.postScale(shrink, shrink, mappedRect.centerX(), mappedRect.centerY());
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                else {
                    if (this.touchMode == 2 && motionEvent.getPointerCount() >= 2) {
                        final float spacing = this.spacing(motionEvent);
                        final float angleDelta = this.getAngle(motionEvent) - this.oldAngle;
                        // Fingers closer than 10 px are ignored for pinching, and the parent may
                        // intercept.
                        if (spacing > 10.0f) {
                            this.setParentIntercept(true);
                            this.currentMatrix.set(this.savedMatrix);
                            // This refreshes the derived state from the base matrix before the
                            // pinch is applied.
                            this.updateStateFromMatrix(this.currentMatrix);
                            // Scale is relative to the spacing when the second finger landed; for
                            // example, 100 px growing to 150 px gives 1.5.
                            final float scale = spacing / this.oldDistance;
                            final PointF midPoint = this.midPoint(motionEvent);
                            this.currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                            if (!this.rotating && Math.abs(angleDelta) > 20.0f) {
                                this.rotating = true;
                                this.startRotation = angleDelta;
                            }
                            if (this.rotating) {
                                this.currentMatrix.postRotate(angleDelta - this.startRotation, midPoint.x, midPoint.y);
                            }
                            this.moved = true;
                        }
                        else {
                            this.setParentIntercept(false);
                        }
                        break;
                    }
                    break;
                }
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting one finger ends the gesture mode, so the finger that remains does
                // nothing until a new down.
                this.touchMode = 0;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger rules out a long press.
                this.handler.removeCallbacks(this.longPressRunnable);
                this.oldDistance = this.spacing(motionEvent);
                // The pinch only starts if the fingers are more than 10 px apart; its base is the
                // matrix shown at that moment.
                if (this.oldDistance > 10.0f) {
                    this.savedMatrix.set(this.currentMatrix);
                    this.oldAngle = this.getAngle(motionEvent);
                    this.touchMode = 2;
                    this.rotating = false;
                }
                this.moved = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                this.handler.removeCallbacks(this.longPressRunnable);
                this.moved = true;
                // a cancelled gesture is finished like a moved release
            }
            case MotionEvent.ACTION_UP: {
                this.handler.removeCallbacks(this.longPressRunnable);
                // A release without movement is a tap. An odd count is a first tap, and an even
                // count is a second tap that arrived before the delayed click ran, since that
                // runnable resets the count to 0.
                if (!this.moved) {
                    ++this.clickCount;
                    if (this.clickCount % 2 == 1) {
                        // A tap held longer than 600 ms is treated as a long press here if the
                        // runnable has not already fired it.
                        if (System.currentTimeMillis() - this.pressTime > 600L) {
                            this.clickCount = 0;
                            if (!this.longPressFired && this.touchMode == 1) {
                                this.longPressFired = true;
                                if (this.listener != null) {
                                    AppCommonUtils.vibrate(100L);
                                    this.listener.onLongPress();
                                }
                            }
                        }
                        else {
                            this.doubleTap = false;
                            this.lastClickTime = System.currentTimeMillis();
                            // The single click is delivered after 300 ms unless a second tap sets
                            // doubleTap first.
                            this.handler.postDelayed(() -> {
                                if (!this.doubleTap) {
                                    this.clickCount = 0;
                                    if (this.listener != null) {
                                        this.listener.onClick();
                                    }
                                }
                            }, 300L);
                        }
                    }
                    else if (this.clickCount % 2 == 0) {
                        // A second tap within 300 ms of the first release snaps the image with an
                        // animation. Resetting lastClickTime keeps a third tap from pairing with
                        // the first.
                        if (System.currentTimeMillis() - this.lastClickTime < 300L) {
                            this.doubleTap = true;
                            this.needAnimate = true;
                            this.snapToNearest(motionEvent);
                        }
                        this.lastClickTime = 0L;
                    }
                }
                else {
                    if (this.listener != null) {
                        // On release after a drag, progress above 30 is reported as 71 and
                        // anything else as 0, and the stored progress is cleared.
                        if (this.dragProgress > 30) {
                            this.listener.onProgress(71);
                        }
                        else {
                            this.listener.onProgress(0);
                        }
                        this.dragProgress = 0;
                    }
                    // If the dragged or pinched matrix is out of scale range, off-centre or
                    // rotated, the view animates to the corrected matrix.
                    final Matrix clampToBounds = this.clampToBounds(this.currentMatrix);
                    if (!this.matricesEqual(clampToBounds, this.currentMatrix)) {
                        this.doubleTap = false;
                        this.needAnimate = true;
                        this.snapMatrix.set(clampToBounds);
                    }
                }
                this.touchMode = 0;
                this.moved = false;
                break;
            }
        }
        // Once the finger has moved, the long press is cancelled for the rest of the gesture.
        if (this.moved && !this.longPressFired) {
            this.handler.removeCallbacks(this.longPressRunnable);
            this.longPressFired = true;
        }
        if (this.needAnimate) {
            this.needAnimate = false;
            // currentMatrix jumps to the target straight away so the next gesture starts from
            // where the animation ends.
            ViewAnimations.animateMatrix(this.context, this, this.currentMatrix, this.snapMatrix);
            this.currentMatrix.set(this.snapMatrix);
        }
        else {
            this.setImageMatrix(this.currentMatrix);
        }
        // Rotation, scale and centre are refreshed after every event, and clampToBounds and the
        // drag test depend on them.
        this.updateStateFromMatrix(this.currentMatrix);
        return true;
    }

    /**
     * Passing true stops the parent from intercepting later events; passing false lets it take
     * over, for example a horizontal swipe.
     */
    public void setParentIntercept(final boolean disallowIntercept) {
        this.getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * A double tap on any of the four fitted matrices zooms in by that orientation's fill ratio
     * around the tap point and then clamps away any gaps. On any other matrix it returns to the
     * fitted matrix nearest the current rotation. For example, a 1000x500 bitmap in a 1080x1920
     * view zooms by about 3.56, so the image fills the height.
     */
    private void snapToNearest(final MotionEvent motionEvent) {
        this.updateStateFromMatrix(this.currentMatrix);
        final float x = motionEvent.getX();
        final float y = motionEvent.getY();
        int fittedIndex = -1;
        if (this.matricesEqual(this.currentMatrix, this.fitMatrix)) {
            fittedIndex = 0;
            this.snapMatrix.set(this.fitMatrix);
            this.snapMatrix.postScale(this.fitScale, this.fitScale, x, y);
        }
        else if (this.matricesEqual(this.currentMatrix, this.rotated90Matrix)) {
            fittedIndex = 1;
            this.snapMatrix.set(this.rotated90Matrix);
            this.snapMatrix.postScale(this.fitScaleRot270, this.fitScaleRot270, x, y);
        }
        else if (this.matricesEqual(this.currentMatrix, this.rotated180Matrix)) {
            fittedIndex = 2;
            this.snapMatrix.set(this.rotated180Matrix);
            this.snapMatrix.postScale(this.fitScale, this.fitScale, x, y);
        }
        else if (this.matricesEqual(this.currentMatrix, this.rotated270Matrix)) {
            fittedIndex = 3;
            this.snapMatrix.set(this.rotated270Matrix);
            this.snapMatrix.postScale(this.fitScaleRot270, this.fitScaleRot270, x, y);
        }
        if (fittedIndex != -1) {
            this.snapMatrix.set(this.clampToBounds(this.snapMatrix));
        }
        else {
            this.snapMatrix.set(this.getNearestMatrix());
        }
    }

    /**
     * Compares all nine entries with a tolerance of 1e-6, so float drift from animation does not
     * break equality.
     */
    private boolean matricesEqual(final Matrix matrix, final Matrix matrix2) {
        final float[] values = new float[9];
        matrix.getValues(values);
        final float[] values2 = new float[9];
        matrix2.getValues(values2);
        for (int n = 0; n < 9; ++n) {
            if (Math.abs(values[n] - values2[n]) > 1.0E-6) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies only the affine rows of the matrix and ignores the perspective row, which is enough
     * for the scale, rotate and translate matrices built here.
     */
    private PointF mapPoint(final Matrix matrix, final PointF point) {
        final float[] values = new float[9];
        matrix.getValues(values);
        final PointF mapped = new PointF();
        mapped.x = point.x * values[0] + point.y * values[1] + values[2];
        mapped.y = point.x * values[3] + point.y * values[4] + values[5];
        return mapped;
    }

    private float minOf4(final float a, final float b, final float c, final float d) {
        return Math.min(a, Math.min(b, Math.min(c, d)));
    }

    private float maxOf4(final float a, final float b, final float c, final float d) {
        return Math.max(a, Math.max(b, Math.max(c, d)));
    }

    /**
     * Returns the axis-aligned bounding box of the four mapped bitmap corners; as a side effect,
     * the corner fields are overwritten.
     */
    private RectF getMappedRect(final Matrix m) {
        this.updateCorners(m);
        final PointF minCorner = new PointF();
        final PointF maxCorner = new PointF();
        minCorner.x = this.minOf4(this.topLeft.x, this.bottomLeft.x, this.topRight.x, this.bottomRight.x);
        minCorner.y = this.minOf4(this.topLeft.y, this.bottomLeft.y, this.topRight.y, this.bottomRight.y);
        maxCorner.x = this.maxOf4(this.topLeft.x, this.bottomLeft.x, this.topRight.x, this.bottomRight.x);
        maxCorner.y = this.maxOf4(this.topLeft.y, this.bottomLeft.y, this.topRight.y, this.bottomRight.y);
        return new RectF(minCorner.x, minCorner.y, maxCorner.x, maxCorner.y);
    }

    private void updateCorners(final Matrix matrix) {
        this.topLeft = this.mapPoint(matrix, new PointF(0.0f, 0.0f));
        this.topRight = this.mapPoint(matrix, new PointF(this.bitmapWidth, 0.0f));
        this.bottomLeft = this.mapPoint(matrix, new PointF(0.0f, this.bitmapHeight));
        this.bottomRight = this.mapPoint(matrix, new PointF(this.bitmapWidth, this.bitmapHeight));
    }

    /**
     * Distance between pointers 0 and 1, so at least two pointers must be present.
     */
    private float spacing(final MotionEvent motionEvent) {
        final float x = motionEvent.getX(0) - motionEvent.getX(1);
        final float y = motionEvent.getY(0) - motionEvent.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Angle in degrees of the vector from pointer 1 to pointer 0, from atan2; when the x
     * difference is near zero, it returns 90 if pointer 0 is lower, else 270.
     */
    private float getAngle(final MotionEvent motionEvent) {
        final double x = motionEvent.getX(0) - motionEvent.getX(1);
        final double y = motionEvent.getY(0) - motionEvent.getY(1);
        float angle;
        if (Math.abs(x) < 1.0E-6) {
            if (motionEvent.getY(0) > motionEvent.getY(1)) {
                angle = 90.0f;
            }
            else {
                angle = 270.0f;
            }
        }
        else {
            angle = (float)Math.toDegrees(Math.atan2(y, x));
        }
        return angle;
    }

    private PointF midPoint(final MotionEvent motionEvent) {
        return new PointF((motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f, (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f);
    }

    /**
     * A non-null bitmap records its size and clears initialized so the next onDraw rebuilds the
     * fitted matrices. It also resets the gesture state and unlocks touches.
     */
    @Override
    public void setImageBitmap(final Bitmap imageBitmap) {
        super.setImageBitmap(imageBitmap);
        if (imageBitmap != null) {
            this.bitmapWidth = imageBitmap.getWidth();
            this.bitmapHeight = imageBitmap.getHeight();
            this.initialized = false;
            this.resetState();
            this.setLock(false);
            GestureHelper.bindActionListener(this, null);
        }
    }

    /**
     * The upper limit is never below the fitted scale times the fill ratio, so a double-tap zoom
     * is not clamped back. For example, 1.08 × 3.56 ≈ 3.84 for a horizontal image.
     */
    private float getMaxScale(final boolean horizontal) {
        float max;
        if (horizontal) {
            max = Math.max(this.maxScale, this.fitWidthScale * this.fitScale);
        }
        else {
            max = Math.max(this.maxScale, this.fitScaleRot90 * this.fitScaleRot270);
        }
        return max;
    }

    /**
     * The lower limit is never above the fitted scale, so the fitted view always stays reachable.
     */
    private float getMinScale(final boolean horizontal) {
        float min;
        if (horizontal) {
            min = Math.min(this.fitWidthScale, this.minScale);
        }
        else {
            min = Math.min(this.fitScaleRot90, this.minScale);
        }
        return min;
    }

    /**
     * Jumps to the upright fit without animation.
     */
    public void resetMatrix() {
        this.currentMatrix.set(this.fitMatrix);
        this.setImageMatrix(this.fitMatrix);
    }

    public void animateToFit() {
        ViewAnimations.animateMatrix(this.context, this, this.currentMatrix, this.fitMatrix);
        this.currentMatrix.set(this.fitMatrix);
    }

    public void setAction(final ImageActionListener listener) {
        this.listener = listener;
    }

    /**
     * When dragging left, a point is inside if it lies left of the view's right edge; otherwise,
     * it is inside if it is not left of zero.
     */
    private boolean isEdgeInside(final float x, final boolean draggingLeft) {
        boolean inside;
        if (draggingLeft) {
            inside = !(x >= this.getWidth());
        }
        else {
            inside = !(x < 0.0f);
        }
        return inside;
    }

    /**
     * Picks the fitted matrix for currentRotation in 90-degree sectors centred on each fit; for
     * example, 100 gives rotated90Matrix and 330 gives fitMatrix. It returns the field itself, so
     * callers copy it with set.
     */
    public Matrix getNearestMatrix() {
        Matrix matrix;
        if (this.currentRotation < 45.0f) {
            matrix = this.fitMatrix;
        }
        else if (this.currentRotation < 135.0f) {
            matrix = this.rotated90Matrix;
        }
        else if (this.currentRotation < 225.0f) {
            matrix = this.rotated180Matrix;
        }
        else if (this.currentRotation < 315.0f) {
            matrix = this.rotated270Matrix;
        }
        else {
            matrix = this.fitMatrix;
        }
        return matrix;
    }

    private boolean isAxisAligned() {
        return this.isHorizontal() | this.isVertical();
    }

    private boolean isHorizontal() {
        return Math.abs(this.currentRotation - 0.0f) < 1.0E-6 || Math.abs(this.currentRotation - 180.0f) < 1.0E-6;
    }

    private boolean isVertical() {
        return Math.abs(this.currentRotation - 90.0f) < 1.0E-6 || Math.abs(this.currentRotation - 270.0f) < 1.0E-6;
    }

    /**
     * Reads currentScale and currentRotation rather than the argument, so the state must already
     * describe the given matrix. An axis-aligned matrix is scaled into the min and max range
     * around the image centre, then shifted so it either covers the view on an axis or is centred
     * on it. Any other rotation yields the nearest fitted matrix instead.
     */
    private Matrix clampToBounds(final Matrix matrix) {
        Matrix clamped = new Matrix();
        if (this.isAxisAligned()) {
            clamped.set(matrix);
            final boolean horizontal = Math.abs(this.currentRotation - 0.0f) < 1.0E-6 || Math.abs(this.currentRotation - 180.0f) < 1.0E-6;
            final float minScale = this.getMinScale(horizontal);
            final float maxScale = this.getMaxScale(horizontal);
            if (this.currentScale < minScale) {
                clamped.postScale(minScale / this.currentScale, minScale / this.currentScale, this.center.x, this.center.y);
            }
            else if (this.currentScale > maxScale) {
                clamped.postScale(maxScale / this.currentScale, maxScale / this.currentScale, this.center.x, this.center.y);
            }
            // The translation below measures the box after any scale correction.
            this.updateStateFromMatrix(clamped);
            final RectF mappedRect = this.getMappedRect(clamped);
            final float rectWidth = mappedRect.right - mappedRect.left;
            final float rectHeight = mappedRect.bottom - mappedRect.top;
            int width;
            // Before layout the view reports zero size, so the screen size stands in; the height
            // excludes the status bar.
            if ((width = this.getWidth()) == 0 && this.context != null) {
                width = AppCommonUtils.getScreenWidth(this.context);
            }
            int height;
            if ((height = this.getHeight()) == 0 && this.context != null) {
                height = AppCommonUtils.getScreenHeight(this.context) - AppCommonUtils.getStatusBarHeight(this.context);
            }
            float dx;
            // On each axis, a gap at the start edge is closed by moving the start edge to zero
            // when the image overhangs the far edge at least as much; otherwise the image is
            // centred. For example, with width 1080 and left 100, right 800, dx = 280 - 190 = 90,
            // which leaves margins of 190 on both sides.
            if (mappedRect.left > 0.0f) {
                if (mappedRect.right - width >= mappedRect.left) {
                    dx = -mappedRect.left;
                }
                else {
                    dx = -(mappedRect.right - width) - (width - rectWidth) / 2.0f;
                }
            }
            else if (mappedRect.right < width) {
                // This is the mirror case: a gap at the far edge is closed if the start overhang
                // is large enough; otherwise the image is centred.
                if (Math.abs(mappedRect.left) >= width - mappedRect.right) {
                    dx = width - mappedRect.right;
                }
                else {
                    dx = Math.abs(mappedRect.left) + (width - rectWidth) / 2.0f;
                }
            }
            else {
                // Both edges are already past the view, so no shift is needed.
                dx = 0.0f;
            }
            float dy;
            if (mappedRect.top > 0.0f) {
                if (mappedRect.bottom - height >= mappedRect.top) {
                    dy = -mappedRect.top;
                }
                else {
                    dy = -(mappedRect.bottom - height) - (height - rectHeight) / 2.0f;
                }
            }
            else if (mappedRect.bottom < height) {
                if (Math.abs(mappedRect.top) >= height - mappedRect.bottom) {
                    dy = height - mappedRect.bottom;
                }
                else {
                    dy = Math.abs(mappedRect.top) + (height - rectHeight) / 2.0f;
                }
            }
            else {
                dy = 0.0f;
            }
            clamped.postTranslate(dx, dy);
        }
        else {
            clamped = this.getNearestMatrix();
        }
        return clamped;
    }

    /**
     * True when any mapped corner's x lies beyond the view edge the drag is heading towards,
     * meaning there is still image content to pan into view.
     */
    public boolean isOutOfBounds(final boolean draggingLeft) {
        final float[] values = new float[9];
        this.currentMatrix.getValues(values);
        return !(this.isEdgeInside(values[0] * 0.0f + values[1] * 0.0f + values[2], draggingLeft) & true & this.isEdgeInside(values[0] * 0.0f + values[1] * this.bitmapHeight + values[2], draggingLeft) & this.isEdgeInside(values[0] * this.bitmapWidth + values[1] * 0.0f + values[2], draggingLeft) & this.isEdgeInside(values[0] * this.bitmapWidth + values[1] * this.bitmapHeight + values[2], draggingLeft));
    }

    /**
     * Maps the vector along the bitmap's top edge, so only the linear part counts. Its angle gives
     * the rotation and its length over bitmapWidth gives the scale. For example, a matrix with
     * scale 2 and rotation 90 has v0 = 0 and v3 = 2, which yields rotation 90 and scale 2. The
     * mapped bitmap midpoint becomes center.
     */
    public void updateStateFromMatrix(final Matrix matrix) {
        final float[] values = new float[9];
        matrix.getValues(values);
        final float edgeX = values[0] * this.bitmapWidth + values[1] * 0.0f + values[2] - values[2];
        final float edgeY = values[3] * this.bitmapWidth + values[4] * 0.0f + values[5] - values[5];
        this.currentRotation = (float)Math.toDegrees(Math.atan2(edgeY, edgeX));
        if (this.currentRotation < 0.0f) {
            this.currentRotation += 360.0f;
        }
        this.currentScale = (float)Math.sqrt(edgeX * edgeX + edgeY * edgeY) / this.bitmapWidth;
        final float centerX = values[0] * (this.bitmapWidth / 2.0f) + values[1] * (this.bitmapHeight / 2.0f) + values[2];
        final float centerY = values[3] * (this.bitmapWidth / 2.0f) + values[4] * (this.bitmapHeight / 2.0f) + values[5];
        this.center.x = centerX;
        this.center.y = centerY;
    }

    @Override
    public void setBitmap2(final Bitmap imageBitmap, final boolean isOrig) {
        this.setImageBitmap(imageBitmap);
        if (isOrig) {
            ViewAnimations.fadeIn(this, 300L);
        }
    }

    @Override
    public void setDrawable(final Drawable imageDrawable) {
        // CENTER_INSIDE replaces MATRIX scaling, so the gesture matrices no longer drive drawing
        // for this drawable. Only clicks are forwarded to the listener.
        this.setScaleType(ScaleType.CENTER_INSIDE);
        this.setImageDrawable(imageDrawable);
        GestureHelper.bindActionListener(this, new GestureHelper.GestureListener() {
            @Override
            public void onLongPress(final View view, final boolean vibrateProcessed) {
            }

            @Override
            public void onClick(final View view) {
                if (listener != null) {
                    listener.onClick();
                }
            }

            @Override
            public int getActionFlags() {
                return 0;
            }

            @Override
            public void onDoubleClick(final View view) {
            }
        });
    }

    public void setPosition(final int position) {
        this.position = position;
    }

    public int getPosition() {
        return this.position;
    }

    @Override
    public void setSelect(final boolean isSelect) {
    }

    @Override
    public void setUri(final String uri) {
        this.uri = uri;
    }

    @Override
    public String getUri() {
        return this.uri;
    }

    /**
     * Builds the four fitted matrices for the given view size. The first branch fits by width when
     * the bitmap is relatively wider than the view. For example, a 1000x500 bitmap in a 1080x1920
     * view gets scale 1.08, a scaled height of 540 and a fill ratio of 1920/540 ≈ 3.56.
     */
    private void initFitMatrices(final int viewWidth, final int viewHeight) {
        super.setScaleType(ScaleType.MATRIX);
        this.center = new PointF(viewWidth / 2.0f, viewHeight / 2.0f);
        final float[] values = { 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f };
        // scale that fits the unrotated bitmap into the view, and the zoom ratio that fills the other side
        float scale;
        float scaledWidth;
        float scaledHeight;
        float zoomRatio;
        if (this.bitmapWidth * viewHeight >= this.bitmapHeight * viewWidth) {
            scale = viewWidth * 1.0f / this.bitmapWidth;
            scaledWidth = viewWidth;
            scaledHeight = this.bitmapHeight * scale;
            zoomRatio = viewHeight / scaledHeight;
        }
        else {
            scale = viewHeight * 1.0f / this.bitmapHeight;
            scaledWidth = this.bitmapWidth * scale;
            scaledHeight = viewHeight;
            zoomRatio = viewWidth / scaledWidth;
        }
        this.fitWidthScale = scale;
        this.fitScale = zoomRatio;
        // minScale is five-sixths of the fit scale but never above one dp in pixels, and maxScale
        // is three times that.
        this.minScale = Math.min(this.fitWidthScale * 5.0f / 6.0f, this.density);
        this.maxScale = this.minScale * 3.0f;
        this.fitMatrix.setValues(values);
        this.fitMatrix.postScale(scale, scale, 0.0f, 0.0f);
        // Centres the fitted image; the example gives a shift of (0, 690).
        this.fitMatrix.postTranslate((viewWidth - scaledWidth) / 2.0f, (viewHeight - scaledHeight) / 2.0f);
        // Setting currentMatrix and the derived state here makes the first gesture start from the
        // fit.
        this.currentMatrix.set(this.fitMatrix);
        this.updateStateFromMatrix(this.fitMatrix);
        this.rotated180Matrix.setValues(values);
        this.rotated180Matrix.postScale(scale, scale, 0.0f, 0.0f);
        // Turning 180 degrees about the origin moves the image into negative coordinates, and the
        // translation below brings it back centred. For example, the far corner goes to (-1080,
        // -540), and a shift of (1080, 1230) makes it span 0 to 1080 and 690 to 1230.
        this.rotated180Matrix.postRotate(180.0f, 0.0f, 0.0f);
        this.rotated180Matrix.postTranslate((scaledWidth + viewWidth) / 2.0f, (scaledHeight + viewHeight) / 2.0f);
        // the same for the bitmap turned by 90 degrees
        float rotatedScale;
        float rotatedWidth;
        float rotatedHeight;
        float rotatedZoomRatio;
        // Turned by 90 degrees, the bitmap's height lies along the view width. In the example,
        // 960000 < 1080000, so it fits by height with scale 1.92, width 960 and a fill ratio of
        // 1.125.
        if (this.bitmapHeight * viewHeight >= this.bitmapWidth * viewWidth) {
            rotatedScale = viewWidth * 1.0f / this.bitmapHeight;
            rotatedWidth = viewWidth;
            rotatedHeight = this.bitmapWidth * rotatedScale;
            rotatedZoomRatio = viewHeight / rotatedHeight;
        }
        else {
            rotatedScale = viewHeight * 1.0f / this.bitmapWidth;
            rotatedWidth = this.bitmapHeight * rotatedScale;
            rotatedHeight = viewHeight;
            rotatedZoomRatio = viewWidth / rotatedWidth;
        }
        this.fitScaleRot90 = rotatedScale;
        this.fitScaleRot270 = rotatedZoomRatio;
        this.rotated90Matrix.setValues(values);
        this.rotated90Matrix.postScale(rotatedScale, rotatedScale, 0.0f, 0.0f);
        // Rotating by 90 maps (x, y) to (-y, x), so the image lies at negative x. Shifting x by
        // (1080 + 960) / 2 = 1020 places it from 60 to 1020.
        this.rotated90Matrix.postRotate(90.0f, 0.0f, 0.0f);
        this.rotated90Matrix.postTranslate((viewWidth + rotatedWidth) / 2.0f, (viewHeight - rotatedHeight) / 2.0f);
        this.rotated270Matrix.setValues(values);
        this.rotated270Matrix.postScale(rotatedScale, rotatedScale, 0.0f, 0.0f);
        // Rotating by -90 maps (x, y) to (y, -x), so the shift here is applied to y instead.
        this.rotated270Matrix.postRotate(-90.0f, 0.0f, 0.0f);
        this.rotated270Matrix.postTranslate((viewWidth - rotatedWidth) / 2.0f, (rotatedHeight + viewHeight) / 2.0f);
        this.setImageMatrix(this.fitMatrix);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Setup waits for the first draw after a bitmap arrives, when getWidth and getHeight are
        // known.
        if (!this.initialized && this.bitmapWidth > 0 && this.bitmapHeight > 0) {
            this.initialized = true;
            this.initFitMatrices(this.getWidth(), this.getHeight());
        }
        // Any exception thrown while drawing is caught and ignored, so it does not propagate out
        // of onDraw.
        try
        {
            super.onDraw(canvas);
        } catch (Exception e){
        }
    }
}
