/*
 * Maps entity classes to tables through TableInfo and ColumnInfo. Writes build INSERT, UPDATE or
 * DELETE text with one "?" per value, and reads copy each cursor column into the field with the
 * same column name. Managers are shared through a static map keyed by file path and guarded by the
 * class lock, which create, clearUserDb and close all take. A caller gets a manager from create,
 * may turn on transactions with configAllowTransaction, and then saves or queries. Tables are
 * created when a save first needs them, while queries and deletes on a missing table return null
 * or do nothing.
 */
package im.xinda.youdu.lib.xutils;

import android.content.Context;
import android.database.Cursor;

import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import im.xinda.youdu.lib.xutils.db.sqlite.Selector;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlInfo;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlInfoBuilder;
import im.xinda.youdu.lib.xutils.db.sqlite.WhereBuilder;
import im.xinda.youdu.lib.xutils.db.table.ColumnInfo;
import im.xinda.youdu.lib.xutils.db.table.DbModel;
import im.xinda.youdu.lib.xutils.db.table.TableInfo;
import im.xinda.youdu.lib.xutils.exception.DbException;
import im.xinda.youdu.storage.AccountInfo2;

/**
 * One database file and the table classes stored in it (see TableInfo). One instance per file:
 * create() hands back the open one for the same path. Values always go in as bound arguments.
 * Errors from SQLite become DbException, except on getDatabase(), which is the raw database.
 */
public class DbManager {

    public interface DbUpgradeListener {
        /** Called once when the stored version is older than the one asked for, before it is set. */
        void onUpgrade(DbManager db, int oldVersion, int newVersion);
    }

    public interface DbOpenListener {
        /** Called the first time this manager creates or finds the table of the class. */
        void onTableOpened(DbManager db, Class<?> tableClass);
    }

    public interface DbTransaction {
        void run() throws DbException;
    }

    /**
     * Settings of one opened file. Dir, name and version are fixed, but the listeners can be
     * swapped; create replaces the upgrade listener when it hands back a manager that is already
     * open.
     */
    public static class DaoConfig {
        private final String dbDir;
        private final String dbName;
        private final int dbVersion;
        private DbUpgradeListener dbUpgradeListener;
        private DbOpenListener dbOpenListener;

        /**
         * Package-private, so only code in this package, create among it, builds a config.
         */
        DaoConfig(String dbDir, String dbName, int dbVersion) {
            this.dbDir = dbDir;
            this.dbName = dbName;
            this.dbVersion = dbVersion;
        }

        public String getDbDir() {
            return dbDir;
        }

        public String getDbName() {
            return dbName;
        }

        public int getDbVersion() {
            return dbVersion;
        }

        public DbUpgradeListener getDbUpgradeListener() {
            return dbUpgradeListener;
        }

        public void setDbUpgradeListener(DbUpgradeListener listener) {
            this.dbUpgradeListener = listener;
        }

        public DbOpenListener getDbOpenListener() {
            return dbOpenListener;
        }

        public void setDbOpenListener(DbOpenListener listener) {
            this.dbOpenListener = listener;
        }
    }

    /**
     * The key each user's databases are opened with. The SQLite underneath here applies no
     * encryption, so the key is handed on and not used.
     */
    public static class DbSettings {
        /**
         * Builds the per-user key: for example, buin 7 and user 42 give "buin_7_user_42", the same
         * text clearUserDb matches in paths.
         */
        public static String forBuinUser(long buin, long userId) {
            return "buin_" + buin + "_user_" + userId;
        }

        public static String forUser(AccountInfo2 account) {
            return forBuinUser(account.getBuin(), account.getUserId());
        }

        /**
         * Gives the same key as forUser.
         */
        public static String forAccount(AccountInfo2 account) {
            return forUser(account);
        }
    }

    /**
     * Open managers by file path; read and changed only under the DbManager class lock.
     */
    private static final Map<String, DbManager> openManagers = new HashMap<>();

    private final DaoConfig daoConfig;
    private final SQLiteDatabase database;
    /**
     * Off by default: until configAllowTransaction(true), runInTransaction runs the work without a
     * transaction.
     */
    private boolean allowTransaction = false;
    /**
     * Classes whose table this manager has already reported to the open listener. It has its own
     * lock because createTableIfNotExist may run on many threads.
     */
    private final Set<Class<?>> openedTables = new HashSet<>();

    private DbManager(DaoConfig config, SQLiteDatabase database) {
        this.daoConfig = config;
        this.database = database;
    }

    /**
     * Opens (creating the directory and file when missing) dir/fileName with the account's key,
     * and runs the upgrade listener when the file holds an older non-zero version.
     */
    public static synchronized DbManager create(Context context, String dir, String fileName, int version,
                                                AccountInfo2 account, DbUpgradeListener upgradeListener) {
        String path = new File(dir, fileName).getPath();
        // A manager still open for the same path is returned as it is. Only its upgrade listener
        // is replaced; this call's version, key and version check are not applied.
        DbManager db = openManagers.get(path);
        if (db != null && db.database.isOpen()) {
            db.daoConfig.setDbUpgradeListener(upgradeListener);
            return db;
        }
        DaoConfig config = new DaoConfig(dir, fileName, version);
        config.setDbUpgradeListener(upgradeListener);
        // A null account opens the file with a null key.
        db = new DbManager(config, openDatabase(dir, fileName, account == null ? null : DbSettings.forUser(account)));
        openManagers.put(path, db);

        SQLiteDatabase database = db.database;
        int oldVersion = database.getVersion();
        // Example: a file stored at version 3 and opened with version 5 calls onUpgrade(db, 3, 5)
        // and then stores 5. A new file reads 0, skips the listener and just stores 5. Any
        // non-zero stored version that differs from the one asked for reaches the listener.
        if (oldVersion != version) {
            if (oldVersion != 0 && upgradeListener != null) {
                upgradeListener.onUpgrade(db, oldVersion, version);
            }
            // Written only after the listener returns; if the listener throws, the new version is
            // not stored.
            database.setVersion(version);
        }
        return db;
    }

    public static SQLiteDatabase openDatabase(String dir, String fileName, String key) {
        // mkdirs creates any missing parent folders and does nothing when the folder already
        // exists.
        new File(dir).mkdirs();
        return openDatabase(new File(dir, fileName).getPath(), key);
    }

    public static SQLiteDatabase openDatabase(String path, String key) {
        // The key goes to SQLite as UTF-8 bytes; a null key stays null.
        return SQLiteDatabase.openOrCreateDatabase(path, key == null ? null : key.getBytes(StandardCharsets.UTF_8));
    }

    /** Closes and forgets the open databases under the user's directory ("/buin_B_user_U/"). */
    public static synchronized void clearUserDb(long buin, long userId) {
        String part = File.separator + "buin_" + buin + "_user_" + userId;
        List<DbManager> userDbs = new ArrayList<>();
        for (Map.Entry<String, DbManager> e : openManagers.entrySet()) {
            String dir = new File(e.getKey()).getParent();
            // Example for buin 1 and user 2: files under ".../buin_1_user_2/msg.db" or
            // ".../buin_1_user_2/sub/x.db" match, but a file under ".../buin_1_user_20/" does not,
            // because the leading separator and the end or trailing separator pin the whole folder
            // name.
            if (dir != null && (dir.endsWith(part) || dir.contains(part + File.separator))) {
                userDbs.add(e.getValue());
            }
        }
        // Closed in a second pass because close() removes the entry from openManagers, which would
        // throw ConcurrentModificationException inside the loop above. close takes the same class
        // lock, which this thread already holds.
        for (DbManager db : userDbs) {
            db.close();
        }
    }

    public DbManager configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
        // Returns this so the call can be chained after create.
        return this;
    }

    public DaoConfig getDaoConfig() {
        return daoConfig;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void close() {
        synchronized (DbManager.class) {
            // The entry is removed before the database closes, so a create for this path after
            // this point opens a new manager instead of getting this one.
            openManagers.remove(new File(daoConfig.getDbDir(), daoConfig.getDbName()).getPath());
        }
        database.close();
    }

    // ---- tables ----

    public boolean tableIsExist(String tableName) throws DbException {
        Cursor cursor = null;
        try {
            // The name is bound as an argument and matched exactly against the table names in
            // sqlite_master.
            cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[]{tableName});
            // An empty cursor counts as no table.
            return cursor.moveToNext() && cursor.getInt(0) > 0;
        } catch (SQLiteException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public boolean tableIsExist(Class<?> entityType) throws DbException {
        return tableIsExist(TableInfo.get(entityType).tableName);
    }

    /**
     * Creates the class's table when missing; the open listener hears of it once per class.
     * Returns true: the table is there (a failure throws).
     */
    public boolean createTableIfNotExist(Class<?> entityType) throws DbException {
        TableInfo table = TableInfo.get(entityType);
        if (!tableIsExist(table.tableName)) {
            execNonQuery(table.createTableSql());
        }
        boolean first;
        synchronized (openedTables) {
            // add returns true only on the first call per class for this manager, so the listener
            // fires once, even when the table already existed in the file.
            first = openedTables.add(entityType);
        }
        DbOpenListener listener = daoConfig.getDbOpenListener();
        if (first && listener != null) {
            listener.onTableOpened(this, entityType);
        }
        // Always true on return; a failure reaches the caller as DbException.
        return true;
    }

    /**
     * Runs the given ALTER TABLE ... ADD statement on the class's table; like
     * execNonQuery(Class, String), only when that table exists.
     */
    public void addColumn(Class<?> entityType, String alterSql) {
        execNonQuery(entityType, alterSql);
    }

    // ---- statements ----

    public void execNonQuery(String sql) throws DbException {
        try {
            database.execSQL(sql);
        } catch (SQLiteException e) {
            throw new DbException(e);
        }
    }

    public void execNonQuery(SqlInfo sqlInfo) throws DbException {
        try {
            database.execSQL(sqlInfo.getSql(), sqlInfo.getBindArgs());
        } catch (SQLiteException e) {
            throw new DbException(e);
        }
    }

    /**
     * Runs a statement on the class's table only when that table exists (a missing table is
     * created later with every column). SQLite errors are thrown as they come.
     */
    public void execNonQuery(Class<?> entityType, String sql) {
        boolean exists;
        try {
            exists = tableIsExist(entityType);
        } catch (DbException e) {
            // Rethrown as the unchecked SQLiteException because this method declares no checked
            // exception.
            throw new SQLiteException(e.getMessage(), e);
        }
        if (exists) {
            database.execSQL(sql);
        }
    }

    /**
     * The caller owns the returned cursor and must close it; findAll and findDbModelAll pass it to
     * methods that close it.
     */
    public com.tencent.wcdb.Cursor execQuery(SqlInfo sqlInfo) throws DbException {
        try {
            return database.rawQuery(sqlInfo.getSql(), sqlInfo.getBindArgs());
        } catch (SQLiteException e) {
            throw new DbException(e);
        }
    }

    /**
     * Runs the work in one transaction when transactions are allowed (configAllowTransaction): a
     * DbException or runtime error rolls all of it back and is thrown on.
     */
    public void runInTransaction(DbTransaction transaction) throws DbException {
        // Without transactions the work runs directly and each statement commits on its own, so a
        // failure partway through keeps the statements already done.
        if (!allowTransaction) {
            transaction.run();
            return;
        }
        try {
            database.beginTransaction();
        } catch (SQLiteException e) {
            throw new DbException(e);
        }
        try {
            transaction.run();
            // Marked successful only when run returned normally; any throw skips this, so
            // endTransaction rolls the work back.
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            throw new DbException(e);
        } finally {
            try {
                database.endTransaction();
            } catch (SQLiteException e) {
                throw new DbException(e);
            }
        }
    }

    // ---- queries ----

    public <T> List<T> findAll(Selector selector) throws DbException {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) selector.getEntityType();
        // A missing table gives null, not an empty list, so callers must check for both.
        if (!tableIsExist(type)) return null;
        return cursorToEntities(type, execQuery(selector.toSqlInfo()));
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return findAll(Selector.from(entityType));
    }

    public <T> T findFirst(Selector selector) throws DbException {
        // Asks for at most one row; the result is null when the table is missing or no row
        // matches.
        List<T> list = findAll(selector.limit(1));
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        TableInfo table = TableInfo.get(entityType);
        // An entity class without an id column can't be looked up by id, so this throws.
        if (table.id == null) throw new DbException("no id column in " + table.tableName);
        return findFirst(Selector.from(entityType).where(table.id.name, "=", idValue));
    }

    public List<DbModel> findDbModelAll(SqlInfo sqlInfo) throws DbException {
        return cursorToDbModels(execQuery(sqlInfo));
    }

    public DbModel findDbModelFirst(SqlInfo sqlInfo) throws DbException {
        Cursor cursor = execQuery(sqlInfo);
        try {
            return cursor.moveToNext() ? toDbModel(cursor) : null;
        } catch (SQLiteException e) {
            throw new DbException(e);
        } finally {
            cursor.close();
        }
    }

    /** Reads every row of the cursor into an instance of the class, then closes the cursor. */
    public <T> List<T> cursorToEntities(Class<T> entityType, Cursor cursor) throws DbException {
        TableInfo table = TableInfo.get(entityType);
        List<T> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                T entity = newInstance(entityType);
                // Columns are matched by name: result columns with no field in the class are
                // skipped, and fields with no column keep their constructor defaults.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    ColumnInfo column = table.findColumn(cursor.getColumnName(i));
                    if (column != null) column.setFromCursor(entity, cursor, i);
                }
                result.add(entity);
            }
        } catch (SQLiteException e) {
            throw new DbException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    /** Reads every row of the cursor as a DbModel, then closes the cursor. */
    public List<DbModel> cursorToDbModels(Cursor cursor) throws DbException {
        List<DbModel> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                result.add(toDbModel(cursor));
            }
        } catch (SQLiteException e) {
            throw new DbException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    private static DbModel toDbModel(Cursor cursor) {
        DbModel model = new DbModel();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // Blob columns are stored as null, so a DbModel holds only the text that
            // cursor.getString gives for the other types.
            String value = cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? null : cursor.getString(i);
            model.add(cursor.getColumnName(i), value);
        }
        return model;
    }

    private static <T> T newInstance(Class<T> type) throws DbException {
        try {
            java.lang.reflect.Constructor<T> ctor = type.getDeclaredConstructor();
            // setAccessible lets a private no-argument constructor be used; a class without one
            // fails with DbException.
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Exception e) {
            throw new DbException("can't create " + type.getName(), e);
        }
    }

    // ---- writes ----

    /** Inserts the entity; a database-assigned id is set back on it. */
    public void save(Object entity) throws DbException {
        createTableIfNotExist(entity.getClass());
        // A plain INSERT: a row with the same primary or unique key makes it fail with
        // DbException.
        insert(entity, "INSERT");
    }

    public void saveAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) return;
        // With transactions allowed, one failing save rolls back the whole list; without them, the
        // entries saved before it stay.
        runInTransaction(() -> {
            for (Object e : entities) save(e);
        });
    }

    /** Inserts, or replaces the row with the same primary key or unique key. */
    public void replace(Object entity) throws DbException {
        createTableIfNotExist(entity.getClass());
        insert(entity, "INSERT OR REPLACE");
    }

    /** Updates the row with the entity's id when there is one, else inserts it. */
    public void saveOrUpdate(Object entity) throws DbException {
        createTableIfNotExist(entity.getClass());
        TableInfo table = TableInfo.get(entity.getClass());
        Object id = table.getIdValue(entity);
        // Example: an entity with id 5 and a row 5 in the table is updated. With id 5 and no such
        // row, it is inserted with id 5. With a null id, it is inserted and gets a new id.
        if (id != null && findById(entity.getClass(), id) != null) {
            update(entity);
        } else {
            insert(entity, "INSERT");
        }
    }

    public void saveOrUpdateAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) return;
        runInTransaction(() -> {
            for (Object e : entities) saveOrUpdate(e);
        });
    }

    private void insert(Object entity, String verb) throws DbException {
        TableInfo table = TableInfo.get(entity.getClass());
        Object id = table.getIdValue(entity);
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        SqlInfo info = new SqlInfo();
        for (ColumnInfo c : table.allColumns()) {
            // An auto-increment id left null is not written, so SQLite assigns the row id, which
            // is then read back below.
            if (c == table.id && table.autoIncrement && id == null) continue;
            if (names.length() > 0) {
                names.append(',');
                marks.append(',');
            }
            // Column and table names are double-quoted, so names that clash with SQL keywords
            // still work.
            names.append('"').append(c.name).append('"');
            marks.append('?');
            info.addBindArg(c.getDbValue(entity));
        }
        info.setSql(verb + " INTO \"" + table.tableName + "\" (" + names + ") VALUES (" + marks + ")");
        boolean readId = table.autoIncrement && id == null;
        // The insert and the last_insert_rowid read run together in one transaction, so the id
        // read is the one this insert created.
        if (readId) database.beginTransaction();
        try {
            execNonQuery(info);
            if (readId) {
                long rowId;
                Cursor cursor = database.rawQuery("SELECT last_insert_rowid()", (String[]) null);
                try {
                    rowId = cursor.moveToNext() ? cursor.getLong(0) : 0;
                } finally {
                    cursor.close();
                }
                Class<?> t = table.id.field.getType();
                // The row id is cast to int when the id field is int or Integer, because a Long
                // can't be set into an int field; for example, row id 42 is set as 42, not 42L.
                table.id.setValue(entity, (t == int.class || t == Integer.class) ? (Object) (int) rowId : (Object) rowId);
                // Only the auto-id path opened a transaction, so only that path commits and ends
                // one.
                database.setTransactionSuccessful();
            }
        } finally {
            if (readId) database.endTransaction();
        }
    }

    /** Updates the row with the entity's id: the named columns, or all of them when none are named. */
    public void update(Object entity, String... columnNames) throws DbException {
        TableInfo table = TableInfo.get(entity.getClass());
        if (table.id == null) throw new DbException("no id column in " + table.tableName);
        // A missing table makes this a no-op, while a class without an id column throws before
        // that check.
        if (!tableIsExist(table.tableName)) return;
        StringBuilder sets = new StringBuilder();
        SqlInfo info = new SqlInfo();
        for (ColumnInfo c : table.columns.values()) {
            // Names that match no column are ignored; the matching is exact and case-sensitive.
            if (columnNames != null && columnNames.length > 0 && !contains(columnNames, c.name)) continue;
            if (sets.length() > 0) sets.append(',');
            sets.append('"').append(c.name).append("\"=?");
            info.addBindArg(c.getDbValue(entity));
        }
        // When no named column matches, no statement runs.
        if (sets.length() == 0) return;
        // The id is bound last, to match the placeholder of the WHERE clause that follows the SET
        // list.
        info.addBindArg(table.id.getDbValue(entity));
        info.setSql("UPDATE \"" + table.tableName + "\" SET " + sets + " WHERE \"" + table.id.name + "\"=?");
        execNonQuery(info);
    }

    private static boolean contains(String[] names, String name) {
        for (String n : names) if (name.equals(n)) return true;
        return false;
    }

    public void delete(Object entity) throws DbException {
        TableInfo table = TableInfo.get(entity.getClass());
        if (table.id == null) throw new DbException("no id column in " + table.tableName);
        // The row is chosen by the entity's id alone; its other field values play no part.
        deleteById(entity.getClass(), table.id.getValue(entity));
    }

    public void deleteById(Class<?> entityType, Object idValue) throws DbException {
        TableInfo table = TableInfo.get(entityType);
        if (table.id == null) throw new DbException("no id column in " + table.tableName);
        delete(entityType, WhereBuilder.create(table.id.name, "=", idValue));
    }

    public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        // Deleting from a missing table does nothing instead of failing.
        if (!tableIsExist(entityType)) return;
        execNonQuery(SqlInfoBuilder.buildDeleteSqlInfo(this, entityType, whereBuilder));
    }

    public void deleteAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) return;
        runInTransaction(() -> {
            // Follows the same rule as saveAll: it uses one transaction only when transactions are
            // allowed.
            for (Object e : entities) delete(e);
        });
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        // Like delete, this does nothing when the table is missing.
        delete(entityType, null);
    }
}
