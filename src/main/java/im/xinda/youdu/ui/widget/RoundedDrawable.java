/*
 * A bitmap drawable drawn with rounded corners (or as an oval) and an optional border, fitted to
 * its bounds by the image view's scale type. RoundedImageView and AsyRoundedImageView wrap every
 * image they are given in one.
 */
package im.xinda.youdu.ui.widget;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.widget.ImageView;

public class RoundedDrawable extends Drawable {

    private final Bitmap bitmap;
    private final Paint bitmapPaint;
    private final Paint borderPaint;
    private final Matrix shaderMatrix = new Matrix();
    private final RectF bounds = new RectF();
    private final RectF drawableRect = new RectF();
    private final RectF borderRect = new RectF();
    private final int bitmapWidth;
    private final int bitmapHeight;
    private float cornerRadius;
    private boolean oval;
    private int borderWidth;
    private ColorStateList borderColors = ColorStateList.valueOf(0xFF000000);
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

    public RoundedDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.bitmapWidth = bitmap.getWidth();
        this.bitmapHeight = bitmap.getHeight();
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public static RoundedDrawable fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new RoundedDrawable(bitmap);
    }

    /**
     * Wraps a drawable: a RoundedDrawable is kept, a layer list gets each layer wrapped, any other
     * drawable is drawn into a bitmap; one that has no size to draw at is returned as it is.
     */
    public static Drawable fromDrawable(Drawable drawable) {
        if (drawable == null || drawable instanceof RoundedDrawable) {
            return drawable;
        }
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    layers.setDrawable(i, fromDrawable(layers.getDrawable(i)));
                } else {
                    layers.setDrawableByLayerId(layers.getId(i), fromDrawable(layers.getDrawable(i)));
                }
            }
            return layers;
        }
        Bitmap bm = toBitmap(drawable);
        return bm == null ? drawable : new RoundedDrawable(bm);
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        try {
            Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            return bm;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public Bitmap getSourceBitmap() {
        return bitmap;
    }

    @Override
    protected void onBoundsChange(Rect b) {
        super.onBoundsChange(b);
        bounds.set(b);
        updateShaderMatrix();
    }

    private void updateShaderMatrix() {
        float half = borderWidth / 2f;
        borderRect.set(bounds);
        borderRect.inset(half, half);
        drawableRect.set(bounds);
        drawableRect.inset(borderWidth, borderWidth);
        shaderMatrix.reset();
        float scaleX = drawableRect.width() / bitmapWidth;
        float scaleY = drawableRect.height() / bitmapHeight;
        switch (scaleType) {
            case CENTER: {
                shaderMatrix.setTranslate((int) (drawableRect.left + (drawableRect.width() - bitmapWidth) * 0.5f + 0.5f),
                        (int) (drawableRect.top + (drawableRect.height() - bitmapHeight) * 0.5f + 0.5f));
                break;
            }
            case CENTER_CROP: {
                float scale = Math.max(scaleX, scaleY);
                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate(drawableRect.left + (drawableRect.width() - bitmapWidth * scale) * 0.5f,
                        drawableRect.top + (drawableRect.height() - bitmapHeight * scale) * 0.5f);
                break;
            }
            case FIT_XY: {
                shaderMatrix.setScale(scaleX, scaleY);
                shaderMatrix.postTranslate(drawableRect.left, drawableRect.top);
                break;
            }
            default: {
                // FIT_CENTER, FIT_START, FIT_END and CENTER_INSIDE fit the whole bitmap in.
                float scale = Math.min(scaleX, scaleY);
                if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
                    scale = Math.min(1f, scale);
                }
                float w = bitmapWidth * scale;
                float h = bitmapHeight * scale;
                float left = drawableRect.left;
                float top = drawableRect.top;
                if (scaleType != ImageView.ScaleType.FIT_START) {
                    float factor = scaleType == ImageView.ScaleType.FIT_END ? 1f : 0.5f;
                    left += (drawableRect.width() - w) * factor;
                    top += (drawableRect.height() - h) * factor;
                }
                drawableRect.set(left, top, left + w, top + h);
                borderRect.set(drawableRect);
                borderRect.inset(-half, -half);
                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate(left, top);
                break;
            }
        }
        bitmapPaint.getShader().setLocalMatrix(shaderMatrix);
    }

    @Override
    public void draw(Canvas canvas) {
        borderPaint.setColor(borderColors.getColorForState(getState(), borderColors.getDefaultColor()));
        borderPaint.setStrokeWidth(borderWidth);
        if (oval) {
            canvas.drawOval(drawableRect, bitmapPaint);
            if (borderWidth > 0) {
                canvas.drawOval(borderRect, borderPaint);
            }
        } else {
            canvas.drawRoundRect(drawableRect, Math.max(cornerRadius, 0), Math.max(cornerRadius, 0), bitmapPaint);
            if (borderWidth > 0) {
                canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
            }
        }
    }

    @Override
    public boolean isStateful() {
        return borderColors.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        int old = borderPaint.getColor();
        int now = borderColors.getColorForState(state, 0);
        return old != now;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        bitmapPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmapWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmapHeight;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public RoundedDrawable setCornerRadius(float radius) {
        this.cornerRadius = radius;
        invalidateSelf();
        return this;
    }

    public RoundedDrawable setBorderWidth(int width) {
        this.borderWidth = width;
        updateShaderMatrix();
        invalidateSelf();
        return this;
    }

    public RoundedDrawable setBorderColors(ColorStateList colors) {
        this.borderColors = colors != null ? colors : ColorStateList.valueOf(0);
        invalidateSelf();
        return this;
    }

    public RoundedDrawable setOval(boolean oval) {
        this.oval = oval;
        invalidateSelf();
        return this;
    }

    public RoundedDrawable setScaleType(ImageView.ScaleType scaleType) {
        if (scaleType == null) {
            scaleType = ImageView.ScaleType.FIT_CENTER;
        }
        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;
            updateShaderMatrix();
        }
        return this;
    }
}
