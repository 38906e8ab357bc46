/*
 * An overlay that paints a tip colour over its whole area except one cut-out rectangle, built from
 * four bands around that rectangle, and swallows every touch.
 */
package im.xinda.youdu.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RectTipView extends View {
    private Rect rect;//挖空矩形
    private int tipColor;//背景颜色

    public RectTipView(Context context) {
        super(context);
    }

    public RectTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RectTipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRect(Rect rect){
        this.rect = rect;
        invalidate();
    }

    /**
     * Unlike setRect, no redraw is requested; the new colour shows on the next draw.
     */
    public void setTipColor(int color){
        this.tipColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(tipColor);
        // The rect must be set before the first draw. For a 500 x 800 view and rect (100, 200,
        // 300, 400): top band 0..500 by 0..200, left 0..100 and right 300..500 by 200..400, bottom
        // 0..500 by 400..800.
        Rect rect1 = new Rect(0, 0, getWidth(), rect.top);
        Rect rect2 = new Rect(0, rect.top, rect.left, rect.bottom);
        Rect rect3 = new Rect(rect.right, rect.top, getWidth(), rect.bottom);
        Rect rect4 = new Rect(0, rect.bottom, getWidth(), getHeight());
        canvas.drawRect(rect1, paint);
        canvas.drawRect(rect2, paint);
        canvas.drawRect(rect3, paint);
        canvas.drawRect(rect4, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch, including those inside the cut-out, so views beneath receive none.
        return true;
    }
}
