package im.xinda.youdu.ui.apps

import im.xinda.youdu.item.AppInfo

class AppSelectionState {

    var selected : Boolean = false
    var checked: Boolean = false

    // 应用信息集合
    var appInfos: List<AppInfo>? = null

    private var pageSize = 4
    var query: String? = null
}
