/*
 * An ImageView that serves as an image loader target and, when marked collected, draws a tag
 * bitmap stretched over its whole area above the normal image. The tag bitmap is loaded once from
 * a drawable resource and shared by all instances through a static field. It keeps no uri and
 * ignores selection.
 */
package im.xinda.youdu.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import im.xinda.youdu.app.YouduApp;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.loader.ImageTarget;

public class FileCoverView extends ImageView implements ImageTarget {
    private boolean collected;
    /**
     * Static, so the tag bitmap is decoded once and reused by every instance.
     */
    private static Bitmap cachedCommonBitmap = null;

    public FileCoverView(Context context) {
        super(context);
    }

    public FileCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Always null, and setUri below discards its argument, so this view reports no uri to the
     * loader.
     */
    @Override
    public String getUri() {
        return null;
    }


    @Override
    public void setSelect(boolean select) {
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    @Override
    public void setUri(String uri) {
    }

    private Bitmap getCommonBitmap() {
        if (cachedCommonBitmap == null) {
            cachedCommonBitmap = ((BitmapDrawable) (YouduApp.getContext().getResources().getDrawable(R.drawable.head_common_tag))).getBitmap();
        }
        return cachedCommonBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Any exception while drawing the overlay is swallowed, leaving just the image already
        // drawn.
        try {
            super.onDraw(canvas);

            final Paint paint = new Paint();
            final RectF rect = new RectF(0, 0, getWidth(), getHeight());

            if (isCollected()) {
                // The tag bitmap is scaled from its full size to the view's full bounds, whatever
                // the aspect ratio.
                Bitmap bitmap = getCommonBitmap();
                Rect rect1 = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                canvas.drawBitmap(bitmap, rect1, rect, paint);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void setBitmap(Bitmap bitmap, boolean fade) {
        setImageBitmap(bitmap);
    }

    @Override
    public void setDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }
}
