/*
 * Extends ViewPager so that, on the first or last page, the user can pull the whole pager past its
 * edge by half the finger movement. On release it springs back. onInterceptTouchEvent records the
 * touch-down x. On each move, onTouchEvent measures the change since the previous event and, at an
 * edge, shifts the view's layout and consumes the event so no paging happens. On up or cancel, the
 * saved bounds are restored with a 200 ms slide. The edge test uses pagerCount and currentIndex,
 * so callers must keep them in step with the adapter and the shown page.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;

public class DispatchViewPager extends ViewPager {

    /**
     * Layout bounds saved when a pull starts; empty means no pull is in progress.
     */
    private Rect originalBounds = new Rect();

    private int pagerCount = 3;
    private int currentIndex = 0;
    /** 内容视图是否可以移动 */
    public boolean scrollEnabled = true;

    /** 最后落点x值 */
    private float lastX = 0;

    private boolean intercepting = false;

    public DispatchViewPager(Context context) {
        super(context, null);
    }

    public DispatchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps one page on each side of the current page alive; only this constructor sets it.
        setOffscreenPageLimit(1);
    }

    public void setPagerCount(int pagerCount) {
        this.pagerCount = pagerCount;
    }

    /**
     * Must be called on every page change, since the edge checks in onTouchEvent rely on it.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        intercepting = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Starting from the touch-down x means the first move's change is measured from the
            // finger's landing point.
            lastX = event.getX();
        }
        return super.onInterceptTouchEvent(event);
    }

    public void setIntercept(boolean intercept) {
        intercepting = intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                restorePosition();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the first page pulls right and only the last pulls left; on a middle page
                // normal paging is switched back on.
                if (currentIndex == 0 || currentIndex == pagerCount - 1) {
                    float x = event.getX();
                    float deltaX = x - lastX;
                    lastX = x;
                    if (currentIndex == 0 && deltaX > 0) {// 拉动首页
                        // A 30 px move right starts or continues the pull and shifts the view by
                        // 15 px. A move of 10 px or less only continues an existing pull, and
                        // never past the saved left edge.
                        if (deltaX > 10) {// 可以拉动
                            startDrag(deltaX);
                        } else {
                            // (int) (deltaX * 0.5) truncates, so a 1 px move gives a 0 px shift.
                            if (!scrollEnabled && getLeft() + (int) (deltaX * 0.5) >= originalBounds.left) {
                                layout(getLeft() + (int) (deltaX * 0.5), getTop(), getRight() + (int) (deltaX * 0.5), getBottom());
                            }
                        }
                    }
                    if (currentIndex == pagerCount - 1 && deltaX < 0) {// 拉动尾页
                        if (deltaX < -10) {// 可以拉动
                            startDrag(deltaX);
                        } else {
                            // Mirrors the first-page case: the right edge may not move past its
                            // saved position to the right.
                            if (!scrollEnabled && getRight() + (int) (deltaX * 0.5) <= originalBounds.right) {
                                layout(getLeft() + (int) (deltaX * 0.5), getTop(), getRight() + (int) (deltaX * 0.5), getBottom());
                            }
                        }
                    }
                } else {
                    scrollEnabled = true;
                }
                // While a pull is active the move is consumed, so ViewPager does not page or
                // scroll underneath it.
                if (!scrollEnabled) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 开始拉动
     */
    private void startDrag(float distance) {
        // Bounds are captured only on the first step, so later steps do not overwrite them with
        // already shifted positions.
        if (originalBounds.isEmpty()) {
            originalBounds.set(getLeft(), getTop(), getRight(), getBottom());
        }
        scrollEnabled = false;
        layout(getLeft() + (int) (distance * 0.5), getTop(), getRight() + (int) (distance * 0.5), getBottom());
    }

    private void restorePosition() {
        if (!originalBounds.isEmpty()) {
            animateBack();
        }
    }

    /**
     * 执行回弹动画
     */
    private void animateBack() {
        // The view snaps back to its saved bounds at once, while the animation starts at the
        // current offset and runs to zero. With the left edge 40 px out, it slides from 40 to 0
        // over 200 ms.
        TranslateAnimation ta = new TranslateAnimation(getLeft() - originalBounds.left, 0, 0, 0);
        ta.setDuration(200);
        startAnimation(ta);
        layout(originalBounds.left, originalBounds.top, originalBounds.right, originalBounds.bottom);
        // Clearing the bounds ends the pull, so the next pull records fresh ones.
        originalBounds.setEmpty();
        scrollEnabled = true;
    }

}
