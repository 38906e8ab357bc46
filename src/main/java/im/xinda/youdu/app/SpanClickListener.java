package im.xinda.youdu.app;

import android.content.Context;
import android.view.View;

import im.xinda.youdu.utils.LinkClickSpan;

/**
 * Handles a tap on a touchable span in message text.
 */
public interface SpanClickListener {
    void onSpanClick(Context context, View view, LinkClickSpan span);
}
