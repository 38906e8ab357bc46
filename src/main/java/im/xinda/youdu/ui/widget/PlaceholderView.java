/*
 * The row that stands in for the contacts of a search when there is no search index: it offers
 * the index download.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;

public class PlaceholderView extends TextView {

    public PlaceholderView(Context context) {
        this(context, null);
    }

    public PlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight((int) (10 * context.getResources().getDisplayMetrics().density));
        setText(R.string.search_index_download);
    }
}
