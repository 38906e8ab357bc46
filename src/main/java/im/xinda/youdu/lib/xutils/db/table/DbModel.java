package im.xinda.youdu.lib.xutils.db.table;

import java.util.HashMap;
import java.util.Map;

/**
 * One result row as text values by column name, for queries that don't map onto a table class.
 */
public class DbModel {
    private final Map<String, String> dataMap = new HashMap<>();

    public void add(String columnName, String value) {
        dataMap.put(columnName, value);
    }

    public String getString(String columnName) {
        return dataMap.get(columnName);
    }

    public int getInt(String columnName) {
        return Integer.valueOf(dataMap.get(columnName));
    }

    public long getLong(String columnName) {
        return Long.valueOf(dataMap.get(columnName));
    }

    public float getFloat(String columnName) {
        return Float.valueOf(dataMap.get(columnName));
    }

    public double getDouble(String columnName) {
        return Double.valueOf(dataMap.get(columnName));
    }

    /** "1" or "true" (any case) is true. */
    public boolean getBoolean(String columnName) {
        String value = dataMap.get(columnName);
        if (value == null) return false;
        return value.length() == 1 ? "1".equals(value) : Boolean.valueOf(value);
    }

    /** True when the column is absent, NULL or empty text. */
    public boolean isEmpty(String columnName) {
        String value = dataMap.get(columnName);
        return value == null || value.length() == 0;
    }

    public Map<String, String> getDataMap() {
        return dataMap;
    }
}
