/*
 * Draws a square ring widget with a spinning arc and a centred label while a scan runs. A runnable
 * posted on the Handler advances currentAngle and invalidates every 20 ms. onDraw reads running
 * and currentAngle to decide whether to paint the arc and the text. The setters only store values
 * and never invalidate, so their changes appear on the next redraw.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class ScanProgressView extends View {

    /**
     * This is a divisor in onDraw, not a pixel count: the inset is the canvas width divided by
     * this value, so it must be non-zero before the first draw.
     */
    private int            padding;
    private int            backgroundColor;
    private int            borderColor;
    private int            borderWidth    = 0;
    private float          runAngle       = 30f;
    private int            runColor;
    private float          currentAngle   = 0f;
    private boolean        running        = false;
    private Handler        handler        = new Handler();
    private String         text;
    private int            textColor;
    private int            textSize;

    private Runnable       spinner        = new Runnable() {
                                              @Override
                                              public void run() {
                                                  // Each tick moves the arc 12 degrees, so at one tick
                                                  // per 20 ms a full turn takes about 30 ticks.
                                                  currentAngle += 12;
                                                  // Wraps the angle back into range, so 354 + 12 = 366
                                                  // becomes 6. A value of exactly 360 is kept, and it
                                                  // draws the same as 0.
                                                  if (currentAngle > 360) {
                                                      currentAngle -= 360;
                                                  }
                                                  invalidate();
                                                  // Reposting only while running lets stopScan() end the
                                                  // loop after one more frame, which also redraws
                                                  // without the arc.
                                                  if (running) {
                                                      handler.postDelayed(spinner, 20);
                                                  }
                                              }
                                          };

    public ScanProgressView(Context context) {
        super(context);
    }

    public ScanProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScanProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setRunAngle(float runAngle) {
        this.runAngle = runAngle;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setRunColor(int runColor) {
        this.runColor = runColor;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    /**
     * Each call removes any pending copy of the spinner before posting it, so calling startScan()
     * twice keeps the rotation speed.
     */
    public void startScan() {
        this.running = true;
        handler.removeCallbacks(spinner);
        handler.postDelayed(spinner, 20);
    }

    public void stopScan() {
        this.running = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching removed the spinner, so a view re-attached while still running posts it again.
        // Removing it first keeps one copy in the queue.
        if (running) {
            handler.removeCallbacks(spinner);
            handler.postDelayed(spinner, 20);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(spinner);
        super.onDetachedFromWindow();
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Stores the colour for the inner disc drawn in onDraw instead of calling
        // View.setBackgroundColor, so the view's own background stays unchanged.
        this.backgroundColor = backgroundColor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size;
        // getDefaultSize with a minimum of 0 gives the spec size for EXACTLY and AT_MOST, and 0
        // for UNSPECIFIED. The measured width is then forced onto both dimensions, which makes the
        // view square.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        size = getMeasuredWidth();
        super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float xCenter = canvas.getWidth();
        float yCenter = canvas.getHeight();
        int xPadding = canvas.getWidth() / padding;
        int yPadding = xPadding;
        RectF rect =
            new RectF(0.0f + xPadding + (borderWidth / 2.0f), 0.0f + yPadding + (borderWidth / 2.0f),
                canvas.getWidth() - ((borderWidth / 2.0f) + xPadding), canvas.getHeight()
                        - ((borderWidth / 2.0f) + yPadding));
        // Example: on a 300 px square with borderWidth 8 and a 30 px inset, radius = 150 - 4 - 30
        // = 116. The ring stroke then spans 112 to 120 px from the centre, which matches the arc
        // rectangle's half-width of 116.
        float radius = Math.min(xCenter / 2.0f, yCenter / 2.0f) - borderWidth / 2.0f - xPadding;
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(borderColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(borderWidth);
        canvas.drawCircle(xCenter / 2.0f, yCenter / 2.0f, radius, mPaint);
        if (running) {
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setColor(runColor);
            canvas.drawArc(rect, currentAngle, runAngle, false, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(backgroundColor);
        // The disc's radius is borderWidth smaller than the ring's centre line, so it ends half a
        // stroke inside the ring's inner edge (108 against 112 in the example above) and never
        // covers the ring or the arc.
        canvas.drawCircle(xCenter / 2.0f, yCenter / 2.0f, radius - borderWidth, mPaint);

        if (running) {
            mPaint.setColor(textColor);
            mPaint.setTextAlign(Paint.Align.CENTER); // 居中显示
            mPaint.setTextSize(textSize);
            canvas.drawText(text, xCenter / 2.0f, yCenter / 2.0f + textSize / 2.0f, mPaint);
        }
    }
}
