/*
 * Draws a small status badge: a stroked circle with a tick on the left and a label to its right,
 * either "刷新成功" or "刷新失败" depending on the flag given to setResult. Paints and sizes are set once
 * in the constructor from system display metrics. onMeasure sizes the view from these values when
 * no exact size is given. onDraw lays out label, tick and circle from the same radius and padding.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class LoadSuccessView extends View {

    private static final int textColor = Color.parseColor("#5a5a5a");

    private int padding;

    private float radius;

    private Paint strokePaint;

    private Paint textPaint;

    private DisplayMetrics displayMetrics;

    /**
     * Defaults to false, so the failure label shows until setResult(true) is called; setResult
     * only stores the value, so the text changes on the next draw.
     */
    private boolean success;

    public LoadSuccessView(Context context) {
        this(context, null);
    }

    public LoadSuccessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public void setResult(boolean success) {
        this.success = success;
    }

    private void initPaints() {
        displayMetrics = Resources.getSystem().getDisplayMetrics();

        strokePaint = new Paint();

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(textColor);
        strokePaint.setStrokeWidth(dpToPx(1));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(textColor);
        textPaint.setTextSize(dpToPx(14));

        // Both values are truncated to whole pixels by dpToPx. At density 2 the radius is 15 and
        // the padding 8; at density 1.5 the radius is 11.
        radius = dpToPx(7.5f);
        padding = dpToPx(4);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int result = widthSpecSize;

        // Under AT_MOST the width is the content width even if the parent allows more: circle
        // diameter plus three paddings plus the success label's width, e.g. 30 + 24 + text width
        // at density 2.
        if (widthSpecMode == MeasureSpec.AT_MOST || widthSpecMode == MeasureSpec.UNSPECIFIED) {
            String label = "刷新成功";
            result = (int)(radius * 2 + padding * 3 + textPaint.measureText(label));
        }

        int heightSpceMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpceSize = MeasureSpec.getSize(heightMeasureSpec);
        int height = heightSpceSize;

        if (heightSpceMode == MeasureSpec.AT_MOST || heightSpceMode == MeasureSpec.UNSPECIFIED) {
            // The height is the circle's diameter plus padding above and below. At density 2 this
            // is (15+8)*2 = 46.
            height = (int)(radius + padding) * 2;
        }

        setMeasuredDimension(result, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        drawLabel(canvas);
        drawTick(canvas);
        drawCircle(canvas);
    }

    private void drawCircle(Canvas canvas) {

        canvas.save();
        // Moves the origin to the circle centre, one padding in from the top-left corner, so the
        // circle and the tick can be drawn around (0,0).
        canvas.translate(padding + radius, padding + radius);
        canvas.drawCircle(0, 0, radius, strokePaint);
        canvas.restore();
    }

    private void drawTick(Canvas canvas) {
        canvas.save();
        canvas.translate(padding + radius, padding + radius);

        Path path = new Path();
        // The tick is drawn relative to the circle centre. It runs from left of centre down to a
        // point just below centre, then up to the right, all scaled by the radius so it follows
        // density.
        path.moveTo(- (radius * 0.65f), 0);
        path.lineTo(- (radius * 0.15f), radius * 0.45f);
        path.lineTo(radius * 0.75f, - radius * 0.45f);

        canvas.drawPath(path, strokePaint);
        canvas.restore();
    }

    private void drawLabel(Canvas canvas) {
        canvas.save();

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // The text area starts at twice (padding + radius), which leaves one padding on each side
        // of the circle, and spans the full view height.
        RectF rect = new RectF((float)(padding + radius) * 2, 0, getWidth(), getHeight());
        // Subtracting the font's top and bottom from the rect's top and bottom, then halving,
        // gives a baseline that centres the glyphs vertically in the view.
        int textBaseLineY = (int) ((rect.bottom + rect.top - fontMetrics.bottom - fontMetrics.top) / 2);
        canvas.translate((float)(padding + radius) * 2, textBaseLineY);

        String label = success ? "刷新成功" : "刷新失败";
        canvas.drawText(label, 0, 0, textPaint);

        canvas.restore();
    }

    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

}
