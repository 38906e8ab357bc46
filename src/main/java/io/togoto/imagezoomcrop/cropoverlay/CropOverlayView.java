/*
 * Works out the square frame once per size change and keeps it three ways: an integer rect for
 * callers, a float rect for the border and guide lines, and an even-odd path that covers the view
 * except the rounded frame. onDraw only paints from these, so nothing shows in the right place
 * until onSizeChanged has run. The styled attributes are read once in the constructor and never
 * change.
 */
package io.togoto.imagezoomcrop.cropoverlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import im.xinda.youdu.ResourceIds;

/**
 * Draws a square crop frame over the image and dims everything outside it. The frame is as wide
 * as the view less marginSide on each side, kept between minWidth and maxWidth (0: no maximum)
 * and within the view; it sits marginTop from the top, or centred when that is not given.
 * Touches pass through to the view below.
 */
public class CropOverlayView extends View {

    /**
     * ARGB colour: partly transparent black, so the image stays visible under the dimmed area.
     */
    private static final int DEFAULT_OVERLAY_COLOR = 0x99000000;

    private final int cornerRadius;
    private final boolean guideLines;
    private final int marginSide;
    private final int marginTop;
    private final int maxWidth;
    private final int minWidth;

    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path overlayPath = new Path();

    private final Rect imageBounds = new Rect();
    private final RectF frame = new RectF();

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.CropOverlayView);
        cornerRadius = ta.getDimensionPixelSize(ResourceIds.Styleable.CropOverlayView_cornerRadius, 0);
        guideLines = ta.getBoolean(ResourceIds.Styleable.CropOverlayView_guideLines, false);
        marginSide = ta.getDimensionPixelSize(ResourceIds.Styleable.CropOverlayView_marginSide, 0);
        // -1 marks the attribute as not given; onSizeChanged then centres the frame vertically.
        marginTop = ta.getDimensionPixelSize(ResourceIds.Styleable.CropOverlayView_marginTop, -1);
        maxWidth = ta.getDimensionPixelSize(ResourceIds.Styleable.CropOverlayView_maxWidth, 0);
        minWidth = ta.getDimensionPixelSize(ResourceIds.Styleable.CropOverlayView_minWidth, 0);
        overlayPaint.setColor(ta.getColor(ResourceIds.Styleable.CropOverlayView_overlayColor, DEFAULT_OVERLAY_COLOR));
        // All attributes are read before this, since the TypedArray must not be used once
        // recycled.
        ta.recycle();
        overlayPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        // One density unit, so the border is about 1dp thick on any screen.
        borderPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    /**
     * The crop frame in this view's coordinates; empty before layout.
     */
    public Rect getImageBounds() {
        // A copy, so callers cannot move the rect that the drawing and the path are built from.
        return new Rect(imageBounds);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: w=1080, h=1920, marginSide=40, no limits: size 1000, top (1920-1000)/2=460,
        // left 40, frame 40,460 to 1040,1460.
        int size = w - 2 * marginSide;
        if (maxWidth > 0) {
            size = Math.min(size, maxWidth);
        }
        // minWidth is applied after maxWidth, so it wins when the two conflict.
        size = Math.max(size, minWidth);
        // Clamping size to h here keeps the centred top from going negative when size exceeds the
        // view.
        int top = marginTop >= 0 ? marginTop : (h - Math.min(size, h)) / 2;
        // Keeps the square inside the view's width and the height left below top.
        size = Math.min(size, Math.min(w, h - top));
        int left = (w - size) / 2;
        imageBounds.set(left, top, left + size, top + size);
        frame.set(imageBounds);
        overlayPath.reset();
        // With even-odd filling, the frame lies inside both shapes and is left unfilled, which
        // cuts the hole.
        overlayPath.setFillType(Path.FillType.EVEN_ODD);
        overlayPath.addRect(0, 0, w, h, Path.Direction.CW);
        overlayPath.addRoundRect(frame, cornerRadius, cornerRadius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The dim layer goes first so the border is drawn over its edge.
        canvas.drawPath(overlayPath, overlayPaint);
        canvas.drawRoundRect(frame, cornerRadius, cornerRadius, borderPaint);
        if (guideLines) {
            // Rule-of-thirds lines across the frame.
            float third = frame.width() / 3;
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(frame.left + i * third, frame.top, frame.left + i * third, frame.bottom, borderPaint);
                canvas.drawLine(frame.left, frame.top + i * third, frame.right, frame.top + i * third, borderPaint);
            }
        }
    }
}
