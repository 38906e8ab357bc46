/*
 * A HeadPortraitView subclass that adds no behaviour; each constructor passes straight to the
 * matching parent constructor, so drawing and loader handling are inherited unchanged.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class LargeHeadPortraitView extends HeadPortraitView {
    public LargeHeadPortraitView(Context context) {
        super(context);
    }

    public LargeHeadPortraitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LargeHeadPortraitView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }
}
