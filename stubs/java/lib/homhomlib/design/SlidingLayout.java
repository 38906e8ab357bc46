// Stand-in for the SlidingLayout library (lib.homhomlib.design): a layout whose content view (its last
// child) can be pulled down to show the background view behind it (its first child, when it has two or
// more), springing back when let go. The SlidingListener hears of sliding state changes (STATE_IDLE /
// STATE_SLIDING), of the content's offset in pixels and of a change of the tracked pointer.
package lib.homhomlib.design;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingLayout extends FrameLayout {
    public static final int STATE_IDLE = 0;
    public static final int STATE_SLIDING = 1;

    public interface SlidingListener {
        void onSlidingStateChange(View view, int state);

        void onSlidingOffset(View view, float offset);

        void onSlidingChangePointer(View view, int pointerId);
    }

    private final int touchSlop;
    private SlidingListener listener;
    private float downX;
    private float downY;
    private boolean sliding;

    public SlidingLayout(Context context) {
        this(context, null);
    }

    public SlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSlidingListener(SlidingListener listener) {
        this.listener = listener;
    }

    public View getBackgroundView() {
        return getChildCount() >= 2 ? getChildAt(0) : null;
    }

    private View content() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View content = content();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (content != null && dy > touchSlop && dy > Math.abs(ev.getX() - downX) && !content.canScrollVertically(-1)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final View content = content();
        if (content == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                if (listener != null) listener.onSlidingChangePointer(content, ev.getPointerId(ev.getActionIndex()));
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (!sliding) {
                    sliding = true;
                    if (listener != null) listener.onSlidingStateChange(content, STATE_SLIDING);
                }
                float offset = Math.max(0f, (ev.getY() - downY) / 2f);
                content.setTranslationY(offset);
                if (listener != null) listener.onSlidingOffset(content, offset);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                ValueAnimator back = ValueAnimator.ofFloat(content.getTranslationY(), 0f);
                back.setDuration(200);
                back.addUpdateListener(animation -> {
                    float offset = (Float) animation.getAnimatedValue();
                    content.setTranslationY(offset);
                    if (listener != null) listener.onSlidingOffset(content, offset);
                    if (offset == 0f && sliding) {
                        sliding = false;
                        if (listener != null) listener.onSlidingStateChange(content, STATE_IDLE);
                    }
                });
                back.start();
                return true;
            }
            default:
                return super.onTouchEvent(ev);
        }
    }
}
