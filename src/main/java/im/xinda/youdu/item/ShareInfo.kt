package im.xinda.youdu.item

/**
 * timestamp stays 0 until it is set.
 */
class ShareInfo {
  var title: String? = null
  var url: String? = null
  var timestamp: Long = 0

  // Reminder message fields as the message parser names them: the sender is kept in url.
  fun setTime(time: Long) {
    timestamp = time
  }

  fun setSender(sender: String?) {
    url = sender
  }
}
