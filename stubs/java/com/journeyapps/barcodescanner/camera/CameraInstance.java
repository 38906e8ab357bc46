// Stand-in for zxing-android-embedded's CameraInstance (com.journeyapps.barcodescanner.camera): one
// opened camera and its getCameraManager().
package com.journeyapps.barcodescanner.camera;

public class CameraInstance {
    private final CameraManager manager;

    public CameraInstance(CameraManager manager) {
        this.manager = manager;
    }

    public CameraManager getCameraManager() {
        return manager;
    }
}
