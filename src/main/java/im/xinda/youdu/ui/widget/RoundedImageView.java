/*
 * Image view that shows its image with rounded corners (or as an oval) and an optional border,
 * by wrapping every image it is given in a RoundedDrawable. Base of the avatar views
 * (HeadPortraitView, AppHeadImageView); AsyRoundedImageView is the same view on a GIF-capable
 * base. The border can be switched off with setShowBorder(false) without losing its width.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import im.xinda.youdu.ResourceIds;

/**
 * The setters below store a value and then call updateDrawables, which pushes every current
 * setting into the wrapped drawable; the drawable is the only thing that actually draws corners,
 * border and scaling.
 */
public class RoundedImageView extends ImageView {

    /**
     * Indexed by the integer value of the scale-type attribute read in the constructor, so the
     * order must match that attribute's values: for example, value 6 picks CENTER_CROP.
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
     * Id of the resource last loaded by setImageResource, or 0 when the image came from elsewhere
     * or failed to load; a repeated call with the same id is skipped.
     */
    private int resourceId;
    /**
     * The wrapped image handed to the base view; it is kept here so that later setting changes can
     * be applied to it.
     */
    private Drawable imageDrawable;
    /**
     * The scale type callers asked for, which can differ from the one held by the base view
     * (FIT_XY).
     */
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private int cornerRadius = 0;
    private int borderWidth = 0;
    private ColorStateList borderColors = ColorStateList.valueOf(0xFF000000);
    private boolean oval = false;
    /**
     * When false, the drawable gets border width 0, while borderWidth keeps its value for when the
     * border is turned back on.
     */
    private boolean showBorder = true;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without attributes the fields keep their defaults.
        if (attrs == null) {
            return;
        }
        // Attribute indexes as read below: 0 scale type, 1 border colours, 2 border width, 3
        // corner radius, 4 oval.
        TypedArray array = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.RoundedImageView, defStyle, 0);
        int index = array.getInt(0, -1);
        setScaleType(index >= 0 ? scaleTypes[index] : ImageView.ScaleType.FIT_CENTER);
        // A missing attribute yields -1, which is clamped to 0, so no radius attribute means
        // square corners.
        cornerRadius = Math.max(0, array.getDimensionPixelSize(3, -1));
        borderWidth = Math.max(0, array.getDimensionPixelSize(2, -1));
        ColorStateList colors = array.getColorStateList(1);
        if (colors != null) {
            borderColors = colors;
        }
        oval = array.getBoolean(4, false);
        array.recycle();
        // An image set while the base constructor ran was wrapped with the default field values;
        // this reapplies the attributes just read.
        updateDrawables();
    }

    @Override
    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * The requested type is kept here and applied by the RoundedDrawable; the image view itself
     * draws with FIT_XY (or MATRIX when that is asked for).
     */
    @Override
    public void setScaleType(ImageView.ScaleType type) {
        if (type == null) {
            throw new NullPointerException();
        }
        if (scaleType != type) {
            scaleType = type;
            // The base view draws with FIT_XY so the drawable fills the view bounds and scales
            // itself by scaleType; MATRIX is passed through so the image matrix still takes
            // effect.
            super.setScaleType(type == ImageView.ScaleType.MATRIX ? type : ImageView.ScaleType.FIT_XY);
            updateDrawables();
            invalidate();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Clearing the id makes a later setImageResource with the previously used id reload
        // instead of being skipped.
        resourceId = 0;
        imageDrawable = RoundedDrawable.fromDrawable(drawable);
        updateDrawables();
        super.setImageDrawable(imageDrawable);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        resourceId = 0;
        imageDrawable = RoundedDrawable.fromBitmap(bm);
        updateDrawables();
        super.setImageDrawable(imageDrawable);
    }

    @Override
    public void setImageResource(int resId) {
        // Because resourceId starts at 0, calling setImageResource(0) on a fresh view does
        // nothing.
        if (resourceId != resId) {
            Drawable drawable = null;
            if (resId != 0) {
                try {
                    drawable = getResources().getDrawable(resId);
                } catch (Exception e) {
                    drawable = null;
                }
            }
            imageDrawable = RoundedDrawable.fromDrawable(drawable);
            // After a failed load the id is reset to 0, so a retry with the same id tries again.
            resourceId = drawable == null ? 0 : resId;
            updateDrawables();
            super.setImageDrawable(imageDrawable);
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // The base view loads the URI as a plain drawable; passing it back through
        // setImageDrawable wraps it, giving it corners and a border.
        setImageDrawable(getDrawable());
    }

    public void updateDrawables() {
        updateDrawable(imageDrawable);
    }

    private void updateDrawable(Drawable drawable) {
        // Layers of a LayerDrawable are configured one by one; any other drawable type is left
        // unchanged.
        if (drawable instanceof RoundedDrawable) {
            ((RoundedDrawable) drawable).setScaleType(scaleType).setCornerRadius(cornerRadius)
                    .setBorderWidth(showBorder ? borderWidth : 0).setBorderColors(borderColors).setOval(oval);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                updateDrawable(layers.getDrawable(i));
            }
        }
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(int radius) {
        // Unchanged values skip the update, whereas setBorderColors and setOval always update and
        // redraw.
        if (cornerRadius != radius) {
            cornerRadius = radius;
            updateDrawables();
            invalidate();
        }
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int width) {
        if (borderWidth != width) {
            borderWidth = width;
            updateDrawables();
            invalidate();
        }
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    public void setShowBorder(boolean showBorder) {
        if (this.showBorder != showBorder) {
            this.showBorder = showBorder;
            updateDrawables();
            invalidate();
        }
    }

    public int getBorderColor() {
        // Only the default colour of the list is returned; colours for specific states are
        // ignored.
        return borderColors.getDefaultColor();
    }

    public void setBorderColor(int color) {
        setBorderColors(ColorStateList.valueOf(color));
    }

    public void setBorderColors(ColorStateList colors) {
        // A null argument falls back to opaque black, so borderColors is never null, which
        // getBorderColor relies on.
        borderColors = colors != null ? colors : ColorStateList.valueOf(0xFF000000);
        updateDrawables();
        invalidate();
    }

    public boolean isOval() {
        return oval;
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        updateDrawables();
        invalidate();
    }
}
