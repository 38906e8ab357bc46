/*
 * A GIF-capable image view used as an image target. setImagePath decodes a file as an animated GIF
 * and caches the result by path, so repeated calls for the same file reuse the decoded drawable.
 * If decoding fails, the view loads the file as an ordinary image URI. Bitmaps marked as original
 * fade in over 150 ms through setBitmap, and other bitmaps appear at once. Exceptions thrown while
 * drawing are caught and ignored.
 */
package im.xinda.youdu.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import im.xinda.youdu.ui.loader.ImageTarget;
import im.xinda.youdu.ui.utils.ViewAnimations;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class AsyImageView extends GifImageView implements ImageTarget
{
    private String uri;
    /**
     * The path that gifDrawable was decoded from; both are set together.
     */
    private String currentPath;
    private GifDrawable gifDrawable;

    public AsyImageView(final Context context) {
        super(context);
    }

    public AsyImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public AsyImageView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        try {
            super.onDraw(canvas);
        }
        catch (Exception ex) { }
    }

    @Override
    public void setBitmap2(final Bitmap bitmap, final boolean isOrig) {
        // Only original bitmaps get the fade-in.
        if (isOrig) {
            this.setBitmap(bitmap);
        }
        else {
            this.setImageBitmap(bitmap);
        }
    }

    public GifDrawable getGifDrawable() {
        return this.gifDrawable;
    }

    public void setImagePath(final String path) {
        final Uri fileUri = Uri.fromFile(new File(path));
        // currentPath is read only when gifDrawable is non-null, so it is always set by then. A
        // different path, or no cached GIF, triggers a new decode.
        if (this.gifDrawable == null || !this.currentPath.equals(path)) {
            try {
                this.gifDrawable = new GifDrawable(this.getContext().getContentResolver(), fileUri);
                this.currentPath = path;
            }
            catch (IOException ex) {
                // not a readable GIF: show it as a plain image below
                this.gifDrawable = null;
            }
        }
        // A failed decode leaves gifDrawable null, so the next call for any path tries again.
        if (this.gifDrawable != null) {
            this.setImageDrawable(this.gifDrawable);
        }
        else {
            this.setImageURI(fileUri);
        }
    }

    public void setBitmap(final Bitmap imageBitmap) {
        this.setImageBitmap(imageBitmap);
        // The fade starts after the bitmap is set, so the new image is what fades in.
        ViewAnimations.fadeIn(this, 150L);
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
    public void setDrawable(final Drawable imageDrawable) {
        this.setImageDrawable(imageDrawable);
    }
}
