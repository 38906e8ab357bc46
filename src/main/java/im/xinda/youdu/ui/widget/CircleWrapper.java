/*
 * Translucent overlay that draws a mask whose size grows with a progress percentage. The first
 * updateProgress call made while the view is visible creates a ProgressAnimator and posts it to
 * the global executor; every call then passes it a target. The animator moves currentPercent
 * toward the target every 40 ms and posts invalidate to the main thread. setVisibility(GONE)
 * during animation stops the animator instead of hiding the view. When the animator's loop ends,
 * its listener calls setVisibility(GONE), which hides the view once animating has been cleared.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResultCallback;

public class CircleWrapper extends View {

    private int wrapperColor = Color.argb(179, 0, 0, 0);
    Paint paint = new Paint();
    /**
     * Inset in pixels, subtracted at both ends of the view's diagonal when sizing the mask.
     */
    private int inset = AppCommonUtils.dpToPx(YouduApp.getAppContext(), 5.0F);

    private ProgressAnimator progressAnimator;
    private boolean animating = false;
    /**
     * Written by the animator thread and by setTarget, and read in onDraw.
     */
    private int currentPercent;

    public CircleWrapper(Context context) {
        super(context);
    }

    public CircleWrapper(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleWrapper(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setWrapperColor(int wrapperColor) {
        this.wrapperColor = wrapperColor;
    }

    public void updateProgress(long timestamp, int percent) {
        // Out-of-range percents are ignored completely; they never reach the animator.
        if (percent < 0 || percent > 100) return;
        if (!animating && getVisibility() == VISIBLE) {
            animating = true;
            progressAnimator = new ProgressAnimator();
            progressAnimator.start();
            progressAnimator.setListener(result -> setVisibility(GONE));
            startAnimation();
        }
        // Null if the view was not visible on the first call, or once the animator has been
        // stopped.
        if (null != progressAnimator) {
            progressAnimator.setTarget(timestamp, percent);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        // Example: a 100x100 view has a diagonal of about 141.4 px; with an inset of 10 px,
        // maxSize is about 121.4, and at 50% the third mask argument is 121.4/2*50/100, about
        // 30.4.
        double rawSize = Math.sqrt(w * w + h * h);
        float maxSize = (float) rawSize - inset * 2;

        paint.setColor(wrapperColor);
        paint.setAntiAlias(true);
        canvas.drawBitmap(ImageUtils.createAvatarMask(w, h, maxSize / 2 * currentPercent / 100, 0, wrapperColor), 0, 0, paint);
    }

    public void startAnimation() {
        TaskExecutors.global().post(progressAnimator);
    }

    @Override
    public void setVisibility(int visibility) {
        // GONE while animating only stops the animator
        if (visibility != GONE || !animating) {
            super.setVisibility(visibility);
        } else {
            animating = false;
            if (null != progressAnimator) {
                progressAnimator.stop();
                progressAnimator = null;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A row the list lets go of (a sent message's row is redrawn in another holder) stops
        // its animator, which would otherwise run on for good.
        setVisibility(GONE);
        super.onDetachedFromWindow();
    }

    public class ProgressAnimator extends Task {

        long timestamp;
        int value = 0;
        int target = 0;
        boolean running;
        ResultCallback<Boolean> listener;

        /**
         * A new timestamp restarts progress: the first timestamp, seen while the field is still 0,
         * starts at 0, and any later new timestamp jumps straight to the target. The same
         * timestamp only moves the target and leaves the run loop to ease toward it.
         */
        public synchronized void setTarget(long timestamp, int target) {
            this.target = target;
            if (this.timestamp != timestamp){
                this.value = this.timestamp == 0 ? 0 : target;
                this.timestamp = timestamp;
                currentPercent = this.value;
                CircleWrapper.this.invalidate();

            }
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public void setListener(ResultCallback<Boolean> listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            // Keeps going after stop() until value catches up with target, so a stop still
            // finishes the climb before the listener fires. While running with value equal to
            // target, the loop just sleeps and polls.
            while (running || value < target) {
                if (target != value){
                    synchronized (this) {
                        // Each step covers about a seventh of the remaining gap, at least 2, and
                        // never passes the target. Example with target 80: from 10, (80+60)/7 =
                        // 20; from 78, (80+468)/7 = 78, so the +2 floor gives 80.
                        currentPercent = Math.min(target, Math.max((target + value * 6)/7, value + 2));
                        value  = currentPercent;
                    }
                    TaskExecutors.mainThread().post(new Task() {
                        @Override
                        public void run() {
                            CircleWrapper.this.invalidate();
                        }
                    });
                }
                try {
                    // An interruption ends the loop, but the listener is still notified.
                    Thread.sleep(40);
                } catch (Exception e) {
                    break;
                }
            }
            if (null != listener) {
                TaskExecutors.mainThread().post(new Task() {
                    @Override
                    public void run() {
                        listener.onResult(true);
                    }
                });
            }
        }
    }


}
