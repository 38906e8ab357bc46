package im.xinda.youdu.utils;

import android.graphics.PointF;

/**
 * Plane geometry helpers for touch handling.
 */
public class GeometryUtils {

    /**
     * Distance from the point to (x, y).
     */
    public static float distance(PointF point, float x, float y) {
        float dx = point.x - x;
        float dy = point.y - y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
