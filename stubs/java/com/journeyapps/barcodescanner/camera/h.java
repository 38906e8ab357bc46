// Stand-in for zxing-android-embedded's CameraSettings (com.journeyapps.barcodescanner.camera, in the
// app's fork obfuscated to h): which camera to open; a(int) = setRequestedCameraId (-1 = default).
package com.journeyapps.barcodescanner.camera;

public class h {
    private int requestedCameraId = -1;

    public int getRequestedCameraId() {
        return requestedCameraId;
    }

    public void a(int cameraId) {
        this.requestedCameraId = cameraId;
    }
}
