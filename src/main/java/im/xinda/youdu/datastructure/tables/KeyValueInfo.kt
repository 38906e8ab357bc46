/*
 * Maps one row of table t_kv_info through the db annotations: a long id, a name, a key, a version
 * and a nullable value.
 */
package im.xinda.youdu.datastructure.tables

import im.xinda.youdu.lib.xutils.db.annotation.Column
import im.xinda.youdu.lib.xutils.db.annotation.Id
import im.xinda.youdu.lib.xutils.db.annotation.Table

@Table(name = "t_kv_info")
class KeyValueInfo {
    @Id(column = "id")
    var recordId: Long = 0

    /**
     * Both name and key are lateinit, so reading either before assignment throws.
     */
    @Column(column = "name")
    lateinit var name: String

    @Column(column = "key")
    lateinit var key: String

    @Column(column = "version")
    var version: Long = 0

    @Column(column = "value")
    var value: String? = null
}
