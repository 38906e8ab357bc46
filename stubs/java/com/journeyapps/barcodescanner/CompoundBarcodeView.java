// Stand-in for zxing-android-embedded's CompoundBarcodeView (com.journeyapps.barcodescanner): a
// BarcodeView with a ViewfinderView over it.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CompoundBarcodeView extends FrameLayout {
    private final BarcodeView barcodeView;
    private final ViewfinderView viewFinder;

    public CompoundBarcodeView(Context context) {
        this(context, null);
    }

    public CompoundBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barcodeView = new BarcodeView(context);
        viewFinder = new ViewfinderView(context);
        addView(barcodeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(viewFinder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public BarcodeView getBarcodeView() {
        return barcodeView;
    }

    public ViewfinderView getViewFinder() {
        return viewFinder;
    }

    public void resume() {
        barcodeView.resume();
    }

    public void pause() {
        barcodeView.pause();
    }

    public void decodeSingle(BarcodeView.Callback callback) {
        barcodeView.decodeSingle(callback);
    }
}
