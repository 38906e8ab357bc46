// Stand-in for zxing-android-embedded's CameraPreview (com.journeyapps.barcodescanner): a view showing
// the camera's preview. resume() opens the camera of the settings with android.hardware.Camera and
// starts the preview on this view's surface once it exists; pause() stops and releases it. State
// listeners hear of the preview's size, start, stop and errors.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends ViewGroup {
    public interface StateListener {
        void previewSized();

        void previewStarted();

        void previewStopped();

        void cameraError(Exception error);
    }

    private final List<StateListener> stateListeners = new ArrayList<>();
    private final SurfaceView surfaceView;
    private CameraSettings cameraSettings = new CameraSettings();
    private CameraInstance cameraInstance;
    private boolean surfaceReady;
    private boolean previewing;

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                startPreviewIfReady();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                for (StateListener l : new ArrayList<>(stateListeners)) l.previewSized();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
            }
        });
        addView(surfaceView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public CameraSettings getCameraSettings() {
        return cameraSettings;
    }

    public void setCameraSettings(CameraSettings settings) {
        this.cameraSettings = settings;
    }

    public CameraInstance getCameraInstance() {
        return cameraInstance;
    }

    public void resume() {
        if (cameraInstance != null) {
            return;
        }
        try {
            int id = cameraSettings.getRequestedCameraId();
            Camera camera = id >= 0 ? Camera.open(id) : Camera.open();
            if (camera == null) {
                throw new RuntimeException("no camera on this device");
            }
            cameraInstance = new CameraInstance(new CameraManager(camera));
            startPreviewIfReady();
        } catch (RuntimeException e) {
            cameraInstance = null;
            for (StateListener l : new ArrayList<>(stateListeners)) l.cameraError(e);
        }
    }

    public void pause() {
        if (cameraInstance == null) {
            return;
        }
        Camera camera = cameraInstance.getCameraManager().getCamera();
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        cameraInstance = null;
        if (previewing) {
            previewing = false;
            for (StateListener l : new ArrayList<>(stateListeners)) l.previewStopped();
        }
    }

    public boolean isPreviewActive() {
        return previewing;
    }

    private void startPreviewIfReady() {
        if (cameraInstance == null || !surfaceReady || previewing) {
            return;
        }
        try {
            Camera camera = cameraInstance.getCameraManager().getCamera();
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            previewing = true;
            for (StateListener l : new ArrayList<>(stateListeners)) l.previewStarted();
        } catch (Exception e) {
            for (StateListener l : new ArrayList<>(stateListeners)) l.cameraError(e);
        }
    }

    View getSurfaceView() {
        return surfaceView;
    }
}
