/*
 * get() builds one TableInfo per class and caches it. The constructor climbs the class hierarchy,
 * skips fields that are not stored, picks the id, and keeps the remaining columns in a
 * LinkedHashMap. Selector and SqlInfoBuilder take the table name from it. createTableSql writes
 * the schema from the same columns. getIdValue tells a stored entity from a new one.
 */
package im.xinda.youdu.lib.xutils.db.table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.NoAutoIncrement;
import im.xinda.youdu.lib.xutils.db.annotation.Table;
import im.xinda.youdu.lib.xutils.db.annotation.Transient;

/**
 * The table a class is stored in, read from its annotations: the Table name (else the class name
 * with '.' as '_'), the Id field (else a field named id or _id) and every other non-static field of
 * a storable type that is not transient, under its Column name or else its own name. Fields of
 * superclasses come first.
 */
public class TableInfo {
    /**
     * The check in get() and the put are separate steps, so two threads may each build info for
     * the same class. The last put wins, and both objects are built from the same class in the
     * same way.
     */
    private static final Map<Class<?>, TableInfo> cache = new ConcurrentHashMap<>();

    public final Class<?> entityType;
    public final String tableName;
    public final ColumnInfo id;
    public final boolean autoIncrement;
    /** All columns but the id, by column name, in declaration order. */
    public final Map<String, ColumnInfo> columns;

    public static TableInfo get(Class<?> entityType) {
        TableInfo info = cache.get(entityType);
        if (info == null) {
            info = new TableInfo(entityType);
            cache.put(entityType, info);
        }
        return info;
    }

    private TableInfo(Class<?> entityType) {
        this.entityType = entityType;
        Table table = entityType.getAnnotation(Table.class);
        // Example: a class com.example.Foo with no Table annotation, or with an empty name, is
        // stored in table "com_example_Foo".
        this.tableName = (table != null && table.name().length() > 0) ? table.name()
                : entityType.getName().replace('.', '_');

        List<Field> fields = new ArrayList<>();
        // Each superclass's fields are inserted at the front, so for B extends A the list is A's
        // fields, then B's. Within one class the order is that of getDeclaredFields, which Java
        // does not specify.
        for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<>();
            Collections.addAll(own, c.getDeclaredFields());
            fields.addAll(0, own);
        }

        ColumnInfo idColumn = null;
        Field fallbackId = null;
        Map<String, ColumnInfo> cols = new LinkedHashMap<>();
        for (Field f : fields) {
            int mod = f.getModifiers();
            // Fields with the Java transient keyword are excluded as well, and so are synthetic
            // fields such as the outer-instance reference of an inner class.
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                    || f.getAnnotation(Transient.class) != null || !ColumnInfo.isStorable(f.getType())) {
                continue;
            }
            Id idAnnotation = f.getAnnotation(Id.class);
            if (idAnnotation != null) {
                // If several fields carry Id, the last one becomes the id, and the earlier ones
                // are stored neither as id nor as columns.
                idColumn = new ColumnInfo(f, idAnnotation.column().length() > 0 ? idAnnotation.column() : f.getName());
                continue;
            }
            // Only the first field named id or _id without a Column annotation is set aside. A
            // second such field, or one carrying Column, becomes an ordinary column.
            if (fallbackId == null && ("id".equals(f.getName()) || "_id".equals(f.getName()))
                    && f.getAnnotation(Column.class) == null) {
                fallbackId = f;
                continue;
            }
            Column column = f.getAnnotation(Column.class);
            String name = (column != null && column.column().length() > 0) ? column.column() : f.getName();
            cols.put(name, new ColumnInfo(f, name));
        }
        // The set-aside field becomes the id only when no field carries Id. Otherwise it is stored
        // as an ordinary column, placed after all the others. A repeated column name replaces the
        // earlier field but keeps its position.
        if (idColumn == null && fallbackId != null) {
            idColumn = new ColumnInfo(fallbackId, fallbackId.getName());
        } else if (fallbackId != null) {
            cols.put(fallbackId.getName(), new ColumnInfo(fallbackId, fallbackId.getName()));
        }
        this.id = idColumn;
        this.columns = cols;
        // Integer and Long ids count as well; for example, a plain long id is auto-incremented
        // unless NoAutoIncrement is present.
        this.autoIncrement = idColumn != null && idColumn.isIntegral()
                && idColumn.field.getAnnotation(NoAutoIncrement.class) == null;
    }

    /** The id column first, then the others. */
    public List<ColumnInfo> allColumns() {
        List<ColumnInfo> all = new ArrayList<>();
        if (id != null) all.add(id);
        all.addAll(columns.values());
        return all;
    }

    public ColumnInfo findColumn(String name) {
        // The id is matched before the other columns.
        if (id != null && id.name.equals(name)) return id;
        return columns.get(name);
    }

    /** The id value, or null when it is unset (null, or 0 for a database-assigned id). */
    public Object getIdValue(Object entity) {
        if (id == null) return null;
        Object value = id.getValue(entity);
        // Example: an auto-incremented long id of 0 gives null, meaning not yet stored, while 5
        // gives 5L. With NoAutoIncrement, 0 is returned as it is.
        if (autoIncrement && value instanceof Number && ((Number) value).longValue() == 0) {
            return null;
        }
        return value;
    }

    public String createTableSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName).append("\" (");
        boolean first = true;
        if (id != null) {
            sb.append('"').append(id.name).append("\" ");
            // An auto-incremented id is always written as INTEGER PRIMARY KEY AUTOINCREMENT,
            // whether the field is int or long. With no id, the table holds only the ordinary
            // columns.
            sb.append(autoIncrement ? "INTEGER PRIMARY KEY AUTOINCREMENT" : id.sqlType() + " PRIMARY KEY");
            first = false;
        }
        for (ColumnInfo c : columns.values()) {
            if (!first) sb.append(", ");
            sb.append('"').append(c.name).append("\" ").append(c.sqlType());
            first = false;
        }
        return sb.append(")").toString();
    }
}
