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
}
