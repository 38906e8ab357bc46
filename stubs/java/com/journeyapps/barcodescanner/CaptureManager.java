// Stand-in for zxing-android-embedded's CaptureManager (com.journeyapps.barcodescanner), with the app's
// fork's result listener (setResultListener). A decoded barcode becomes a scan-result Intent (the
// SCAN_RESULT extras IntentIntegrator reads), given to the listener, or, with no listener, set as the
// activity's result before it finishes.
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.google.zxing.Result;
import com.google.zxing.integration.android.IntentIntegrator;

public class CaptureManager {
    public interface ResultListener {
        void onScanResult(Intent result);
    }

    private static final String SAVED_ORIENTATION_LOCK = "SAVED_ORIENTATION_LOCK";

    private final Activity activity;
    private final CompoundBarcodeView barcodeView;
    private ResultListener listener;
    private int orientationLock = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private boolean destroyed;

    public CaptureManager(Activity activity, CompoundBarcodeView barcodeView) {
        this.activity = activity;
        this.barcodeView = barcodeView;
    }

    public void setResultListener(ResultListener listener) {
        this.listener = listener;
    }

    public void initializeFromIntent(Intent intent, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            orientationLock = savedInstanceState.getInt(SAVED_ORIENTATION_LOCK, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        if (intent != null && intent.getBooleanExtra(IntentIntegrator.ORIENTATION_LOCKED, true)
                && orientationLock == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            orientationLock = activity.getRequestedOrientation();
        }
        if (orientationLock != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            activity.setRequestedOrientation(orientationLock);
        }
    }

    public void onResume() {
        barcodeView.resume();
    }

    public void decode() {
        barcodeView.decodeSingle(result -> {
            if (!destroyed) {
                deliver(result);
            }
        });
    }

    public void onPause() {
        barcodeView.pause();
    }

    public void onDestroy() {
        destroyed = true;
        barcodeView.pause();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAVED_ORIENTATION_LOCK, orientationLock);
    }

    private void deliver(Result result) {
        Intent intent = new Intent(IntentIntegrator.SCAN_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(IntentIntegrator.SCAN_RESULT, result.getText());
        intent.putExtra(IntentIntegrator.SCAN_RESULT_FORMAT, result.getBarcodeFormat().toString());
        if (listener != null) {
            listener.onScanResult(intent);
        } else {
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }
}
