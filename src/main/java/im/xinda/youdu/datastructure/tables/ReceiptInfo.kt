/*
 * Maps one row of table receipt_info: a long id, a nullable session id, a message id and a
 * nullable receipt string.
 */
package im.xinda.youdu.datastructure.tables

import im.xinda.youdu.lib.xutils.db.annotation.Column
import im.xinda.youdu.lib.xutils.db.annotation.Id
import im.xinda.youdu.lib.xutils.db.annotation.Table

@Table(name = "receipt_info")
class ReceiptInfo {
    @Id(column = "id")
    var id: Long = 0
    @Column(column = "sessionId")
    var sessionId: String? = null
    @Column(column = "msgId")
    var msgId: Long = 0
    @Column(column = "receipt")
    var receipt: String? = null
}
