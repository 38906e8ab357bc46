package im.xinda.youdu.item

open class SessionInfo(var active: Boolean = false) {
    lateinit var sessionId: String
    var type = 0
    var memberIds: List<Long>? = null
    var excludedIds: List<Long>? = null
    var extra: String? = null

    fun isExcluded(id: Long): Boolean {
        return excludedIds?.contains(id) ?: false
    }

    fun isMember(id: Long): Boolean {
        return memberIds?.contains(id) ?: false
    }

    /**
     * True when memberIds is null or has fewer than 2 members; otherwise excludedIds must be
     * non-null or this throws.
     */
    fun isConsistent(): Boolean {
        if (memberIds == null || memberIds!!.size < 2) {
            return true
        }

        return excludedIds!!.size == 0
    }

    // Call session fields as the message parser and the call model name them: the users who
    // joined the call are kept as excludedIds, the device id as extra, the call type as type.
    fun isActive(): Boolean = active

    fun setJoined(joined: List<Long>?) {
        excludedIds = joined
    }

    fun setMembers(members: List<Long>?) {
        memberIds = members
    }

    fun setVoipType(voipType: Int) {
        type = voipType
    }

    fun getVoipType(): Int = type

    fun setDeviceId(deviceId: String?) {
        extra = deviceId
    }

    fun isTargetedAt(id: Long): Boolean = isMember(id)
}
