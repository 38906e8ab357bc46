// Stand-in for the AMap 3D map SDK (com.amap.api.maps): the map's control and gesture switches.
package com.amap.api.maps;

/**
 * These switches are only stored here: nothing reads them, unlike AMap, where they change the
 * controls shown and the gestures accepted.
 */
public final class UiSettings {
    private int logoPosition;
    private int logoBottomMargin;
    private boolean zoomControlsEnabled = true;
    private boolean scaleControlsEnabled;
    private boolean myLocationButtonEnabled;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean gestureScaleByMapCenter;

    public int getLogoPosition() { return logoPosition; }
    public void setLogoPosition(int position) { this.logoPosition = position; }
    public void setLogoBottomMargin(int margin) { this.logoBottomMargin = margin; }
    public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }
    public void setZoomControlsEnabled(boolean enabled) { this.zoomControlsEnabled = enabled; }
    public boolean isScaleControlsEnabled() { return scaleControlsEnabled; }
    public void setScaleControlsEnabled(boolean enabled) { this.scaleControlsEnabled = enabled; }
    public boolean isMyLocationButtonEnabled() { return myLocationButtonEnabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { this.myLocationButtonEnabled = enabled; }
    public boolean isRotateGesturesEnabled() { return rotateGesturesEnabled; }
    public void setRotateGesturesEnabled(boolean enabled) { this.rotateGesturesEnabled = enabled; }
    public boolean isTiltGesturesEnabled() { return tiltGesturesEnabled; }
    public void setTiltGesturesEnabled(boolean enabled) { this.tiltGesturesEnabled = enabled; }
    public boolean isGestureScaleByMapCenter() { return gestureScaleByMapCenter; }
    public void setGestureScaleByMapCenter(boolean byCenter) { this.gestureScaleByMapCenter = byCenter; }
}
