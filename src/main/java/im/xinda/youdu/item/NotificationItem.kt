/*
 * Notification data: nullable title and content, plus gid and time.
 */
package im.xinda.youdu.item

class NotificationItem(var title: String?, var content: String?, var gid: Long, var time: Long)
