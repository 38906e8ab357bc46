/*
 * A blank row that only takes up room in a list; search results use it as the clickable slot
 * of a "more" entry, whose tag carries the search type.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SpacerView extends View {

    public SpacerView(Context context) {
        this(context, null);
    }

    public SpacerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight((int) (10 * context.getResources().getDisplayMetrics().density));
    }
}
