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

/**
 * Image view that plays GIFs from a file path and falls back to a plain URI image when the file
 * cannot be decoded as GIF.
 */
public class AsyImageView extends GifImageView implements ImageTarget
{
    private String uri;
    private String currentPath;
    private GifDrawable gifDrawable;

    public AsyImageView(final Context context) {
        super(context);
    }

    public AsyImageView(final Context context, final AttributeSet set) {
        super(context, set);
    }

    public AsyImageView(final Context context, final AttributeSet set, final int n) {
        super(context, set, n);
    }

    @TargetApi(21)
    public AsyImageView(final Context context, final AttributeSet set, final int n, final int n2) {
        super(context, set, n, n2);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        try {
            super.onDraw(canvas);
        }
        catch (Exception ex) { }
    }

    @Override
    public void setBitmap2(final Bitmap bitmap, final boolean b) {
        // With true, the image fades in over 150 ms. Otherwise the bitmap is set directly.
        if (b) {
            this.setBitmap(bitmap);
        }
        else {
            this.setImageBitmap(bitmap);
        }
    }

    public GifDrawable getGifDrawable() {
        return this.gifDrawable;
    }

    public void setImagePath(final String s) {
        final File obj = new File(s);
        final Uri fromFile = Uri.fromFile(obj);
        // The drawable is rebuilt only for a new path, so the same GIF keeps its playback. A
        // failed decode leaves the old currentPath in place, so a retry for the same path decodes
        // again.
        if (this.gifDrawable == null || !this.currentPath.equals(s)) {
            try {
                this.gifDrawable = new GifDrawable(this.getContext().getContentResolver(), fromFile);
                this.currentPath = s;
            }
            catch (IOException ex) {
                // not a readable GIF: show it as a plain image below
                this.gifDrawable = null;
            }
        }
        if (this.gifDrawable != null) {
            this.setImageDrawable(this.gifDrawable);
        }
        else {
            this.setImageURI(fromFile);
        }
    }

    public void setBitmap(final Bitmap imageBitmap) {
        this.setImageBitmap(imageBitmap);
        ViewAnimations.fadeIn(this, 150L);
    }

    @Override
    public void setSelect(final boolean b) {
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
