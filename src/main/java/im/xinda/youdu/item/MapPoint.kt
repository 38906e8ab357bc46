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

    // Location message fields as the message parser names them: the map image's file id is the
    // label, the address the subtitle.
    fun setFileId(fileId: String?) {
        label = fileId
    }

    fun setAddress(address: String?) {
        subtitle = address ?: ""
    }
}
