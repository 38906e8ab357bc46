/*
 * Horizontal stacked bar. setData stores (color, value) pairs and their sum, and onDraw gives each
 * entry a width proportional to its share of that sum, scaled by percent. When posted, the
 * animator runnable raises percent by 4 every 20 ms and redraws until it reaches 100; setPercent
 * sets it directly. The last entry fills whatever width remains.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import java.util.List;

public class BarChart extends View {
    private List<Pair<Integer,Long>> values;
    private Long total;
    private Integer percent;
    private Handler handler = new Handler();

    Paint paint = new Paint();

    private Runnable animator = new Runnable() {
        @Override
        public void run () {
            boolean stop = false;
            synchronized (percent) {
                // The animator stops only on exactly 100; from 0, steps of 4 reach it after 25
                // runs.
                if (percent != 100) {
                    percent += 4;
                } else {
                    stop = true;
                }
            }
            if (!stop) {
                invalidate();
                handler.postDelayed(animator, 20);
            }
        }
    };

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(List<Pair<Integer,Long>> values) {
        this.values = values;
        // Resets the animation to its start; the view is not invalidated here.
        percent = 0;
        total = 0L;
        // The list must not be empty, since onDraw reads its last entry.
        for (int i = 0; i < values.size(); i++) {
            total += values.get(i).second;
        }
    }

    public void setPercent(int percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (null != values) {
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            int left = 0;
            for (int i = 0; i < values.size() - 1; i++) {
                paint.setColor(values.get(i).first);
                // Shares at or below 1% are drawn as exactly 1% so they stay visible; for example,
                // 5 of 1000 becomes 0.01. With w=500, ratio 0.3 and percent 50: span =
                // (int)(0.3*50/100*500) = 75.
                float ratio = values.get(i).second * 1.0f / total;
                if (ratio * 100 <= 1) {
                    ratio = 0.01f;
                }
                int span = (int) (ratio * percent / 100 * w);
                canvas.drawRect(left, 0, left + span, h, paint);
                left += span;
            }
            // The last entry is not measured: it runs from left to the right edge, so it absorbs
            // the truncated pixels and the part not yet animated.
            paint.setColor(values.get(values.size() - 1).first);
            canvas.drawRect(left, 0, w, h, paint);
        }
    }
}
