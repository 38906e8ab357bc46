/*
 * An indeterminate progress bar whose style attribute picks a dark or a default loading animation.
 * applyStyle runs from both attribute constructors. setVisibility keeps the indeterminate
 * animation on only while the bar is visible.
 */
package im.xinda.youdu.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import im.xinda.youdu.StyleAttrs;
import im.xinda.youdu.fjnx.R;

public class YDProgressbar extends ProgressBar {

    public YDProgressbar(Context context) {
        this(context, null);
    }

    public YDProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context, attrs);
    }

    public YDProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyle(context, attrs);
    }

    @Override
    public void setVisibility(int visibility) {
        // Turning indeterminate off when the bar is hidden or gone stops the animation, and
        // showing it again restarts it.
        setIndeterminate(visibility == View.VISIBLE);
        super.setVisibility(visibility);
    }


    private void applyStyle(Context context, AttributeSet attrs) {
        // default
        setIndeterminate(true);


        final TypedArray arr =
                context.obtainStyledAttributes(attrs, StyleAttrs.Styleable.ProgressbarStyle);

        // Index 0 of ProgressbarStyle selects the black variant. The TypedArray is recycled once read.
        boolean isBlackColor = arr.getBoolean(0, false);
        arr.recycle();

        // Below API 23 the default indeterminate drawable is kept. From 23 on, one of two loading
        // animations replaces it.
        if (Build.VERSION.SDK_INT >= 23) {
            setIndeterminateDrawable((AnimationDrawable)
                    context.getResources().getDrawable(isBlackColor ?
                            R.drawable.progressbar_loading_black_23 :
                            R.drawable.progressbar_loading_23));
        }
    }
}
