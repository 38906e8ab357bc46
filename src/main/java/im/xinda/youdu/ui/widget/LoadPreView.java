/*
 * The pull-down preview above a list: a drop that stretches as the list is pulled (setDelay
 * takes the pull offset in px). When the stretch reaches maxBezierLength the registered
 * LoadListener is told once to start loading.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class LoadPreView extends View {

    public interface LoadListener {
        void onLoad();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /** Longest stretch in px: 1.5 times the 32dp the list keeps while loading. */
    public final float maxBezierLength;
    private float delay;
    private LoadListener loadListener;

    public LoadPreView(Context context) {
        this(context, null);
    }

    public LoadPreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxBezierLength = (int) (32 * context.getResources().getDisplayMetrics().density + 0.5f) * 1.5f;
        paint.setColor(0xFFCCCCCC);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setLoadListener(LoadListener listener) {
        this.loadListener = listener;
    }

    public void setDelay(float delay) {
        this.delay = Math.max(0f, Math.min(delay, maxBezierLength));
        invalidate();
        if (this.delay >= maxBezierLength && loadListener != null) {
            LoadListener listener = loadListener;
            loadListener = null;
            listener.onLoad();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float density = getResources().getDisplayMetrics().density;
        float radius = 10 * density;
        float top = radius;
        // The lower circle shrinks as the drop stretches down by delay.
        float ratio = maxBezierLength <= 0 ? 0 : delay / maxBezierLength;
        float bottomRadius = radius * (1f - 0.5f * ratio);
        float bottom = top + delay;
        canvas.drawCircle(cx, top, radius, paint);
        if (delay > 0) {
            path.reset();
            path.moveTo(cx - radius, top);
            path.quadTo(cx - bottomRadius, (top + bottom) / 2f, cx - bottomRadius, bottom);
            path.lineTo(cx + bottomRadius, bottom);
            path.quadTo(cx + bottomRadius, (top + bottom) / 2f, cx + radius, top);
            path.close();
            canvas.drawPath(path, paint);
            canvas.drawCircle(cx, bottom, bottomRadius, paint);
        }
    }
}
