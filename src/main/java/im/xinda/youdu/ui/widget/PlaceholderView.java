/*
 * An empty view that holds a list slot open (list ends, gaps between groups).
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PlaceholderView extends View {

    public PlaceholderView(Context context) {
        this(context, null);
    }

    public PlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight((int) (10 * context.getResources().getDisplayMetrics().density));
    }
}
