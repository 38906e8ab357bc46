// Stand-in for zxing-android-embedded's CameraManager (com.journeyapps.barcodescanner.camera): holds
// the opened android.hardware.Camera, read with getCamera().
package com.journeyapps.barcodescanner.camera;

import android.hardware.Camera;

public class CameraManager {
    private final Camera camera;

    public CameraManager(Camera camera) {
        this.camera = camera;
    }

    public Camera getCamera() {
        return camera;
    }
}
