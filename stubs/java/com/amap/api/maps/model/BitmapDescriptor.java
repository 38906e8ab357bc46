// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model): a marker image (a drawable resource).
package com.amap.api.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
