/*
 * Builds a lightweight user row for lists from UserInfo, optionally tied to a department. The
 * factories and fillFrom all derive displayName through MessageUtils and pinyin from that name, so
 * pinyin must be refreshed whenever the name changes. setName changes only displayName.
 */
package im.xinda.youdu.item

import im.xinda.youdu.datastructure.tables.OrgDeptUserInfo
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.utils.HasUserId
import im.xinda.youdu.utils.PinyinUtils

class UiSimpleUserInfo : HasUserId {
    companion object UiSimpleUserInfoFactory {
        /**
         * Leaves sortId and deptId at 0; gid and userId both take the user's gid.
         */
        fun createFromUserInfo(userInfo: UserInfo): UiSimpleUserInfo {
            val info = UiSimpleUserInfo()
            info.displayPosition = userInfo.displayPosition ?: ""
            info.gid = userInfo.gid
            info.userId = userInfo.gid
            info.displayName = MessageUtils.getDisplayName(userInfo) ?: ""
            info.pinyin = PinyinUtils.toPinyin(info.displayName) ?: ""
            return info
        }

        /**
         * Position comes from the department record here, while fillFrom later asks UserInfo for
         * the position under deptId.
         */
        fun createFromOrgDeptUser(deptId: Long, orgDeptUserInfo: OrgDeptUserInfo, userInfo: UserInfo): UiSimpleUserInfo {
            val info = UiSimpleUserInfo()
            info.displayPosition = orgDeptUserInfo.position ?: ""
            info.sortId = orgDeptUserInfo.sortId
            info.deptId = deptId
            info.gid = userInfo.gid
            info.userId = userInfo.gid
            info.displayName = MessageUtils.getDisplayName(userInfo) ?: ""
            info.pinyin = PinyinUtils.toPinyin(info.displayName) ?: ""
            return info
        }

        fun fillFrom(uiSimpleUserInfo: UiSimpleUserInfo, userInfo: UserInfo) {
            // Reads deptId from the target, so it must be set before this call; sortId, gid and
            // userId are left as they are.
            val userDisplayPosition = userInfo.getDisplayPosition(uiSimpleUserInfo.deptId)
            uiSimpleUserInfo.displayPosition = userDisplayPosition
            uiSimpleUserInfo.displayName = MessageUtils.getDisplayName(userInfo) ?: ""
            uiSimpleUserInfo.pinyin = PinyinUtils.toPinyin(uiSimpleUserInfo.displayName) ?: ""
        }
    }

    override var userId = 0L
    var gid = 0L
    var displayPosition = ""
    var displayName = ""
    var sortId = 0
    var deptId = 0L
    var pinyin = ""
    val id: Long
        get() {
            return userId
        }

    fun fillFrom(userInfo: UserInfo) {
        fillFrom(this, userInfo)
    }

    /**
     * The user's online state.
     */
    var state = 0

    fun getName(): String = displayName

    fun setName(name: String) {
        displayName = name
    }
}
