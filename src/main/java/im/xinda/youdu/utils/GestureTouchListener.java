/*
 * Turns raw touch events into click, double-click and long-press callbacks. ACTION_DOWN records
 * the touch and, with long press enabled, schedules longPressTask. Movement over 10 pixels or a
 * second pointer marks the touch as no tap. ACTION_UP classifies the tap from clickCount, the
 * timestamps and the listener's flags. With double click enabled, a single click is held back on
 * the handler for DOUBLE_CLICK_INTERVAL so that a second tap can cancel it.
 */
package im.xinda.youdu.utils;

import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class GestureTouchListener implements View.OnTouchListener {
    private static final long DOUBLE_CLICK_INTERVAL = 500;
    private static final long LONG_PRESS_TIME = 500;
    /**
     * Incremented on every down and reset to 0 whenever a gesture is reported; its parity at
     * release tells a first tap from a second.
     */
    private int clickCount;
    private long lastClickTime;
    private long downTime;
    private long upTime;
    GestureHelper.GestureListener listener;
    private static final int TOUCH_EMPTY = 0;
    private static final int TOUCH_MULTIPLE = 1;
    private static final int TOUCH_MOVE = 2;

    private PointF lastPoint = new PointF();
    private Handler handler = new Handler();
    private int touchState;
    private View touchedView;
    private boolean longPressFired;

    /**
     * Fires LONG_PRESS_TIME after the down event unless the touch has moved, gained a pointer or
     * already fired; ACTION_UP and ACTION_CANCEL remove it.
     */
    private Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            if (!longPressFired && touchState == TOUCH_EMPTY)
                performLongPress();
        }
    };

    public GestureTouchListener(GestureHelper.GestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                longPressFired = false;
                touchState = TOUCH_EMPTY;
                touchedView = view;
                downTime = System.currentTimeMillis();
                lastPoint.set(event.getX(), event.getY());
                if (hasLongPressFlag())
                    handler.postDelayed(longPressTask, LONG_PRESS_TIME);
                ++clickCount;
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN:
                touchState = TOUCH_MULTIPLE;
                break;

            case MotionEvent.ACTION_MOVE:
                // Distance is the x gap plus the y gap from the down point: 6 across and 5 down
                // make 11, over 10, so the touch stops being a tap.
                if (touchState == TOUCH_EMPTY &&
                        Math.abs(event.getX() - lastPoint.x) + Math.abs(event.getY() - lastPoint.y) > 10)
                    touchState = TOUCH_MOVE;
                break;

            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPressTask);
                // Only a single-pointer touch that stayed still is classified; after a move, a
                // second pointer or a cancel, nothing is reported.
                if (touchState == TOUCH_EMPTY && event.getPointerCount() == 1) {
                    upTime = System.currentTimeMillis();

                    // Example: a first up at t=1000 stores lastClickTime and posts a click for
                    // t=1500. A second up at t=1300 sees clickCount 2 and a gap of 300 < 500, so
                    // every pending callback is removed and onDoubleClick fires instead.
                    if (clickCount % 2 != 1 && hasDoubleClickFlag()) {
                        // second click of a double click
                        if (clickCount % 2 == 0) {
                            if (upTime - lastClickTime < 500) {
                                handler.removeCallbacksAndMessages(null);
                                clickCount = 0;
                                listener.onDoubleClick(view);
                            }
                            lastClickTime = 0;
                        }
                    } else if (hasLongPressFlag() && upTime - downTime > LONG_PRESS_TIME) {
                        clickCount = 0;

                        if (!longPressFired)
                            performLongPress();
                        listener.onLongPress(view, true);
                    } else if (hasDoubleClickFlag()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clickCount = 0;
                                listener.onClick(view);
                            }
                        }, DOUBLE_CLICK_INTERVAL);
                        lastClickTime = upTime;
                    } else {
                        clickCount = 0;
                        listener.onClick(view);
                    }
                }

                touchedView = null;
                break;

            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPressTask);
                break;

        }
        // Never consumes the event, so the view's own touch and click handling still run.
        return false;
    }

    /**
     * Vibrates for 80 ms and reports the view saved at ACTION_DOWN, then sets longPressFired so
     * neither the timer nor the release branch repeats this step.
     */
    private void performLongPress() {
        AppCommonUtils.vibrate(80L);
        listener.onLongPress(touchedView, false);
        longPressFired = true;
    }

    private boolean hasDoubleClickFlag() {
        return (listener.getActionFlags() & GestureHelper.FLAG_DOUBLE_CLICK) > 0;
    }

    private boolean hasLongPressFlag() {
        return (listener.getActionFlags() & GestureHelper.FLAG_LONG_PRESS) > 0;
    }
}
