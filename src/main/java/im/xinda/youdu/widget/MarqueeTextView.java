/*
 * A TextView that scrolls its text as a marquee without end, set up identically by every
 * constructor, and reports itself always focused so the scroll runs even when the view has no real
 * focus.
 */
package im.xinda.youdu.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

    public MarqueeTextView(Context context) {
        super(context);
        init();
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(Integer.MAX_VALUE);
    }

    /**
     * TextView only runs a marquee while it sees itself as focused or selected, so always
     * returning true keeps it scrolling regardless of actual focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

}
