/*
 * The pull-to-refresh indicator's settings that a screen may change.
 */
package im.xinda.youdu.ui.lib.library;

import android.graphics.drawable.Drawable;

public interface ILoadingLayout {
    void setLoadingDrawable(Drawable drawable);
}
