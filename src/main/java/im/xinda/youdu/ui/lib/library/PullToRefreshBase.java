/*
 * A scrolling view with a pull-to-refresh indicator above it. The wrapped view comes from
 * createRefreshableView; the Mode says from which ends a pull may start (DISABLED: none, the view
 * only scrolls). The indicator sits at the top of the wrapped view and shows its drawable only
 * while a pull is allowed.
 */
package im.xinda.youdu.ui.lib.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    private final T refreshableView;
    protected final ImageView loadingIndicator;
    private Mode mode = Mode.PULL_FROM_START;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        loadingIndicator = new ImageView(context);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        loadingIndicator.setVisibility(mode == Mode.DISABLED ? GONE : VISIBLE);
    }

    public ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public void setLoadingDrawable(Drawable drawable) {
                loadingIndicator.setImageDrawable(drawable);
            }
        };
    }
}
