// Stand-in for zxing-android-embedded's CameraInstance (com.journeyapps.barcodescanner.camera): one
// opened camera; g() (fork name) and getCameraManager().
package com.journeyapps.barcodescanner.camera;

public class CameraInstance {
    private final CameraManager manager;

    public CameraInstance(CameraManager manager) {
        this.manager = manager;
    }

    public CameraManager getCameraManager() {
        return manager;
    }

    public CameraManager g() {
        return manager;
    }
}
