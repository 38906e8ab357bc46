/*
 * Splits touches on a ViewPager into taps, long presses and swipes and reports them to a
 * TouchListener. Pages whose index lies in noLongTouchRange, from first inclusive to second
 * exclusive, behave as a plain pager. mode holds the gesture state: 0 while a tap is still
 * possible, 1 once the page has scrolled, 2 after a long press.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.graphics.PointF
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class TouchViewPager @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    interface TouchListener {
        fun onTouch(pager: TouchViewPager, touchPoint: PointF, isOver: Boolean, isFinish: Boolean)

        fun onClick(pager: TouchViewPager, point: PointF)
    }

    private var touchPoint = PointF()
    var mode = 0
    var onLongTouchListener: TouchListener? = null
    /**
     * The half-open range means (2, 5) exempts pages 2, 3 and 4, while the default (0, 0) exempts
     * none.
     */
    var noLongTouchRange: Pair<Int, Int> = Pair(0, 0)
    /**
     * Runs 400 ms after a press and promotes the gesture to a long press only if no swipe or
     * release has changed mode first.
     */
    private val longPressRunnable = Runnable {
        if (mode == 0) {
            mode = 2
            notifyTouch(touchPoint, true, false)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (checkNoLongTouchRange()) {
            return super.onInterceptTouchEvent(ev)
        }
        // Outside the exempt range every touch is taken from the child pages so this view can
        // classify it.
        return true
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (checkNoLongTouchRange()) {
            return super.onTouchEvent(ev)
        }
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                this.touchPoint.set(ev.x, ev.y)
                // Without an attached handler no long press is scheduled, so the gesture can only
                // end as a tap or a swipe.
                this.handler?.postDelayed(this.longPressRunnable, 400)
                notifyTouch(this.touchPoint, false, false)
                this.mode = 0
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                this.handler?.removeCallbacks(this.longPressRunnable)
                notifyTouch(PointF(ev.x, ev.y), false, true)
                // A click is reported only for a real release, never for a cancel, and only when
                // the gesture never became a swipe or a long press.
                if (ev.action == MotionEvent.ACTION_UP && this.mode == 0) {
                    onLongTouchListener?.onClick(this, PointF(ev.x, ev.y))
                }
                this.mode = 0
            }
        }

        // During a long press each later event is reported as a drag over the pager and consumed,
        // so the pager does not turn pages.
        if (this.mode == 2) {
            notifyTouch(PointF(ev.x, ev.y), true, false)
            return true
        }
        return super.onTouchEvent(ev)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels)
        // Any nonzero scroll offset marks a swipe, cancels the pending long press and ends the
        // touch for the listener. The mode check sends this only once per swipe.
        if (positionOffsetPixels != 0 && this.mode != 1) {
            this.mode = 1
            this.handler?.removeCallbacks(this.longPressRunnable)
            notifyTouch(this.touchPoint, false, true)
        }
    }

    private fun checkNoLongTouchRange(): Boolean {
        // Inside the range the method also cancels any pending long press and resets mode, so
        // leaving the range never carries an old gesture along.
        if (currentItem >= noLongTouchRange.second || currentItem < noLongTouchRange.first) return false
        this.handler?.removeCallbacks(this.longPressRunnable)
        mode = 0
        return true
    }

    private fun notifyTouch(point: PointF, isOver: Boolean, isFinish: Boolean) {
        onLongTouchListener?.onTouch(this, point, isOver, isFinish)
    }

    companion object
}
