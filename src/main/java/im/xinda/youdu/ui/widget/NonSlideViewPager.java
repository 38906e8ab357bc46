/*
 * ViewPager whose pages change only from code (setCurrentItem): touches never swipe it.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NonSlideViewPager extends ViewPager {

    public NonSlideViewPager(Context context) {
        super(context);
    }

    public NonSlideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
