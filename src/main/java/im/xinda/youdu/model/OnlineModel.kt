/*
 * Contract for tracking which users, identified by gid, are marked online.
 */
package im.xinda.youdu.model

abstract class OnlineModel {
    abstract fun isUserOnline(gid: Long): Boolean
    abstract fun setUserOnline(gid: Long)
    abstract fun setUserOffline(gid: Long)

    companion object
}
