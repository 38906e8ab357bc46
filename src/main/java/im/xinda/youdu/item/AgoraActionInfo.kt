/*
 * Pairs a call action and its sender with session data, ordered by ascending id.
 */
package im.xinda.youdu.item

import im.xinda.youdu.model.AgoraModel

/**
 * 按 id 比较, id 小的排在前面
 */
class AgoraActionInfo(val id: Long, val sender: Long, val action: AgoraModel.Action) : SessionInfo(), Comparable<AgoraActionInfo> {
    override operator fun compareTo(other: AgoraActionInfo): Int {
        return id.compareTo(other.id)
    }

    /**
     * Copies membership lists by reference, plus session id, type and extra; the active flag is
     * left unchanged.
     */
    fun copyFrom(info: SessionInfo) {
        memberIds = info.memberIds
        excludedIds = info.excludedIds
        sessionId = info.sessionId
        type = info.type
        extra = info.extra
    }
}
