/*
 * The "more" row of a search result section: search results use it as the clickable slot of a
 * "more" entry, whose tag carries the search type.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;

public class SpacerView extends TextView {

    public SpacerView(Context context) {
        this(context, null);
    }

    public SpacerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight((int) (10 * context.getResources().getDisplayMetrics().density));
        setText(R.string.more);
    }
}
