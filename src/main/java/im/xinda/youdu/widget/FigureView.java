/*
 * A scanner overlay drawn over a camera preview: on each draw it centres a square crop window
 * whose side is 87% of the canvas width, fills everything outside it with a mask colour, and, when
 * a result bitmap is set, fills the mask with the result colour and paints that bitmap
 * semi-transparent inside the window. Colours come from styled attributes with colour resources as
 * fallbacks. Attaching a CameraPreview makes the overlay redraw when the preview is sized, and an
 * optional DrawListener is told once, on the next draw, after which it is dropped.
 */
package im.xinda.youdu.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.journeyapps.barcodescanner.CameraPreview;

import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.fjnx.R;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it.
 */
public class FigureView extends View {

    /**
     * Callback fired once from the next onDraw; onDraw clears the listener after calling it, so it
     * must be set again to be told of another draw.
     */
    public interface DrawListener {
        void onViewDrawn();
    }

    protected static final String TAG = FigureView.class.getSimpleName();

    protected static final int[] alphaPulse = {0, 64, 128, 192, 255, 192, 128, 64};

    private RectF cropWindowRect;

    private Bitmap laserBitmap;
    private int laserOffset = 0;
    private int laserAlpha = 43;

    protected final Paint paint;
    protected Bitmap resultBitmap;
    protected final int maskColor;
    protected final int resultViewColor;

    protected final int possibleResultPointColor;

    protected CameraPreview cameraPreview;
    protected int scanState;

    private Rect frameRect = new Rect();

    private DrawListener drawListener;

    private boolean paused;

    public FigureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize these in the constructor to reduce the time required to draw a frame.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = getResources();

        // Each of the three colours uses a styled attribute index with a colour resource as its
        // default when the attribute is absent.
        TypedArray ta = getContext().obtainStyledAttributes(attrs,ResourceIds.Styleable.zxing_finder);
        maskColor = ta.getColor(3, resources.getColor(R.color.zxing_viewfinder_mask));
        resultViewColor = ta.getColor(1, resources.getColor(R.color.zxing_result_view));
        possibleResultPointColor = ta.getColor(0, resources.getColor(R.color.zxing_possible_result_points));
        ta.recycle();
        scanState = 0;
    }

    public void setCameraPreview(CameraPreview preview) {
        this.cameraPreview = preview;
        // Only a size change triggers a redraw, since the crop window is recomputed from the
        // canvas size on every draw.
        preview.addStateListener(new CameraPreview.StateListener() {
            @Override
            public void previewSized() {
                invalidate();
            }

            @Override
            public void previewStarted() {

            }

            @Override
            public void previewStopped() {

            }

            @Override
            public void cameraError(Exception error) {

            }
        });
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // For a 1000 x 1600 canvas: side 870, left 65, top 365, giving a window from (65, 365) to
        // (935, 1235); the top can be negative if the canvas is wider than it is tall.
        int wr = width * 87 / 100;
        int left = (width - wr) / 2;
        int top  = (height - wr) /2;
        cropWindowRect = new RectF(left, top, left + wr, top + wr);

        // Called before any mask is painted, then cleared so later draws do not call it again.
        if (drawListener != null) {
            drawListener.onViewDrawn();
            drawListener = null;
        }
        // The mask takes the result colour whenever a result bitmap is shown, otherwise the plain
        // mask colour.
        paint.setColor(resultBitmap != null ? resultViewColor : maskColor);

        // draw the mask
        canvas.drawRect(0, 0, width, cropWindowRect.top, paint);
        // The side and bottom bands reach one pixel past the window's bottom and start one pixel
        // past its right edge, so those two edges of the window stay one pixel wider than its top
        // and left.
        canvas.drawRect(0, cropWindowRect.top, cropWindowRect.left, cropWindowRect.bottom + 1, paint);
        canvas.drawRect(cropWindowRect.right + 1, cropWindowRect.top, width, cropWindowRect.bottom + 1, paint);
        canvas.drawRect(0, cropWindowRect.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // Draw the result bitmap over the scanning rectangle
            paint.setAlpha(160);
            // A null source rect scales the whole bitmap into the crop window, at alpha 160.
            canvas.drawBitmap(resultBitmap, null, cropWindowRect, paint);
        }
    }

    /**
     * Drops the result bitmap and recycles it, so callers must not use a bitmap passed to
     * drawResultBitmap after this call.
     */
    public void drawViewfinder() {
        Bitmap resultBitmap = this.resultBitmap;
        this.resultBitmap = null;
        if (resultBitmap != null) {
            resultBitmap.recycle();
        }
        invalidate();
    }

    public void drawResultBitmap(Bitmap barcode) {
        resultBitmap = barcode;
        invalidate();
    }

    public void drawLaserBitmap(Bitmap barcode){
        laserBitmap = barcode;
        invalidate();
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Null until the first onDraw, since the window is only computed there.
     */
    public RectF getCropWindowRect() {
        return cropWindowRect;
    }

    public DrawListener getDrawListener() {
        return drawListener;
    }

    public void setDrawListener(DrawListener drawListener) {
        this.drawListener = drawListener;
    }
}
