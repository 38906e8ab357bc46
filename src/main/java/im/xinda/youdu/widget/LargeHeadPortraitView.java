/*
 * A HeadPortraitView subclass that adds no behaviour; each constructor passes its arguments
 * straight to the matching parent constructor.
 */
package im.xinda.youdu.widget;

import android.content.Context;
import android.util.AttributeSet;

public class LargeHeadPortraitView extends HeadPortraitView {

    public LargeHeadPortraitView(Context context) {
        super(context);
    }

    public LargeHeadPortraitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LargeHeadPortraitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
