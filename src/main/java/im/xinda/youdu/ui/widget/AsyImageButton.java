/*
 * A GIF-capable image button used as an image target that remembers the URI it was asked to show.
 * A bitmap is shown with the scale type the button had when it was constructed, while a drawable
 * is centred inside. Exceptions thrown while drawing are caught and ignored.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import im.xinda.youdu.ui.loader.ImageTarget;

import java.io.File;

import pl.droidsonroids.gif.GifImageButton;

public class AsyImageButton extends GifImageButton implements ImageTarget
{
    private String uri;
    /**
     * Captured in the constructors before any image is set.
     */
    private ScaleType defaultScaleType;

    public AsyImageButton(final Context context) {
        super(context);
        this.defaultScaleType = this.getScaleType();
    }

    public AsyImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Both constructors record the scale type so that setBitmap2 can restore it.
        this.defaultScaleType = this.getScaleType();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        try {
            super.onDraw(canvas);
        }
        catch (Exception ex) {}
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

    /**
     * Wraps a file-system path in a file URI and lets the view load it.
     */
    public void setImagePath(String path) {
        Uri uri = Uri.fromFile(new File(path));
        this.setImageURI(uri);
    }

    @Override
    public void setBitmap2(final Bitmap imageBitmap, final boolean isOrig) {
        this.setScaleType(this.defaultScaleType);
        this.setImageBitmap(imageBitmap);
    }

    @Override
    public void setDrawable(final Drawable imageDrawable) {
        // CENTER_INSIDE stays in effect until setBitmap2 restores the saved scale type.
        this.setScaleType(ScaleType.CENTER_INSIDE);
        this.setImageDrawable(imageDrawable);
    }
}
