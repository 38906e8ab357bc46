/*
 * Draws a square pie chart of slices, each pairing a colour with a value, revealed clockwise from
 * startAngle up to a percentage of a full turn. setData stores the slices, sums them into total
 * and resets the reveal to 0. animateChart then drives percent to 100 through a Handler runnable,
 * or setPercent sets it directly. onDraw sizes each slice by its share of total and stops at the
 * reveal cutoff.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import java.util.List;

public class SectorChart extends View {

    private List<Pair<Integer, Long>> slices;
    private Long                      total;
    private int                       borderColor;
    private int                       borderWidth;
    private Integer                   percent;
    private float                     startAngle = -90.0f;
    private float                     animSpeed;
    private boolean                   hasMainColor;
    private int                       mainColor;
    private Handler                   handler    = new Handler();
    private Runnable                  animator   = new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         boolean isFinish = false;
                                                         synchronized (percent) {
                                                             if (percent < 100) {
                                                                 // Speed grows by 0.3 each frame and the sum is
                                                                 // truncated to an int. Starting at 0 with speed 1.0,
                                                                 // percent goes 1, 2, 3, 5 as speed reaches 1.3, 1.6,
                                                                 // 1.9, 2.2, so the reveal speeds up.
                                                                 animSpeed += 0.3f;
                                                                 percent = (int) (percent + animSpeed);
                                                             }
                                                             else {
                                                                 isFinish = true;
                                                             }
                                                         }
                                                         // The last step can overshoot, so percent is capped
                                                         // at 100 before the final invalidate. The next run
                                                         // then sees 100 and ends without posting again.
                                                         percent = Math.min(percent, 100);
                                                         if (!isFinish) {
                                                             invalidate();
                                                             handler.postDelayed(animator, 20);
                                                         }
                                                     }
                                                 };

    public SectorChart(Context context) {
        super(context);
    }

    public SectorChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectorChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    /**
     * Resets percent to 0, so only the border shows until animateChart or setPercent runs. total
     * is the sum of all slice values; values 30, 50 and 20 give 100.
     */
    public void setData(List<Pair<Integer, Long>> slices) {
        this.slices = slices;
        this.percent = 0;
        total = Long.valueOf(0);
        for (int i = 0; i < slices.size(); i++) {
            total += slices.get(i).second;
        }
    }

    public void setMainColor(int color) {
        this.hasMainColor = true;
        this.mainColor = color;
    }

    public void cancelMainColor() {
        this.hasMainColor = false;
    }

    public void setBorder(int width) {
        borderWidth = width;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size;
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        size = getMeasuredWidth();
        super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size,
            MeasureSpec.EXACTLY));
    }

    public void animateChart() {
        percent = 0;
        animSpeed = 1.0f;
        handler.postDelayed(animator, 20);
    }

    public void setPercent(int percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (slices == null) {
            return;
        }

        float xCenter = canvas.getWidth();
        float yCenter = canvas.getHeight();
        RectF outerRect = new RectF(0.0f, 0.0f, xCenter, yCenter);
        RectF borderRect =
            new RectF(0.0f + borderWidth / 2.0f, 0.0f + borderWidth / 2.0f, canvas.getWidth() - borderWidth / 2.0f,
                canvas.getHeight() - borderWidth / 2.0f);
        // The inset is one thirty-sixth of the width, so 10 px on a 360 px chart. Main-colour
        // slices stick out by that much.
        int padding = (int) (xCenter / 36);
        RectF wholeRect = new RectF(0.0f, 0.0f, xCenter, yCenter);
        RectF innerRect = hasMainColor ? new RectF(padding, padding, xCenter - padding, yCenter - padding) : wholeRect;
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        float start = startAngle;
        // The cutoff is measured from startAngle. With the default of -90, at
        // 50 percent, max = 90.
        float max = 360 * percent / 100f + startAngle;

        for (int index = 0; index < slices.size(); index++) {
            mPaint.setColor(slices.get(index).first);
            float percent = slices.get(index).second * 1.0f / total;
            // A slice of 3 percent or less is widened to 3 percent so it stays visible; a value of
            // 1 out of 100 gets 10.8 degrees instead of 3.6. The extra angle pushes later slices
            // towards the cutoff, where they are trimmed or skipped.
            if (percent * 100 <= 3) {
                percent = 0.03f;
            }
            float sweep = 360 * percent;
            // Trims the slice that crosses the cutoff. With max 90 and start 60, a 72 degree slice
            // is cut to 30, start reaches max, and the loop ends.
            if (start + sweep > max) {
                sweep = max - start;
            }
            // With a main colour set, slices of exactly that colour use the full bounds and the
            // rest use the inset rect. Without a main colour, innerRect is already the full
            // bounds, so every slice fills the view.
            canvas.drawArc(hasMainColor && slices.get(index).first == mainColor ? outerRect : innerRect, start, sweep,
                true, mPaint);
            start += sweep;
            if (start >= max) {
                break;
            }
        }

        if (borderWidth > 0) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(borderWidth);
            mPaint.setColor(borderColor);
            canvas.drawArc(borderRect, 0.0f, 360, false, mPaint);
        }
    }
}
