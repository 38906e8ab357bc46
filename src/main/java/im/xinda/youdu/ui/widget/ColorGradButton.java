/*
 * Button that paints its own rounded fill, border and text color from one of three color sets, and
 * animates between the enabled and disabled look. The alpha field runs from 0 (disabled) to 255
 * (enabled): onDraw draws the disabled shape under the normal fill faded by alpha, and blends the
 * text color between the disabled and normal text colors. setEnabled starts fadeInTask or
 * fadeOutTask on the global executor once outerRect exists, and otherwise sets alpha at once. The
 * tasks step alpha by 16 every 40 ms and post invalidate through handler. Touch down and up toggle
 * pressed, which switches to the press colors while the button is enabled.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.ui.Styleables;
import im.xinda.youdu.utils.AppCommonUtils;

public class ColorGradButton extends AppCompatButton{

    private int normalBg;
    private int pressBg;
    private int disableBg;

    private int normalBorder;
    private int pressBorder;
    private int disableBorder;

    private int normalText;
    private int pressText;
    private int disableText;

    /**
     * Written by the fade tasks on a background thread and read by onDraw on the UI thread, hence
     * volatile.
     */
    private volatile int alpha;
    /**
     * Radius in pixels. The attribute constructor replaces it with its dp attribute converted to
     * px, which defaults to 0 dp; the one-argument constructor keeps 30.
     */
    private int cornerRadius = 30;
    private RectF outerRect;
    private RectF innerRect;

    /**
     * Shared by the two fade tasks. fadeOut sets it false and stops early if it turns true, while
     * fadeIn sets it true and stops early if it turns false, so starting either task cuts the
     * other one short.
     */
    private volatile boolean fadeStop;

    private boolean pressed;
    /**
     * setEnabled starts a fade only when its argument differs from this field, and then stores the
     * argument here. The field starts false, so a first setEnabled(false) changes nothing;
     * disable() sets it to true.
     */
    private boolean disabled;

    private Paint paint = new Paint();

    private Handler handler = new Handler();

    public ColorGradButton(Context context) {
        super(context);
    }

    public ColorGradButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attribute 0 is the corner radius in dp and attribute 1 selects one of the color sets in
        // applyStyle.
        TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.Styleable.ColorGradButton);
        int radius = ta.getInteger(0, 0);
        int style = ta.getInteger(1, 0);
        ta.recycle();

        // A style other than 0, 1 or 2 leaves every color at 0.
        applyStyle(style);
        // Clears the framework background so only the shapes drawn in onDraw show.
        setBackgroundColor(Color.argb(0, 0, 0, 0));
        cornerRadius = AppCommonUtils.dpToPx(context, radius);
    }

    private void applyStyle(int style) {
        switch (style) {
            case 0://蓝色大按钮
                normalBg = ContextCompat.getColor(getContext(), R.color.blue_big_button_normal_bg);
                pressBg = ContextCompat.getColor(getContext(), R.color.blue_big_button_press_bg);
                disableBg = ContextCompat.getColor(getContext(), R.color.blue_big_button_disable_bg);
                normalBorder = ContextCompat.getColor(getContext(), R.color.blue_big_button_normal_border);
                pressBorder = ContextCompat.getColor(getContext(), R.color.blue_big_button_press_border);
                disableBorder = ContextCompat.getColor(getContext(), R.color.blue_big_button_disable_border);
                normalText = ContextCompat.getColor(getContext(), R.color.blue_big_button_normal_text);
                pressText = ContextCompat.getColor(getContext(), R.color.blue_big_button_press_text);
                disableText = ContextCompat.getColor(getContext(), R.color.blue_big_button_disable_text);

                break;
            case 1://白色大按钮
                normalBg = ContextCompat.getColor(getContext(), R.color.white_big_button_normal_bg);
                pressBg = ContextCompat.getColor(getContext(), R.color.white_big_button_press_bg);
                disableBg = ContextCompat.getColor(getContext(), R.color.white_big_button_disable_bg);
                normalBorder = ContextCompat.getColor(getContext(), R.color.white_big_button_normal_border);
                pressBorder = ContextCompat.getColor(getContext(), R.color.white_big_button_press_border);
                disableBorder = ContextCompat.getColor(getContext(), R.color.white_big_button_disable_border);
                normalText = ContextCompat.getColor(getContext(), R.color.white_big_button_normal_text);
                pressText = ContextCompat.getColor(getContext(), R.color.white_big_button_press_text);
                disableText = ContextCompat.getColor(getContext(), R.color.white_big_button_disable_text);

                break;
            case 2://蓝色小按钮
                normalBg = ContextCompat.getColor(getContext(), R.color.blue_small_button_normal_bg);
                pressBg = ContextCompat.getColor(getContext(), R.color.blue_small_button_press_bg);
                disableBg = ContextCompat.getColor(getContext(), R.color.blue_small_button_disable_bg);
                normalBorder = ContextCompat.getColor(getContext(), R.color.blue_small_button_normal_border);
                pressBorder = ContextCompat.getColor(getContext(), R.color.blue_small_button_press_border);
                disableBorder = ContextCompat.getColor(getContext(), R.color.blue_small_button_disable_border);
                normalText = ContextCompat.getColor(getContext(), R.color.blue_small_button_normal_text);
                pressText = ContextCompat.getColor(getContext(), R.color.blue_small_button_press_text);
                disableText = ContextCompat.getColor(getContext(), R.color.blue_small_button_disable_text);

                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        // The rects are cached and dropped in onLayout when the bounds change; the inner one is
        // inset 1 px so the 2 px stroke stays inside the view.
        if (outerRect == null) {
            outerRect = new RectF(0, 0, getWidth(), getHeight());
        }
        if (innerRect == null) {
            innerRect = new RectF(1, 1, getWidth()-1 , getHeight()-1);
        }
        // The pressed look overrides the fade while the button is enabled; the text color is reset
        // on every draw.
        if (pressed && isEnabled()) { // draw press bg
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(pressBg);
            canvas.drawRoundRect(outerRect, cornerRadius, cornerRadius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(pressBorder);
            canvas.drawRoundRect(innerRect, cornerRadius, cornerRadius, paint);
            setTextColor(pressText);
        } else {
            // Below 255, the disabled fill and border are drawn first and the normal fill is laid
            // over them at that alpha; the normal border is drawn at full strength whenever alpha
            // is non-zero.
            if (alpha != 255) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(disableBg);
                canvas.drawRoundRect(outerRect, cornerRadius, cornerRadius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(disableBorder);
                canvas.drawRoundRect(innerRect, cornerRadius, cornerRadius, paint);
            }
            if (alpha != 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(withAlpha(normalBg, alpha));
                canvas.drawRoundRect(outerRect, cornerRadius, cornerRadius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(normalBorder);
                canvas.drawRoundRect(innerRect, cornerRadius, cornerRadius, paint);
            }

            // Example: at alpha 128, each text channel is about halfway between the disabled and
            // normal text colors.
            setTextColor(blendColor(disableText, normalText, alpha));
        }
        super.onDraw(canvas);
    }
    /**
     * Disables at once, without a fade; alpha keeps its current value.
     */
    public void disable() {
        if (isEnabled()) {
            disabled = true;
            super.setEnabled(false);
        }
    }

    /**
     * Loading state while a request runs: the button is disabled (faded) until the caller enables
     * it again with setEnabled(true).
     */
    public void startLoading() {
        setEnabled(false);
    }

    public void showLoading() {
        startLoading();
    }

    /**
     * Linear per-channel interpolation: ratio 0 returns src and 255 returns dst. Alpha is
     * extracted with >>> so a high alpha byte is not sign-extended. Example: red 0 to 255 at ratio
     * 64 gives 0 + 255*64/255 = 64.
     */
    private int blendColor(int src, int dst, int ratio) {
        int SA = src >>> 24;
        int SR = (src & 0x00FF0000) >> 16;
        int SG = (src & 0x0000FF00) >> 8;
        int SB = (src & 0x000000FF);

        int DA = dst >>> 24 ;
        int DR = (dst & 0x00FF0000) >> 16;
        int DG = (dst & 0x0000FF00) >> 8;
        int DB = (dst & 0x000000FF);

        int DDA = SA + (DA - SA) * ratio / 255;
        int DDR = SR + (DR - SR) * ratio / 255;
        int DDG = SG + (DG - SG) * ratio / 255;
        int DDB = SB + (DB - SB) * ratio / 255;

        return Color.argb(DDA, DDR, DDG, DDB);
    }

    /**
     * Keeps the RGB of src and replaces its alpha with ratio, which the fades keep within 0..255.
     */
    private int withAlpha(int src, int ratio) {
        int SR = (src & 0x00FF0000) >> 16;
        int SG = (src & 0x0000FF00) >> 8;
        int SB = (src & 0x000000FF);
        return Color.argb(ratio, SR, SG, SB);
    }

    /**
     * Down, up and cancel only toggle the pressed look; the event still goes to the superclass, so
     * click handling is unchanged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                invalidate();
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Bounds changed, so the cached rects are dropped and onDraw rebuilds them at the new
        // size.
        if (changed) {
            innerRect = null;
            outerRect = null;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (this.disabled ^ enabled) {
            disabled = enabled;
            // outerRect exists only after a draw since the last layout change, so a fade can be
            // seen; before that, alpha jumps straight to its end value.
            if (outerRect != null) {
                if (enabled) {
                    fadeIn();
                } else {
                    fadeOut();
                }
            } else {
                if (enabled) {
                    alpha = 255;
                } else {
                    alpha = 0;
                }
            }
        }
        super.setEnabled(enabled);
    }

    private void fadeOut() {
        TaskExecutors.global().post(fadeOutTask);
    }

    /**
     * Starts at 256 so the first step shows 240 and the sixteenth lands exactly on 0.
     */
    Task fadeOutTask = new Task() {
        @Override
        public void run() {
            synchronized (ColorGradButton.this) {
                alpha = 256;
                fadeStop = false;
            }
            for (int i =  1; i <= 16; i++) {
                synchronized (ColorGradButton.this) {
                    if (fadeStop) {
                        break;
                    }
                    alpha -= 16;
                }
                // invalidate must run on the UI thread, so it is posted through the handler
                // created with the view.
                handler.post(() -> invalidate());
                try {
                    Thread.sleep(40);
                } catch (Exception e) {
                }
            }
            fadeStop = true;
        }
    };

    private void fadeIn() {
        TaskExecutors.global().post(fadeInTask);
    }

    /**
     * Starts at -1 so sixteen steps of 16 land exactly on 255, the fully enabled look.
     */
    Task fadeInTask = new Task() {
        @Override
        public void run() {
            synchronized (ColorGradButton.this) {
                alpha = -1;
                fadeStop = true;
            }
            for (int i =  1; i <= 16; i++) {
                synchronized (ColorGradButton.this) {
                    if (!fadeStop) {
                        break;
                    }
                    alpha += 16;
                }
                handler.post(() -> invalidate());
                try {
                    Thread.sleep(40);
                } catch (Exception e) {
                }
            }
             fadeStop = false;
        }
    };
}
