package im.xinda.youdu.item

/**
 * timestamp stays 0 until it is set.
 */
class ShareInfo {
  var title: String? = null
  var url: String? = null
  var timestamp: Long = 0
}
