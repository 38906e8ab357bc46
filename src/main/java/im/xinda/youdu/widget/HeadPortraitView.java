/*
 * A rounded image view used as an image loader target for head portraits, with the corner radius
 * set to a tenth of its width on every draw. When marked common it draws a tag bitmap, rounded
 * once and shared by all instances, stretched over the whole view above the portrait. The uri is
 * stored for the loader, selection is ignored, and any exception during drawing is swallowed.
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

import im.xinda.youdu.app.YouduApp;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.image.BitmapUtils;
import im.xinda.youdu.loader.ImageTarget;

public class HeadPortraitView extends RoundedImageView implements ImageTarget {

    private String uri;
    private boolean common;
    /**
     * Static cache of the rounded tag bitmap, built on first use and shared across all instances.
     */
    private static Bitmap commonBitmap;

    public HeadPortraitView(Context context) {
        super(context, null);
    }

    public HeadPortraitView(Context context, AttributeSet attrs) {
        this(context, attrs, -103218);
    }

    public HeadPortraitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBorderColor(getResources().getColor(R.color.app_background));
    }


    private Bitmap getCommonBitmap() {
        if (commonBitmap == null) {
            commonBitmap = ((BitmapDrawable) (YouduApp.getContext().getResources().getDrawable(R.drawable.head_common_tag))).getBitmap();
            // Rounds the tag with a radius one pixel below a tenth of its width: a 120 px wide
            // bitmap gets 11.
            commonBitmap = BitmapUtils.getRoundedBitmap(commonBitmap, commonBitmap.getWidth() / 10 - 1);
        }
        return commonBitmap;
    }

    @Override
    public void setBitmap(Bitmap bitmap, boolean fade) {
        setImageBitmap(bitmap);
    }

    @Override
    public void setDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    @Override
    public void setSelect(boolean select){

    }

    public void setCommon(boolean common){
        this.common = common;
    }

    @Override
    public void setUri(String uri){
        this.uri = uri;
    }

    @Override
    public String getUri(){
        return uri;
    }


    @Override
    public void onDraw(Canvas canvas) {
        // The radius tracks the current width on each draw: a 96 px wide view gets 9.
        setCornerRadius(getWidth() / 10);

        try{
            super.onDraw(canvas);

            final Paint paint = new Paint();

            final RectF rect = new RectF(0, 0, getWidth(), getHeight());

            // The tag is scaled from its full size to the view's full bounds, drawn after the
            // rounded portrait so it sits on top.
            if(common) {
                Bitmap bitmap = getCommonBitmap();
                Rect rect1 = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                canvas.drawBitmap(bitmap, rect1, rect, paint);
            }
        }catch (Exception e) {
        }
    }

}
