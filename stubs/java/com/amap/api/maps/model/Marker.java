// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model): a marker on the map. A marker fixed by
// pixels stays at that screen point (its position follows the camera) until a position is set again.
package com.amap.api.maps.model;

import android.graphics.Point;

import com.amap.api.maps.AMap;

public final class Marker {
    private final AMap map;
    private final MarkerOptions options;
    private LatLng position;
    private Point screenPosition;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        if (screenPosition != null) {
            return map.getProjection().fromScreenLocation(screenPosition);
        }
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        this.screenPosition = null;
        map.invalidate();
    }

    public void setPositionByPixels(int x, int y) {
        this.screenPosition = new Point(x, y);
        map.invalidate();
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public void remove() {
        map.removeMarker(this);
    }
}
