/*
 * Shows a progress spinner that starts indeterminate. On Android M and later, it uses a
 * frame-animation drawable, with a black or default variant chosen by a boolean style attribute.
 * setVisibility turns indeterminate mode on only when the view becomes visible, so the animation
 * runs only while it is shown.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.ui.Styleables;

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
        setIndeterminate(visibility == VISIBLE);
        super.setVisibility(visibility);
    }

    private void applyStyle(Context context, AttributeSet attrs) {
        setIndeterminate(true);

        TypedArray args = context.obtainStyledAttributes(attrs, Styleables.Styleable.ProgressbarStyle);
        // The first attribute of the ProgressbarStyle styleable, false when absent. It is read
        // before recycle because the array cannot be used after that.
        boolean black = args.getBoolean(0, false);
        args.recycle();

        // Below M, the indeterminate drawable from the theme stays in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AnimationDrawable animationDrawable = (AnimationDrawable) ContextCompat.getDrawable(context,
                    black ? R.drawable.progressbar_loading_black_23 : R.drawable.progressbar_loading_23);
            setIndeterminateDrawable(animationDrawable);
        }
    }
}
