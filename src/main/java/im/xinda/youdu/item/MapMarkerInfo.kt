package im.xinda.youdu.item

import com.amap.api.maps.model.LatLng

// 地图标注
class MapMarkerInfo(
  var location: LatLng?,
  var title: String = "",
  var content: String = ""
) {
  /**
   * True when a LatLng is set; title and content default to empty.
   */
  fun hasLocation(): Boolean {
    return location != null
  }

  // The address of a place is its content.
  fun getAddress(): String = content
}
