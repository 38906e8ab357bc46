/*
 * Wraps one reflected field with its column name. TableInfo creates these and uses isStorable,
 * isIntegral and sqlType to choose the stored fields, to decide whether an id is auto-incremented,
 * and to write the CREATE TABLE types. Values go out through getValue and then toDbValue. They
 * come back through setFromCursor, which picks a Cursor getter from the field's declared type.
 * Reflection failures are rethrown as IllegalStateException.
 */
package im.xinda.youdu.lib.xutils.db.table;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * One stored field: its column name, SQL type, and how its value goes to and from the database.
 * Booleans are stored as 1/0, dates as milliseconds, chars as one-letter text.
 */
public class ColumnInfo {
    public final Field field;
    public final String name;

    ColumnInfo(Field field, String name) {
        this.field = field;
        this.name = name;
        // Makes private fields readable and writable through reflection.
        field.setAccessible(true);
    }

    static boolean isStorable(Class<?> t) {
        // Primitives include boolean and char, and any Date subclass such as java.sql.Date is
        // accepted. Enums are not in this list, so TableInfo skips enum fields, although toDbValue
        // still converts enum values used in conditions.
        return t.isPrimitive() || t == String.class || t == Integer.class || t == Long.class
                || t == Short.class || t == Byte.class || t == Boolean.class || t == Float.class
                || t == Double.class || t == Character.class || t == byte[].class
                || Date.class.isAssignableFrom(t);
    }

    boolean isIntegral() {
        Class<?> t = field.getType();
        return t == int.class || t == long.class || t == Integer.class || t == Long.class;
    }

    String sqlType() {
        Class<?> t = field.getType();
        // Everything not matched here falls to INTEGER: int, long, short, byte, boolean and Date
        // fields.
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) return "REAL";
        if (t == String.class || t == char.class || t == Character.class) return "TEXT";
        if (t == byte[].class) return "BLOB";
        return "INTEGER";
    }

    public Object getValue(Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The field's value as it is bound into SQL. */
    public Object getDbValue(Object entity) {
        return toDbValue(getValue(entity));
    }

    public static Object toDbValue(Object value) {
        // Examples: true becomes 1L, a Date becomes its epoch milliseconds, 'x' becomes "x", and
        // an enum becomes its name. Other values, null included, pass unchanged. Applying the
        // conversion twice gives the same result, so values converted here can be added to SqlInfo
        // again.
        if (value instanceof Boolean) return ((Boolean) value) ? 1L : 0L;
        if (value instanceof Date) return ((Date) value).getTime();
        if (value instanceof Character) return value.toString();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        return value;
    }

    public void setValue(Object entity, Object value) {
        try {
            field.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the field from the cursor's column; a NULL leaves a primitive field as it is. */
    public void setFromCursor(Object entity, Cursor cursor, int index) {
        Class<?> t = field.getType();
        // A NULL sets wrapper, String, array and Date fields to null. A primitive field keeps its
        // current value, for example 0 on a new object.
        if (cursor.isNull(index)) {
            if (!t.isPrimitive()) setValue(entity, null);
            return;
        }
        Object v;
        if (t == int.class || t == Integer.class) v = cursor.getInt(index);
        else if (t == long.class || t == Long.class) v = cursor.getLong(index);
        else if (t == short.class || t == Short.class) v = cursor.getShort(index);
        else if (t == byte.class || t == Byte.class) v = (byte) cursor.getInt(index);
        else if (t == boolean.class || t == Boolean.class) v = readBoolean(cursor, index);
        else if (t == float.class || t == Float.class) v = cursor.getFloat(index);
        else if (t == double.class || t == Double.class) v = cursor.getDouble(index);
        else if (t == char.class || t == Character.class) {
            String s = cursor.getString(index);
            // Empty text leaves a char field unchanged.
            if (s.isEmpty()) return;
            v = s.charAt(0);
        } else if (t == byte[].class) v = cursor.getBlob(index);
        else if (Date.class.isAssignableFrom(t)) {
            long ms = cursor.getLong(index);
            // A java.sql.Date field gets a java.sql.Date; any other Date field gets a
            // java.util.Date.
            v = t == java.sql.Date.class ? new java.sql.Date(ms) : new Date(ms);
        } else v = cursor.getString(index);
        setValue(entity, v);
    }

    private static boolean readBoolean(Cursor cursor, int index) {
        // A boolean stored as text is true for "1" or "true" in any case. A stored number is true
        // when it is nonzero.
        if (cursor.getType(index) == Cursor.FIELD_TYPE_STRING) {
            String s = cursor.getString(index);
            return "1".equals(s) || Boolean.parseBoolean(s);
        }
        return cursor.getLong(index) != 0;
    }
}
