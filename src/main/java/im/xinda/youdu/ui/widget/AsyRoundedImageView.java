/*
 * Image view that wraps each non-GIF image and background in a RoundedDrawable, so they are drawn
 * with the configured corner radius, border width, border colors and oval flag. Each setter stores
 * its value in a field and then re-applies every style through updateDrawable, which also recurses
 * into the layers of a LayerDrawable. The background only gets radius and border width when
 * mutateBackground is set. When a GifDrawable is set, gifMode is turned on, and the image,
 * scale-type, resource and background setters pass straight to the superclass. This lasts until
 * setImageDrawable receives a drawable that is not a GIF.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import im.xinda.youdu.ResourceIds;
import pl.droidsonroids.gif.GifDrawable;

public class AsyRoundedImageView extends AsyImageView{
    /**
     * The scale-type attribute value read at index 0 is used directly as a position in this array,
     * so a value of 6 picks CENTER_CROP.
     */
    private static final ImageView.ScaleType[] scaleTypes = new ImageView.ScaleType[]{
            ImageView.ScaleType.MATRIX,
            ImageView.ScaleType.FIT_XY,
            ImageView.ScaleType.FIT_START,
            ImageView.ScaleType.FIT_CENTER,
            ImageView.ScaleType.FIT_END,
            ImageView.ScaleType.CENTER,
            ImageView.ScaleType.CENTER_CROP,
            ImageView.ScaleType.CENTER_INSIDE
    };
    /**
     * Id of the last resource loaded through setImageResource, or 0 when the image came from a
     * drawable or bitmap; setImageResource skips the reload when asked for the same id again.
     */
    private int resourceId;
    /**
     * Wrapped image as returned by RoundedDrawable.fromDrawable or fromBitmap; kept so
     * updateDrawables can restyle it whenever a style field changes.
     */
    private Drawable imageDrawable;
    private Drawable backgroundDrawable;
    /**
     * Scale type the caller asked for; the superclass may hold FIT_XY instead, see setScaleType.
     */
    private ImageView.ScaleType scaleType;
    private int cornerRadius;
    private int borderWidth;
    private ColorStateList borderColors;
    private boolean oval;
    /**
     * When false, the background is styled with zero radius and zero border width, and only the
     * image gets them.
     */
    private boolean mutateBackground;
    /**
     * True while the current image is a GifDrawable; most setters then defer to the superclass and
     * apply no rounding.
     */
    private boolean gifMode;

    public AsyRoundedImageView(Context context) {
        super(context);
        this.cornerRadius = 0;
        this.borderWidth = 0;
        this.borderColors = ColorStateList.valueOf(-16777216);
        this.oval = false;
        this.mutateBackground = false;
        this.gifMode = false;
    }

    public AsyRoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AsyRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.cornerRadius = 0;
        this.borderWidth = 0;
        this.borderColors = ColorStateList.valueOf(-16777216);
        this.oval = false;
        this.mutateBackground = false;
        this.gifMode = false;
        // This constructor reads the styled attributes (the two-argument one delegates here); the
        // one-argument constructor keeps the defaults set above.
        TypedArray array = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.RoundedImageView, defStyle, 0);
        // -1 marks an absent attribute, in which case FIT_CENTER is used.
        int index = array.getInt(0, -1);
        if(index >= 0) {
            this.setScaleType(scaleTypes[index]);
        } else {
            this.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // A missing attribute yields -1, and any negative size is clamped to 0 below.
        this.cornerRadius = array.getDimensionPixelSize(3, -1);
        this.borderWidth = array.getDimensionPixelSize(2, -1);
        if(this.cornerRadius < 0) {
            this.cornerRadius = 0;
        }

        if(this.borderWidth < 0) {
            this.borderWidth = 0;
        }

        this.borderColors = array.getColorStateList(1);
        if(this.borderColors == null) {
            this.borderColors = ColorStateList.valueOf(-16777216);
        }

        this.mutateBackground = array.getBoolean(5, false);
        this.oval = array.getBoolean(4, false);
        // Run only after all attributes are read, so the drawables pick up radius, border, colors
        // and oval together.
        this.updateDrawables();
        this.updateBorderDrawable();
        array.recycle();
    }

    /**
     * Border colors come from a ColorStateList and can differ per view state, so a state change
     * forces a redraw; GIFs are not wrapped and skip it.
     */
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if(!this.gifMode) {
            this.invalidate();
        }

    }

    /**
     * Returns the requested type, not the FIT_XY the superclass may be holding.
     */
    public ImageView.ScaleType getScaleType() {
        return this.scaleType;
    }

    /**
     * Outside gifMode, every type except MATRIX goes to the superclass as FIT_XY, while the
     * RoundedDrawable receives the real type through updateDrawable. Example: CENTER_CROP is
     * stored here and given to the drawables, and the ImageView itself is set to FIT_XY. MATRIX is
     * passed through as is.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        if (gifMode) {
            super.setScaleType(scaleType);
            return;
        }
        // Null is rejected only outside gifMode; in gifMode it goes to the superclass unchecked.
        if(scaleType == null) {
            throw new NullPointerException();
        } else {
            // Setting the type that is already stored does nothing, not even a redraw.
            if(this.scaleType != scaleType) {
                this.scaleType = scaleType;
                switch(scaleType) {
                case CENTER:
                case CENTER_CROP:
                case CENTER_INSIDE:
                case FIT_CENTER:
                case FIT_START:
                case FIT_END:
                case FIT_XY:
                    super.setScaleType(ImageView.ScaleType.FIT_XY);
                    break;
                default:
                    super.setScaleType(scaleType);
                }

                this.updateDrawables();
                this.updateBorderDrawable();
                this.invalidate();
            }

        }
    }

    /**
     * A GifDrawable is handed to the superclass unwrapped and unstyled. Any other drawable clears
     * resourceId, so a later setImageResource with the previous id reloads it.
     */
    public void setImageDrawable(Drawable drawable) {
        if (drawable instanceof GifDrawable) {
            gifMode = true;
            super.setImageDrawable(drawable);
        } else {
            this.gifMode = false;
            this.resourceId = 0;
            this.imageDrawable = RoundedDrawable.fromDrawable(drawable);
            this.updateDrawables();
            super.setImageDrawable(this.imageDrawable);
        }
    }

    /**
     * Outside gifMode the bitmap is wrapped and styled like a drawable; in gifMode it goes to the
     * superclass as is.
     */
    public void setImageBitmap(Bitmap bm) {
        if (!gifMode) {
            this.resourceId = 0;
            this.imageDrawable = RoundedDrawable.fromBitmap(bm);
            this.updateDrawables();
            super.setImageDrawable(this.imageDrawable);
        } else {
            super.setImageBitmap(bm);
        }

    }

    public void setImageResource(int resId) {
        // Repeating the last id is a no-op, in gifMode too; in gifMode resourceId is not updated,
        // so it keeps the id from before the GIF.
        if(this.resourceId != resId) {
            if (gifMode) {
                super.setImageResource(resId);
                return;
            }
            this.resourceId = resId;
            this.imageDrawable = this.createResourceDrawable();
            this.updateDrawables();
            super.setImageDrawable(this.imageDrawable);
        }

    }

    /**
     * The superclass decodes the URI, and the resulting drawable is then routed through
     * setImageDrawable, so it is wrapped or treated as a GIF like any other drawable.
     */
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        this.setImageDrawable(this.getDrawable());
    }

    /**
     * Returns null only when getResources() is null. A failed lookup logs a warning, resets
     * resourceId to 0 so the same id can be requested again, and passes null on to fromDrawable.
     */
    private Drawable createResourceDrawable() {
        Drawable drawable = null;
        Resources rsrc = this.getResources();
        if(rsrc != null) {
            if(this.resourceId != 0) {
                try {
                    drawable = rsrc.getDrawable(this.resourceId);
                } catch (Exception e) {
                    Log.w("RoundedImageView", "Unable to find resource: " + this.resourceId, e);
                    this.resourceId = 0;
                }
            }

            drawable = RoundedDrawable.fromDrawable(drawable);
        }

        return drawable;
    }

    public void updateDrawables() {
        this.updateDrawable(this.imageDrawable, false);
    }

    private void updateBorderDrawable() {
        this.updateDrawable(this.backgroundDrawable, true);
    }

    /**
     * Null drawables, and drawables that are neither RoundedDrawable nor LayerDrawable, are left
     * untouched. For the background, radius and border width become 0 unless mutateBackground is
     * set; scale type, border colors and oval are applied either way.
     */
    public void updateDrawable(Drawable drawable, boolean isBackground) {
        if(drawable != null) {
            if(drawable instanceof RoundedDrawable) {
                ((RoundedDrawable)drawable).setScaleType(this.scaleType).setCornerRadius(!isBackground || this.mutateBackground?(float)this.cornerRadius:0.0F).setBorderWidth(!isBackground || this.mutateBackground?this.borderWidth:0).setBorderColors(this.borderColors).setOval(this.oval);
            } else if(drawable instanceof LayerDrawable) {
                LayerDrawable d = (LayerDrawable)drawable;
                int i = 0;

                // Recurses into each layer so RoundedDrawables nested in a layer list are styled
                // too.
                for(int N = d.getNumberOfLayers(); i < N; ++i) {
                    this.updateDrawable(d.getDrawable(i), isBackground);
                }
            }
        }

    }

    /**
     * Outside gifMode the background is wrapped and styled as a background (see updateDrawable)
     * before it reaches the superclass.
     */
    @Deprecated
    public void setBackgroundDrawable(Drawable background) {
        if (gifMode) {
            super.setBackgroundDrawable(background);
            return;
        }
        this.backgroundDrawable = RoundedDrawable.fromDrawable(background);
        this.updateBorderDrawable();
        super.setBackgroundDrawable(this.backgroundDrawable);
    }

    public int getCornerRadius() {
        return this.cornerRadius;
    }

    /**
     * An unchanged radius returns early; a new radius is pushed into both the image and the
     * background drawables.
     */
    public void setCornerRadius(int radius) {
        if(this.cornerRadius != radius) {
            this.cornerRadius = radius;
            this.updateDrawables();
            this.updateBorderDrawable();
        }

    }

    public int getBorderWidth() {
        return this.borderWidth;
    }

    public void setBorderWidth(int width) {
        if(this.borderWidth != width) {
            this.borderWidth = width;
            this.updateDrawables();
            this.updateBorderDrawable();
            this.invalidate();
        }

    }

    /**
     * Only the default color of the state list; per-state colors are available through
     * getBorderColors.
     */
    public int getBorderColor() {
        return this.borderColors.getDefaultColor();
    }

    public void setBorderColor(int color) {
        this.setBorderColors(ColorStateList.valueOf(color));
    }

    public ColorStateList getBorderColors() {
        return this.borderColors;
    }

    /**
     * Null is replaced by the default border color. A redraw is requested only when a border is
     * visible, that is when borderWidth is above 0.
     */
    public void setBorderColors(ColorStateList colors) {
        if(!this.borderColors.equals(colors)) {
            this.borderColors = colors != null?colors:ColorStateList.valueOf(-16777216);
            this.updateDrawables();
            this.updateBorderDrawable();
            if(this.borderWidth > 0) {
                this.invalidate();
            }
        }

    }
}
