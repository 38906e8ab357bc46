package im.xinda.youdu.ui.apps

import im.xinda.youdu.item.AppInfo

class AppSelectionState {

    var selected : Boolean = false
    var checked: Boolean = false

    // The same flags under the names the app lists read them by.
    var isSelected: Boolean
        get() = selected
        @JvmName("setIsSelected") set(value) {
            selected = value
        }
    var isChecked: Boolean
        get() = checked
        @JvmName("setIsChecked") set(value) {
            checked = value
        }

    // 应用信息集合
    var appInfos: List<AppInfo>? = null

    private var pageSize = 4
    var query: String? = null
}
