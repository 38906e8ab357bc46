// Stand-in for the AMap 3D map SDK (com.amap.api.maps): the map view. There is no map renderer or tile
// server here: the view draws a plain background with the markers at their projected points, and a
// one-finger drag moves the camera (reported to the map's touch and camera listeners).
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.api.maps.model.Marker;

public class MapView extends FrameLayout {
    private final AMap map = new AMap(this);
    private final SparseArray<Bitmap> icons = new SparseArray<>();
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public AMap getMap() {
        return map;
    }

    /**
     * The lifecycle calls do nothing here (onDestroy only drops cached icons), whereas the AMap
     * MapView needs them to create, pause, resume and release its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        icons.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Only a drag moves the camera here; pinch, rotate and tilt gestures are not handled, unlike
     * the AMap MapView.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        map.onTouch(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                map.panBy(event.getX() - lastX, event.getY() - lastY, false);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    map.panBy(event.getX() - lastX, event.getY() - lastY, true);
                }
                dragging = false;
                break;
            default:
                break;
        }
        super.dispatchTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
        Projection projection = map.getProjection();
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition() == null || marker.getOptions().getIcon() == null) {
                continue;
            }
            int id = marker.getOptions().getIcon().getResourceId();
            Bitmap icon = icons.get(id);
            if (icon == null) {
                icon = BitmapFactory.decodeResource(getResources(), id);
                if (icon == null) {
                    continue;
                }
                icons.put(id, icon);
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            canvas.drawBitmap(icon, p.x - icon.getWidth() * marker.getOptions().getAnchorU(),
                    p.y - icon.getHeight() * marker.getOptions().getAnchorV(), null);
        }
    }
}
