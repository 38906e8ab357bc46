/*
 * Binds a GestureTouchListener to a view; the listener's FLAG_ bits choose whether long press and
 * double click are detected.
 */
package im.xinda.youdu.utils;

import android.view.View;

public class GestureHelper {
    public static final int FLAG_LONG_PRESS = 0x01;
    public static final int FLAG_DOUBLE_CLICK = 0x02;

    /**
     * A null view is ignored; a null listener removes the view's touch listener.
     */
    public static void bindActionListener(View view, final GestureListener listener) {
        if (view != null)
            view.setOnTouchListener(listener == null ? null : new GestureTouchListener(listener));
    }

    public static interface GestureListener {
        int getActionFlags();

        void onLongPress(View view, boolean vibrateProcessed);

        void onDoubleClick(View view);

        void onClick(View view);
    }
}
