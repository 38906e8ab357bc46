/*
 * A rounded avatar view that image loaders can target. While rounding is on, each draw sets the
 * corner radius to a tenth of the width. When the view is marked common and the overlay is not
 * hidden, a shared tag bitmap with rounded corners is drawn over the whole view. It keeps the URI
 * the loader assigns. setSelect does nothing.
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
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.ui.loader.ImageTarget;

public class HeadPortraitView extends RoundedImageView implements ImageTarget {

    /**
     * Decoded and corner-rounded once, then shared by all instances.
     */
    private static Bitmap commonBitmap;
    /**
     * Public flags read in onDraw; turning roundEnabled off stops both the radius update and the
     * overlay.
     */
    public boolean roundEnabled = true;
    public boolean commonHidden = false;
    Paint paint = new Paint();
    private boolean common;
    private String uri;

    public HeadPortraitView(Context context) {
        super(context, null);
    }

    public HeadPortraitView(Context context, AttributeSet attrs) {
        this(context, attrs, -103218);
    }

    public HeadPortraitView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        setBorderColor(ContextCompat.getColor(context, R.color.app_background));
    }

    private Bitmap getCommonBitmap() {
        if (null == commonBitmap) {
            commonBitmap = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.head_common_tag)).getBitmap();
            // A 100 px wide tag gets a 100 / 10 - 1 = 9 px corner radius.
            commonBitmap = ImageUtils.roundCorners(commonBitmap, commonBitmap.getWidth() / 10 - 1);
        }
        return commonBitmap;
    }

    @Override
    public void setBitmap2(Bitmap bitmap, boolean isOrig) {
        setImageBitmap(bitmap);
    }

    @Override
    public void setDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    @Override
    public void setSelect(boolean select) {
    }

    public void setCommon(boolean common) {
        this.common = common;
    }

    @Override
    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (this.roundEnabled) {
            // Integer division: an 80 px wide view gets radius 8. Setting it on every draw keeps
            // it in step with size changes.
            setCornerRadius(this.getWidth() / 10);
        }
        // Exceptions while drawing are caught and ignored, so a failed overlay leaves the plain
        // avatar.
        try {
            super.onDraw(canvas);
            // The overlay needs common set, rounding on and commonHidden off.
            if (this.common && roundEnabled && !commonHidden) {
                Bitmap bitmap = this.getCommonBitmap();
                canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, this.getWidth(), this.getHeight()), paint);
            }
        } catch (Exception e) {

        }
    }
}
