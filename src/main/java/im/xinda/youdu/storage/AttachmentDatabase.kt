/*
 * Key-value storage in attachment.db at schema version 3, built on DatabaseStore, with
 * AttachmentDao supplying the create and upgrade listeners. Rows are KeyValueInfo records
 * addressed by the pair (name, key), which createTables backs with a unique index. Reads and
 * deletes filter on that pair, and saves look up the stored row first so they update it instead of
 * inserting a duplicate. Database errors are logged and returned as null or false, never thrown.
 */
package im.xinda.youdu.storage

import im.xinda.youdu.datastructure.tables.KeyValueInfo
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.xutils.DbManager
import im.xinda.youdu.lib.xutils.db.sqlite.Selector
import im.xinda.youdu.lib.xutils.db.sqlite.WhereBuilder
import im.xinda.youdu.lib.xutils.exception.DbException

class AttachmentDatabase(dataManager: DataManager, databaseDir: String) : DatabaseStore(dataManager, databaseDir) {

    override fun getVersion(): Int {
        return 3
    }

    override fun getDbFileName(): String {
        return "attachment.db"
    }

    override fun getUpgradeListener(): DbManager.DbUpgradeListener? {
        return AttachmentDao.upgradeListener
    }

    override fun getTableListener(): DbManager.DbOpenListener? {
        return AttachmentDao.createListener
    }

    /**
     * Returns null when the query throws a DbException.
     */
    fun findAllByName(name: String): List<KeyValueInfo>? {
        val selector = Selector.from(KeyValueInfo::class.java).where("name", "=", name)
        var list: List<KeyValueInfo>? = null
        try {
            list = db.findAll(selector)
        } catch (e: DbException) {
            LogUtils.error(e)
        }
        return list
    }

    fun findByNameAndKey(name: String, key: String): KeyValueInfo? {
        val selector = Selector.from(KeyValueInfo::class.java).where("name", "=", name).and("key", "=", key).limit(1)
        try {
            val list = db.findAll<KeyValueInfo>(selector)
            // Limit 1 and the unique (name, key) index give at most one row; an empty result
            // yields null.
            return if (list != null && !list.isEmpty()) {
                list[0]
            } else null
        } catch (e: DbException) {
            LogUtils.error(e)
        }

        return null
    }

    fun deleteByNameAndKey(name: String, key: String): Boolean {
        var r = false
        try {
            // Returns true even when no row matched, since only a thrown DbException counts as
            // failure.
            db.delete(KeyValueInfo::class.java, WhereBuilder.create("name", "=", name).and("key", "=", key))
            r = true
        } catch (e: DbException) {
            LogUtils.error(e)
        }

        return r
    }

    fun saveKvInfo(kvInfo: KeyValueInfo): Boolean {
        val list = ArrayList<KeyValueInfo>(1)
        list.add(kvInfo)
        return saveKvInfoList(list)
    }

    /**
     * A null or empty list counts as saved and never touches the database.
     */
    fun saveKvInfoList(kvInfos: List<KeyValueInfo>?): Boolean {
        var r = false
        if (kvInfos == null || kvInfos.isEmpty()) {
            r = true
        } else {
            try {
                db.runInTransaction(object : DbManager.DbTransaction {
                    override fun run() {
                        db.createTableIfNotExist(KeyValueInfo::class.java)

                        for (kvInfo in kvInfos) {
                            // Copying the stored recordId makes saveOrUpdate update that row;
                            // without it an insert would clash with the unique (name, key) index.
                            val record = findByNameAndKey(kvInfo.name, kvInfo.key)
                            if (record != null) {
                                kvInfo.recordId = record.recordId
                            }

                            db.saveOrUpdate(kvInfo)
                        }
                    }
                })
                r = true
            } catch (e: DbException) {
                LogUtils.error(e)
            }

        }
        return r
    }

    companion object {

        fun createTables(db: DbManager) {
            try {
                db.createTableIfNotExist(KeyValueInfo::class.java)
                // The statement has no IF NOT EXISTS, so on a database that already has the index
                // it throws, and the exception is only logged.
                db.database.execSQL("CREATE UNIQUE INDEX t_kv_info_index ON t_kv_info (name, key);")
            } catch (e: Exception) {
                LogUtils.error(e.toString())
            }

        }
    }

}
