// Stand-in for zxing-android-embedded's CameraManager (com.journeyapps.barcodescanner.camera): holds
// the opened android.hardware.Camera; j() (fork name) and getCamera().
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

    public Camera j() {
        return camera;
    }
}
