/*
 * PullToRefreshBase around a ListView. The indicator is the list's header view, so list
 * positions count it: the first adapter row is at position 1.
 */
package im.xinda.youdu.ui.lib.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        listView.addHeaderView(loadingIndicator, null, false);
        return listView;
    }
}
