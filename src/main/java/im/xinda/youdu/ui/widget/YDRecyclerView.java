/*
 * Adds an optional background colour and a tiled watermark drawn under the items of a list. Tiles
 * move with the accumulated vertical scroll unless the watermark is fixed. A custom bitmap takes
 * priority over text. A text watermark is drawn once into a static cache in ImageUtils and reused
 * from there. Two helpers scroll to the end, one of them deferred until the next layout that
 * changes bounds.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.CommonUiUtils;

public class YDRecyclerView extends RecyclerView {

    private Paint paint = new Paint();
    private String waterMarkText = null;
    private int waterMarkColor = 0;
    private int backgroundColor = 0;
    /**
     * Running sum of every vertical scroll delta since construction. It shifts the watermark tiles
     * so they move with the content.
     */
    private int scrollOffset = 0;
    private boolean scrollToBottomOnLayout = false;
    private boolean watermarkFixed = false;
    private Bitmap customWaterMark = null;

    public YDRecyclerView(Context context) {
        this(context, null);
    }

    public YDRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YDRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        waterMarkColor = Color.argb(76, 210, 210, 210);
        // 关闭 Android 头部尾部的 Bounce
        setOverScrollMode(OVER_SCROLL_NEVER);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOffset += dy;
            }
        });
    }

    public void scrollToBottom() {
        // Half of Integer.MAX_VALUE is used as a distance larger than any content. The layout
        // stops scrolling at the end, so this lands on the last item.
        scrollBy(0, Integer.MAX_VALUE/2);
    }

    // 请求下次 Layout 时自动滚动到底部
    public void requestScrollToBottomOnLayout() {
        scrollToBottomOnLayout = true;
    }

    public void setWaterMarkText(String text) {
        setWaterMarkTextAndBackground(text, 0);
    }

    // 设置水印文字及背景色
    public void setWaterMarkTextAndBackground(String text, int backgroundColor) {
        // 0 means no background, and onDraw skips it. setWaterMarkText passes 0, so it also clears
        // any background.
        this.backgroundColor = backgroundColor;

        if (text != null) {
            // First cut to 36 characters, then one character is dropped at a time until the width
            // from getStringWidth is at most 36. For example, a 40-character string becomes 36
            // characters and may lose more.
            if (text.length() > 36) {
                text = text.substring(0, 36);
            }

            while (AppCommonUtils.getStringWidth(text) > 36) {
                // 文字太长, 逐字减少
                text = text.substring(0, text.length() - 1);
            }
            waterMarkText = text;
        } else {
            waterMarkText = null;
        }
        // The text is drawn only when the shared cached bitmap is empty. An existing cache keeps
        // the image made from the earlier text.
        invalidate();
    }

    public void setWaterMarkFixed() {
        this.watermarkFixed = true;
    }

    public void setCustomWaterMarker(Bitmap bitmap) {
        if (customWaterMark != null && !customWaterMark.isRecycled()) {
            // The replaced bitmap is recycled here, so a caller must not use a bitmap once it has
            // passed another in its place.
            customWaterMark.recycle();
        }
        customWaterMark = bitmap;
        invalidate();
    }

    public void setWaterMarkColor(int color) {
        // Takes effect only when the text watermark image is next created, that is, when the
        // shared cache is empty.
        waterMarkColor = color;
    }

    public int getWaterMarkColor() {
        return waterMarkColor;
    }

    @Override
    public void onDraw(Canvas canvas) {

        // 绘制背景色
        if (backgroundColor != 0) {
            paint.setColor(backgroundColor);
            // The rectangle ends one pixel above the bottom of the canvas.
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight() - 1, paint);
        }

        // 画水印
        if (customWaterMark != null) {
            // A fixed watermark draws with offset 0, so it stays still while the list scrolls.
            CommonUiUtils.instance.drawWaterMarkTiles(canvas, paint,
                    watermarkFixed ? 0 : scrollOffset, customWaterMark);
        } else if (waterMarkText != null) {
            // 由水印文字生成图片并缓存
            if (ImageUtils.cachedBitmap == null) {
                if (LogUtils.debugEnabled) {
                    LogUtils.debug("WaterMarkText:" + waterMarkText);
                }
                ImageUtils.cachedBitmap = CommonUiUtils.instance.createWaterMark(canvas.getWidth(),
                        waterMarkText, AppCommonUtils.spToPx(getContext(), 13.0F), waterMarkColor);
            }
            CommonUiUtils.instance.drawWaterMarkTiles(canvas, paint,
                    watermarkFixed ? 0 : scrollOffset, ImageUtils.cachedBitmap);
        }
        // Called last, so the items are drawn over the background and the watermark.
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The flag is cleared once used, so only the next layout that changes bounds scrolls to the bottom.
        if (changed && scrollToBottomOnLayout) {
            scrollToBottomOnLayout = false;
            scrollToBottom();
        }
    }
}
