/*
 * Contract for mapping one Point to another, with an optional label.
 */
package im.xinda.youdu.graphics

import android.graphics.Point

interface PointConverter {
    val label: String?
    fun convert(orig: Point): Point
}
