/*
 * A horizontal row of page indicator dots: setSize rebuilds one ImageView per page, marking the
 * first with the pressed drawable and the rest with the normal one, and setCurrentItem moves the
 * pressed mark between dots. The count, drawables and dot size can come from styled attributes
 * when built from XML. Drawables must be in place before setSize runs, since it only reads the
 * ones held at that moment.
 */
package im.xinda.youdu.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import im.xinda.youdu.StyleAttrs;
import im.xinda.youdu.utils.DensityUtils;

public class GuidePoint extends LinearLayout {

    private Context context;
    private int size;
    private int normalId;
    private int pressId;
    private Drawable normalDrawable;
    private Drawable pressDrawable;
    private int currentIndex = 0;
    private int lastIndex;
    private int pointSizeDp;

    public GuidePoint(Context context) {
        super(context);
        this.context = context;
    }

    public GuidePoint(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Attribute defaults: no dots, no drawables (-1 resource ids) and a 5 dp dot size.
        TypedArray array = context.obtainStyledAttributes(attrs, StyleAttrs.Styleable.GuidePoint);
        size = array.getInt(0, 0);
        normalId = array.getResourceId(1, -1);
        pressId = array.getResourceId(2, -1);
        pointSizeDp = array.getInt(3, 5);
        array.recycle();

        if (normalId != -1) {
            normalDrawable = getResources().getDrawable(normalId);
        }
        if (pressId != -1) {
            pressDrawable = getResources().getDrawable(pressId);
        }

        setSize(size);
    }

    /**
     * set the guide point size,
     * call it after setNormalDrawable and setPressDrawable
     */
    public void setSize(int size) {
        this.size = size;

        // Returns early when the child count already matches, so calling it again with the same
        // count neither resets the current dot nor applies drawables set since.
        if (size == getChildCount())
            return;

        removeAllViews();
        currentIndex = 0;

        // Each dot is pointSize px tall and pointSize + 20 px wide, the extra 20 covering the 10
        // px padding on each side; a 5 dp dot on a 2x density screen is 10 x 30 px if dip2px
        // scales by density.
        for (int i = 0; i < size; i++) {
            ImageView point = new ImageView(context);
            point.setPadding(10, 0, 10, 0);
            int pointSize = DensityUtils.dip2px(context, pointSizeDp);
            point.setLayoutParams(new ViewGroup.LayoutParams(pointSize + 20, pointSize));
            point.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // A rebuilt row always starts with the first dot pressed, in step with currentIndex
            // reset to 0 above.
            if (i == 0) {
                point.setImageDrawable(pressDrawable);
            } else {
                point.setImageDrawable(normalDrawable);
            }
            addView(point);
        }
    }

    public int getSize() {
        return size;
    }

    /**
     * Takes an index, checked against the size last set by setSize.
     */
    public void setCurrentItem(int size) {
        // Valid indices run from 0 to size - 1; anything else is only logged, with no change to
        // the dots.
        if (size >= 0 && size < this.size) {
            // Only the previous and the new dot are repainted, which relies on exactly one dot
            // being pressed before the call.
            lastIndex = currentIndex;
            currentIndex = size;
            ((ImageView) getChildAt(lastIndex)).setImageDrawable(normalDrawable);
            ((ImageView) getChildAt(currentIndex)).setImageDrawable(pressDrawable);
        } else {
            Log.e("GuidePoint", "size must >= 0 and < size");
        }
    }

    /**
     * Only records the id and drops the held drawable; nothing is loaded from the new id here, so
     * setNormalDrawable has to supply the image.
     */
    public void setNormalId(int normalId) {
        if (this.normalId != normalId) {
            this.normalId = normalId;
            this.normalDrawable = null;
        }
    }

    public void setNormalDrawable(Drawable normalDrawable) {
        this.normalDrawable = normalDrawable;
    }


    /**
     * Like setNormalId, this records the id and drops the pressed drawable without loading one.
     */
    public void setPressId(int pressId) {
        if (this.pressId != pressId) {
            this.pressId = pressId;
            this.pressDrawable = null;
        }
    }

    public void setPress(Drawable pressDrawable) {
        this.pressDrawable = pressDrawable;
    }
}
