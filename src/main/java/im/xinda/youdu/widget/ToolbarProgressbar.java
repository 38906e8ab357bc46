/*
 * Runs a looping progress animation for a toolbar and, once stopped, fills the bar to its maximum
 * before hiding it. show and stop flip running, and each loop posts itself again only while
 * running has the value it needs. The two loops hand over through that flag.
 */
package im.xinda.youdu.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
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

    public void show() {
        if (!running) {
            running = true;
            handler.removeCallbacksAndMessages(null);
            // The first tick, and so the bar becoming visible, waits 500 ms.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    advanceProgress();
                }
            }, 500);
        }
    }

    private void advanceProgress() {
        if (!running) {
            return;
        }
        setVisibility(View.VISIBLE);
        int x = getProgress() + 5;
        // Wraps past the maximum: with max 100, 98 becomes 3. A value equal to max is kept.
        setProgress(x > getMax() ? x - getMax() : x);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                advanceProgress();
            }
        }, 40);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            // Restarts the loop that onDetachedFromWindow removed, with show()'s delay.
            running = false;
            show();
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
            finishProgress();
        }
    }

    private void finishProgress() {
        if (running) {
            return;
        }
        int x = getProgress();
        int gap = 80;
        if (x == getMax()) {
            setVisibility(View.GONE);
            return;
        }
        // Picks the largest of 80, 40, 20 or 10 that divides the progress, otherwise 5. For
        // example, 35 steps by 5 to 40, then by 40 to 80; 160 is then clamped to max, and the next
        // tick hides the bar.
        while (gap > 5 && (getProgress() % gap != 0)) {
            gap /= 2;
        }
        setProgress(x + gap);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                finishProgress();
            }
        }, 15);
    }
}
