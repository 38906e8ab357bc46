package im.xinda.youdu.utils

interface HasUserId {
    /**
     * The user's gid.
     */
    val userId: Long
}
