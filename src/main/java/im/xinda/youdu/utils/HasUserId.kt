package im.xinda.youdu.utils

interface HasUserId {
    /**
     * Returns a timestamp in milliseconds; no other member is declared.
     */
    fun getTimeMillis(): Long
}
