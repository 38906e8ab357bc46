/*
 * An image view that image loaders can target. When marked collected, it draws a shared tag bitmap
 * stretched over its whole area on top of the image. The tag bitmap is decoded once into a static
 * field and reused by every instance. The loader's bitmap and drawable callbacks forward to the
 * ImageView setters, while setUri, getUri and setSelect store or do nothing.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.loader.ImageTarget;

public class FileCoverView extends AppCompatImageView implements ImageTarget {

    /**
     * Shared by all instances and loaded from the application context on the first collected draw.
     */
    private static Bitmap commonBitmap;
    Paint paint = new Paint();
    private boolean collected;

    public FileCoverView(Context context) {
        super(context);
    }

    public FileCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isCollected() {
        return collected;
    }

    /**
     * No invalidate here; the new state shows on the next draw.
     */
    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    @Override
    public void setUri(String uri) {

    }

    @Override
    public String getUri() {
        return null;
    }

    @Override
    public void setSelect(boolean select) {

    }

    private Bitmap getCommonBitmap() {
        if (null == commonBitmap) {
            // The cast requires the resource to decode as a BitmapDrawable.
            commonBitmap = ((BitmapDrawable) YouduApp.getAppContext().getResources().getDrawable(R.drawable.head_common_tag)).getBitmap();
        }
        return commonBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Any exception while drawing the overlay is caught and ignored, leaving the image drawn
        // without the tag.
        try {
            super.onDraw(canvas);
            // The destination covers the full view, so the tag is scaled to the view's size
            // whatever the bitmap's size.
            RectF rect = new RectF(0, 0, getWidth(), getHeight());
            if (isCollected()) {
                Bitmap commonBitmap = getCommonBitmap();
                canvas.drawBitmap(commonBitmap, new Rect(0, 0, commonBitmap.getWidth(), commonBitmap.getHeight()), rect, paint);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void setBitmap2(Bitmap bitmap, boolean isOrig) {
        setImageBitmap(bitmap);
    }

    @Override
    public void setDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }
}
