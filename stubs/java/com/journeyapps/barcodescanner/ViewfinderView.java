// Stand-in for zxing-android-embedded's ViewfinderView (com.journeyapps.barcodescanner) as the app's
// fork has it: draws a frame bitmap (setFrameBitmap) centred on the view and a scan-line bitmap
// (setLaserBitmap) moving down inside it.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {
    private Bitmap frame;
    private Bitmap laser;
    private int laserOffset;

    public ViewfinderView(Context context) {
        super(context);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFrameBitmap(Bitmap frame) {
        this.frame = frame;
        invalidate();
    }

    public void setLaserBitmap(Bitmap laser) {
        this.laser = laser;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame == null) {
            return;
        }
        int left = (getWidth() - frame.getWidth()) / 2;
        int top = (getHeight() - frame.getHeight()) / 2;
        canvas.drawBitmap(frame, left, top, null);
        if (laser != null && frame.getHeight() > laser.getHeight()) {
            laserOffset = (laserOffset + 8) % (frame.getHeight() - laser.getHeight());
            canvas.drawBitmap(laser, (getWidth() - laser.getWidth()) / 2f, top + laserOffset, null);
            postInvalidateDelayed(40);
        }
    }
}
