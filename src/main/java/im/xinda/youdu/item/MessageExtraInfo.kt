package im.xinda.youdu.item

/**
 * status defaults to 0; the index fields stay null until set.
 */
class MessageExtraInfo {

  var displayName: String? = null

  var avatarUrl: String? = null

  var status: Int = 0

  var startIndex: Int? = null

  var endIndex: Int? = null

  var remark: String? = null
}
