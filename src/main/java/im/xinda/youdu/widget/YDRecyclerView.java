/*
 * A RecyclerView that jumps to the end of its content whenever a layout pass changes its bounds.
 */
package im.xinda.youdu.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class YDRecyclerView extends RecyclerView {

    public YDRecyclerView(Context context) {
        super(context);
    }

    public YDRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public YDRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void scrollToEnd() {
        // The layout manager stops the scroll at the end of the content, so the huge offset simply
        // means as far as possible.
        scrollBy(0, Integer.MAX_VALUE / 2);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            scrollToEnd();
        }
    }
}
