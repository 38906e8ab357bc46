// Stand-in for zxing-android-embedded's BarcodeView (com.journeyapps.barcodescanner): a camera preview
// that decodes barcodes. decodeSingle reads the camera's preview frames (NV21), decodes each with zxing
// core (PlanarYUVLuminanceSource + HybridBinarizer + MultiFormatReader) and reports the first result.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class BarcodeView extends CameraPreview {
    public interface Callback {
        void barcodeResult(Result result);
    }

    private Callback callback;

    public BarcodeView(Context context) {
        super(context);
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void decodeSingle(Callback callback) {
        this.callback = callback;
        if (getCameraInstance() == null) {
            return;
        }
        final Camera camera = getCameraInstance().getCameraManager().getCamera();
        final MultiFormatReader reader = new MultiFormatReader();
        camera.setPreviewCallback((data, cam) -> {
            Callback current = BarcodeView.this.callback;
            if (current == null || data == null) {
                return;
            }
            Camera.Size size = cam.getParameters().getPreviewSize();
            if (size == null || data.length < size.width * size.height) {
                return;
            }
            try {
                Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                        new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
                BarcodeView.this.callback = null;
                cam.setPreviewCallback(null);
                current.barcodeResult(result);
            } catch (Exception e) {
                // no barcode in this frame
            } finally {
                reader.reset();
            }
        });
    }

    public void stopDecoding() {
        callback = null;
        if (getCameraInstance() != null) {
            getCameraInstance().getCameraManager().getCamera().setPreviewCallback(null);
        }
    }
}
