/*
 * Section header of the search results: an icon and a title in one row, built in code.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Both children are created in the constructor and never replaced, so the setters only change
 * their content.
 */
public class SearchHeaderView extends LinearLayout {

    private final ImageView iconView;
    private final TextView titleView;

    public SearchHeaderView(Context context) {
        this(context, null);
    }

    public SearchHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFFF5F5F5);
        // dp truncates value times density: at density 1.5, 12 gives 18 px and 6 gives 9 px.
        int pad = dp(12);
        setPadding(pad, dp(6), pad, dp(6));
        iconView = new ImageView(context);
        LayoutParams iconParams = new LayoutParams(dp(16), dp(16));
        iconParams.rightMargin = dp(8);
        addView(iconView, iconParams);
        titleView = new TextView(context);
        // A size in sp follows the user's font scale as well as the density.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        titleView.setTextColor(0xFF888888);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
        // GONE, unlike INVISIBLE, also drops the icon's right margin, so the title starts at the
        // left padding.
        iconView.setVisibility(icon == null ? GONE : VISIBLE);
    }
}
