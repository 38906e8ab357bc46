/*
 * A rounded image target for app icons whose corner radius is a tenth of its width, recomputed on
 * every draw. When flagged as new, it overlays a badge at the top-right corner. The badge bitmap
 * is static, built on the first draw from a resource with rounded corners, and reused by every
 * instance.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.ui.loader.ImageTarget;

public class AppHeadImageView extends RoundedImageView implements ImageTarget
{
    /**
     * Shared by all instances and built once, using the corner radius from the width of the first
     * view that draws.
     */
    private static Bitmap newAppBadge;
    private String uri;
    private boolean isNewApp;
    private Paint paint = new Paint();

    public AppHeadImageView(final Context context) {
        super(context);
    }

    public AppHeadImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AppHeadImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelect(final boolean isSelect) {
    }

    @Override
    public void setUri(final String uri) {
        this.uri = uri;
    }

    @Override
    public String getUri() {
        return this.uri;
    }

    @Override
    public void setBitmap2(final Bitmap imageBitmap, final boolean isOrig) {
        this.setImageBitmap(imageBitmap);
    }

    @Override
    public void setDrawable(final Drawable drawable) {
        // Only a BitmapDrawable is accepted; any other type fails the cast.
        this.setBitmap2(((BitmapDrawable)drawable).getBitmap(), false);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Integer division: for example, a width of 95 gives a radius of 9.
        this.setCornerRadius(this.getWidth() / 10);
        super.onDraw(canvas);
        if (AppHeadImageView.newAppBadge == null) {
            AppHeadImageView.newAppBadge = ImageUtils.roundCorners(((BitmapDrawable)this.getResources().getDrawable(R.drawable.a16000_024)).getBitmap()
                    , this.getWidth() / 10, 4);
        }
        if (this.isNewApp) {
            // The badge's right edge lines up with the view's right edge at the top.
            canvas.drawBitmap(AppHeadImageView.newAppBadge, this.getWidth() - AppHeadImageView.newAppBadge.getWidth(), 0.0f, this.paint);
        }
    }

    public void setIsNewApp(final boolean isNewApp) {
        this.isNewApp = isNewApp;
    }
}
