/*
 * Attribute arrays that the custom widgets read their XML attributes through, each listing its
 * attributes in the index order the widget reads (the attrs are declared in res/values/attrs.xml
 * in this order):
 * ColorGradButton 0 radius (dp), 1 style; CustomIndicatorStyle 0 text colour, 1 text size;
 * GuidePoint 0 normal drawable, 1 pressed drawable, 2 dot size (dp), 3 count;
 * YDEditText 0 hint, 1 text colour, 2 hint colour, 3 text size; ProgressbarStyle 0 black variant.
 */
package im.xinda.youdu.ui;

import im.xinda.youdu.fjnx.R;

public class Styleables {

    public static final class Styleable {
        public static final int[] ColorGradButton = {R.attr.colorGradRadius, R.attr.colorGradStyle};
        public static final int[] CustomIndicatorStyle = {R.attr.indicatorTextColor, R.attr.indicatorTextSize};
        public static final int[] GuidePoint = {R.attr.guidePointNormal, R.attr.guidePointPressed,
                R.attr.guidePointSize, R.attr.guidePointTotal};
        public static final int[] YDEditText = {R.attr.ydEditHint, R.attr.ydEditInkColor,
                R.attr.ydEditPlaceholderColor, R.attr.ydEditTextSize};
        public static final int[] ProgressbarStyle = {R.attr.progressBlack};
    }
}
