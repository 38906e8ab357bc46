/*
 * Shows an indeterminate-looking progress bar driven by a Handler loop. start waits 500 ms, then
 * advance adds 5 every 40 ms and wraps past max until stop is called. stop ends that loop and runs
 * decelerate, which moves toward max every 15 ms and hides the bar when it reaches max. Detaching
 * removes pending callbacks, and attaching again while running restarts the loop.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ToolbarProgressbar extends ProgressBar {

    private Handler handler;
    private boolean running;

    public ToolbarProgressbar(Context context) {
        this(context, null);
    }

    public ToolbarProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler();
        running = false;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(this::advance, 500);
        }
    }

    private void advance() {
        if (running) {
            setVisibility(VISIBLE);
            int progress = getProgress() + 5;
            // Wraps instead of stopping. With max 100, a progress of 98 becomes 103, which is set
            // as 3.
            setProgress(progress > getMax() ? progress - getMax() : progress);
            handler.postDelayed(this::advance, 40);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            // Restarts the loop that onDetachedFromWindow removed, with start()'s delay.
            running = false;
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    public void stop() {
        if (running) {
            running = false;
            decelerate();
        }
    }

    private void decelerate() {
        if (!running) {
            int progress = getProgress();
            if (progress == getMax()) {
                setVisibility(GONE);
            } else {
                int step = 80;
                // Picks the largest of 80, 40, 20, 10 or 5 that divides the progress, and 5 if
                // none do. For example, 60 gives 20, so the bar goes to 80, then by 80, and
                // ProgressBar clamps that to max 100, which hides it next time.
                while (step > 5 && getProgress() % step != 0) {
                    step = step / 2;
                }
                setProgress(progress + step);
                handler.postDelayed(this::decelerate, 15);
            }
        }
    }
}
