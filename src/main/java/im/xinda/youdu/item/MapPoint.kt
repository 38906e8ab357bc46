package im.xinda.youdu.item

/**
 * Zoom defaults to 15; title and subtitle are never null, while label may be.
 */
class MapPoint {
    var latitude = 0.0
    var longitude = 0.0
    var zoom = 15.0f
    var title: String = ""
    var subtitle: String = ""
    var label: String? = null
}
