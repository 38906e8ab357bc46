/*
 * A TextView subclass that adds no behavior: the shorter constructors chain to the three-argument
 * one with a null attribute set and style 0, and onDraw only defers to TextView.
 */
package im.xinda.youdu.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class ColorTextView extends TextView{
	public ColorTextView(Context context) {
        this(context, null);
    }

    public ColorTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
