// Stand-in for zxing-android-embedded's CameraSettings (com.journeyapps.barcodescanner.camera): which
// camera to open (-1 = default).
package com.journeyapps.barcodescanner.camera;

public class CameraSettings {
    private int requestedCameraId = -1;

    public int getRequestedCameraId() {
        return requestedCameraId;
    }

    public void setRequestedCameraId(int cameraId) {
        this.requestedCameraId = cameraId;
    }
}
