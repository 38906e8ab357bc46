/*
 * On/off switch drawn as a rounded track with a round knob. A click flips it before the click
 * listener runs, so listeners read the new state through isOpened()/isChecked().
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The logical state (opened) changes at once, while the drawn knob (position) trails it frame by
 * frame.
 */
public class SwitchView extends View {

    private static final int COLOR_ON = 0xFF4CD964;
    private static final int COLOR_OFF = 0xFFE5E5E5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean opened;
    /** Knob position, 0 (off) to 1 (on); moves in steps while animating. */
    private float position;

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isChecked() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
        // Without animation the knob jumps straight to its end position.
        this.position = opened ? 1f : 0f;
        invalidate();
    }

    public void setChecked(boolean checked) {
        setOpened(checked);
    }

    public void setOpenedWithAnimation(boolean opened) {
        // The state is already new here; only the drawing lags behind.
        this.opened = opened;
        animateKnob();
    }

    /**
     * Moves the switch to the given state with the knob animation.
     */
    public void toggleSwitch(boolean opened) {
        setOpenedWithAnimation(opened);
    }

    @Override
    public boolean performClick() {
        // Flipping before super.performClick lets the click listener see the new state.
        setOpenedWithAnimation(!opened);
        return super.performClick();
    }

    private void animateKnob() {
        final float target = opened ? 1f : 0f;
        if (position == target) {
            invalidate();
            return;
        }
        // Steps of 0.25 every 16 ms move the knob from 0 to 1 in four frames, about 64 ms.
        position += target > position ? 0.25f : -0.25f;
        // Snaps to the target instead of overshooting when less than one step remains.
        if (Math.abs(position - target) < 0.25f) {
            position = target;
        }
        invalidate();
        if (position != target) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateKnob();
                }
            }, 16);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The default size is 51 by 31 dp; resolveSize lets an exact or smaller parent spec
        // override it.
        int w = resolveSize((int) (51 * density), widthMeasureSpec);
        int h = resolveSize((int) (31 * density), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float left = getPaddingLeft();
        float top = getPaddingTop();
        // A radius of half the height gives the track semicircular ends.
        float radius = h / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(opened ? COLOR_ON : COLOR_OFF);
        if (!isEnabled()) {
            // Alpha is set after setColor because setColor resets it; the white knob colour below
            // restores full alpha, so only the track fades when disabled.
            paint.setAlpha(128);
        }
        rect.set(left, top, left + w, top + h);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(0xFFFFFFFF);
        float inset = h * 0.06f;
        // The knob centre runs from left+radius to left+w-radius: with w=102 and h=62, radius is
        // 31 and the centre goes from 31 to 71, reaching 51 at position 0.5.
        float cx = left + radius + (w - 2 * radius) * position;
        // The inset of 6% of the height leaves a ring of track around the knob; with h=62 that is
        // 3.72 px.
        canvas.drawCircle(cx, top + radius, radius - inset, paint);
    }
}
