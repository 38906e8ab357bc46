/*
 * Draws a square progress dial: a translucent dark disc ringed by a border, with a filled wedge
 * that grows clockwise from startAngle. setPercent stores the value and invalidates. onDraw then
 * turns it into a sweep of 3.6 degrees per percent. The other setters only store values for the
 * next draw.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import im.xinda.youdu.utils.AppCommonUtils;

public class SectorProgressView extends View {

    private Handler handler     = new Handler();
    private Integer percent;
    private int     borderColor;
    private int     borderWidth;
    private int     progressBarColor;
    private int     progressBarWidth;
    private int     textColor;
    private int     textSize    = AppCommonUtils.spToPx(getContext(), 15);
    private float   startAngle  = -90.0f;

    public SectorProgressView(Context context) {
        super(context);
    }

    public SectorProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectorProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public void setBorder(int width) {
        borderWidth = width;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void setProgressBarColor(int progressBarColor) {
        this.progressBarColor = progressBarColor;
    }

    public void setProgressBarWidth(int progressBarWidth) {
        this.progressBarWidth = progressBarWidth;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size;
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        size = getMeasuredWidth();
        super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size,
            MeasureSpec.EXACTLY));
    }

    public void setPercent(int percent) {
        // Values outside 0 to 100 are ignored without a redraw, so the dial keeps showing the last
        // accepted value.
        if (percent < 0 || percent > 100) {
            return;
        }
        this.percent = percent;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float xCenter = canvas.getWidth();
        float yCenter = canvas.getHeight();
        RectF outerRect = new RectF(0.0f + borderWidth / 2.0f, 0.0f + borderWidth / 2.0f, xCenter - borderWidth / 2.0f,
            yCenter - borderWidth / 2.0f);
        int padding = 0;
        // Inset by half the bar width plus the full border, so the wedge stays inside the border
        // ring. A border of 4 and a bar width of 10 give a 9 px inset.
        RectF innerRect =
            new RectF(0 + padding + progressBarWidth / 2.0f + borderWidth, 0 + padding + progressBarWidth / 2.0f
                + borderWidth, xCenter - padding - progressBarWidth / 2.0f - borderWidth, yCenter - padding
                - progressBarWidth / 2.0f - borderWidth);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        // An alpha of 64 out of 255 gives roughly quarter-opaque black. The disc uses the default
        // FILL style, and the border stroke drawn next on the same circle outlines it.
        mPaint.setColor(Color.argb(64, 0, 0, 0));
        // The radius is half the width minus half the border, so the outer edge of the stroke
        // touches the edge of the view.
        canvas.drawCircle(xCenter / 2.0f, yCenter / 2.0f, xCenter / 2.0f - borderWidth / 2.0f, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(borderWidth);
        mPaint.setColor(borderColor);
        canvas.drawCircle(xCenter / 2.0f, yCenter / 2.0f, xCenter / 2.0f - borderWidth / 2.0f, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(progressBarWidth);
        mPaint.setColor(progressBarColor);
        // percent is null until setPercent is called, so the wedge is drawn empty until then.
        float sweep = percent == null ? 0.0f : percent * 3.6f;
        // Example: 25 percent gives a 90 degree wedge, which from the default -90 runs from twelve
        // o'clock to three o'clock.
        canvas.drawArc(innerRect, startAngle, sweep, true, mPaint);
    }
}
