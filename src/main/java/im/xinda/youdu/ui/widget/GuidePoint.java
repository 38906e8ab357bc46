/*
 * Shows a row of page dots: setSize builds one ImageView per page, with the pressed drawable on
 * the first and the normal drawable on the rest. setCurrentItem moves the pressed image from the
 * previous dot to the new one. The two-argument constructor reads the count, both drawable
 * resources and the dot size in dp from attributes, then builds the row. With a count of 0 or 1 no
 * dots are shown and setCurrentItem returns at once.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import im.xinda.youdu.ui.Styleables;
import im.xinda.youdu.utils.AppCommonUtils;

public class GuidePoint extends LinearLayout {

    private Context context;

    private Drawable normalDrawable;
    private Drawable pressDrawable;

    private int normalResId;
    private int pressResId;
    private int size;
    private int currentPosition = 0;
    /**
     * Only used inside setCurrentItem to reset the dot that was pressed before.
     */
    private int previousPosition;
    /**
     * Dot size in dp, 5 unless the attribute sets it.
     */
    private int dotSizeDp;

    public GuidePoint(Context context) {
        super(context);
        this.context = context;
    }

    public GuidePoint(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.Styleable.GuidePoint);
        // Attribute positions: 3 is the count, 0 the normal drawable, 1 the pressed drawable and 2
        // the dot size.
        size = typedArray.getInt(3, 0);
        normalResId = typedArray.getResourceId(0, -1);
        pressResId = typedArray.getResourceId(1, -1);
        dotSizeDp = typedArray.getInt(2, 5);
        typedArray.recycle();

        // -1 means the resource was not given; the drawable then stays null and the dots show no
        // image.
        if (normalResId != -1) {
            normalDrawable = getResources().getDrawable(normalResId);
        }
        if (pressResId != -1) {
            pressDrawable = getResources().getDrawable(pressResId);
        }
        setSize(size);
    }

    public void setSize(int size) {
        // The check is against the number of dots built, not the stored size field.
        if (size == getChildCount()) return;
        this.removeAllViews();
        this.size = size;
        // Fewer than two pages leaves the row empty.
        if (size > 1) {
            currentPosition = 0;
            for (int i = 0; i < size; i++) {
                ImageView imageView = new ImageView(context);
                // 10 px padding on each side is why the width is dotSize + 20: with a 10 px dot
                // the view is 30 by 10 and the image area is 10 by 10.
                imageView.setPadding(10, 0, 10, 0);
                int dotSize = AppCommonUtils.dpToPx(context, dotSizeDp);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(dotSize + 20, dotSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                if (i == 0) {
                    imageView.setImageDrawable(pressDrawable);
                } else {
                    imageView.setImageDrawable(normalDrawable);
                }
                addView(imageView);
            }
        }
    }

    public int getSize() {
        return size;
    }

    /**
     * Indexes outside 0 to size - 1 are ignored. Passing the current index sets that dot to normal
     * and then to pressed again, so it stays pressed.
     */
    public void setCurrentItem(int index) {
        if (size <= 1) return;
        if (index < 0 || index >= size) return;
        previousPosition = currentPosition;
        currentPosition = index;
        ((ImageView) this.getChildAt(previousPosition)).setImageDrawable(normalDrawable);
        ((ImageView) this.getChildAt(currentPosition)).setImageDrawable(pressDrawable);
    }

    /**
     * Only records the id and drops the cached drawable; no resource is loaded and the existing
     * dots are not redrawn.
     */
    public void setNormalId(int normalId) {
        if (normalResId != normalId) {
            normalResId = normalId;
            normalDrawable = null;
        }
    }

    /**
     * Used by later setCurrentItem and setSize calls; dots already showing keep their current
     * image.
     */
    public void setNormalDrawable(Drawable drawable) {
        this.normalDrawable = drawable;
    }

    public void setPressId(int pressId) {
        if (pressResId != pressId) {
            pressResId = pressId;
            pressDrawable = null;
        }
    }

    public void setPress(Drawable drawable) {
        this.pressDrawable = drawable;
    }
}
