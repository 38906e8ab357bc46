/*
 * A ViewPager that adds an elastic overscroll: on the first or last page, dragging further outward
 * shifts the whole pager by half the finger movement through layout(), and on release or cancel it
 * slides back to its saved position with a short animation. onInterceptTouchEvent records the down
 * X, onTouchEvent turns each move into a shift while the edge drag lasts, and restoreLayout undoes
 * it. The saved origin and the restored flag carry the drag state between events, and
 * setCurrentIndex must be kept in step with the shown page for the edge checks to hold.
 */
package im.xinda.youdu.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;

/**
 * 可调度的ViewPager
 * 直接拖动调整到最左/最右的position, 进行动画，调整子视图位置
 */
public class DispatchViewPager extends ViewPager {

    /**
     * Layout bounds captured at the start of an edge drag; empty means no drag offset is applied,
     * and it is emptied again once the pager is put back.
     */
    private Rect originRect = new Rect();

    private int pagerCount = 3;
    private int currentIndex = 0;

    /**
     * False while the pager is shifted off its origin; while false, move events are consumed here
     * and never reach the ViewPager.
     */
    public boolean restored = true;

    private float lastTouchX = 0;

    private boolean intercept = false;

    public DispatchViewPager(Context context) {
        super(context, null);
    }

    public DispatchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOffscreenPageLimit(1);
    }

    public void setPagerCount(int count){
        this.pagerCount = count;
    }

    /**
     * Also clears the intercept flag, so canIntercept reports false after each page change until
     * setIntercept is called again.
     */
    public void setCurrentIndex(int index){
        currentIndex = index;
        intercept = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = super.dispatchTouchEvent(ev);
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Seeds the reference X for the first move diff in onTouchEvent, since down events that a
        // child consumes never reach onTouchEvent.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            lastTouchX = event.getX();
        }
        boolean res = super.onInterceptTouchEvent(event);
        return res;
    }

    public void setIntercept(boolean intercept){
        this.intercept = intercept;
    }

    public boolean canIntercept(){
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flag = true;
        switch (event.getAction()){
            case MotionEvent.ACTION_MOVE:
                Log.d("onTouch", "DispatchViewPager ACTION_MOVE");
                // Only the outermost pages overscroll; on any middle page the drag state is marked
                // restored and moves go straight to the pager.
                if(currentIndex == 0 || currentIndex == pagerCount - 1) {
                    float touchX = event.getX();
                    float diff = (touchX - lastTouchX);
                    lastTouchX = touchX;
                    if (currentIndex == 0 && diff > 0) {
                        // Fast outward moves start or continue the drag, shifting by half the
                        // diff: a diff of 15 px moves the view (int) 7.5 = 7 px.
                        if (diff > 10) {
                            dragLayout(diff);
                        } else {
                            // Small moves only continue an existing drag, and only while the
                            // shifted left edge would stay at or right of the origin, so the view
                            // never passes its resting place.
                            if (!restored && getLeft() + (int) (diff * 0.5F) >= originRect.left) {
                                layout(getLeft() + (int) (diff * 0.5F), getTop(), getRight() + (int) (diff * 0.5F), getBottom());
                            }
                        }
                    }
                    if (currentIndex == pagerCount - 1 && diff < 0) {
                        if (diff < -10) {
                            dragLayout(diff);
                        } else {
                            if (!restored && getRight() + (int) (diff * 0.5F) <= originRect.right) {
                                layout(getLeft() + (int) (diff * 0.5F), getTop(), getRight() + (int) (diff * 0.5F), getBottom());
                            }
                        }
                    }
                }else{
                    restored = true;
                }
                // Consuming the move while shifted stops the ViewPager from also scrolling its
                // pages during the elastic drag.
                if(!restored) return flag;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                restoreLayout();
                Log.d("onTouch", "DispatchViewPager ACTION_UP");
                break;

        }
        // Down events, moves that end an edge drag and every up or cancel still go to ViewPager so
        // its own paging and fling logic stay intact.
        flag = super.onTouchEvent(event);
        return flag;
    }

    private void dragLayout(float dx){
        // The origin is captured only on the first drag step; later steps keep the bounds from
        // before any shift.
        if(originRect.isEmpty()) originRect.set(getLeft(), getTop(), getRight(), getBottom());
        restored = false;
        layout(getLeft() + (int)(dx * 0.5F), getTop(), getRight() + (int)(dx * 0.5F), getBottom());
    }

    private void restoreLayout(){
        if(!originRect.isEmpty()) animateBack();
    }

    private void animateBack(){
        // The view is laid out at its origin right away, and the animation starts at the old
        // offset and runs to zero, so it appears to slide back over 200 ms; emptying the rect lets
        // the next drag capture a fresh origin.
        TranslateAnimation animation = new TranslateAnimation(getLeft() - originRect.left, 0, 0, 0);
        animation.setDuration(200);
        startAnimation(animation);
        layout(originRect.left, originRect.top, originRect.right, originRect.bottom);
        originRect.setEmpty();
        restored = true;
    }
}
