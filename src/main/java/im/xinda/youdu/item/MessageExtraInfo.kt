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

  // Application notice fields as the message parser names them: title in displayName, tips in
  // remark, action in endIndex, url in avatarUrl, app action in startIndex and open model in
  // status (1 opens the url signed with the account).
  fun setTitle(title: String?) {
    displayName = title
  }

  fun setTips(tips: String?) {
    remark = tips
  }

  fun setAction(action: Int) {
    endIndex = action
  }

  fun setUrl(url: String?) {
    avatarUrl = url
  }

  fun setAppAction(appAction: Int?) {
    startIndex = appAction
  }

  fun setOpenModel(openModel: Int?) {
    status = openModel ?: 0
  }
}
