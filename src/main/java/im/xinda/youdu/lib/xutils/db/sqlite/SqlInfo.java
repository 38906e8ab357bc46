/*
 * Holds SQL text and a list of bind values. Each value added passes through ColumnInfo.toDbValue,
 * so Booleans, Dates, Characters and Enums are kept in their database form. getBindArgs builds a
 * new array on each call.
 */
package im.xinda.youdu.lib.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import im.xinda.youdu.lib.xutils.db.table.ColumnInfo;

/**
 * A statement and the values bound to its '?' placeholders, in order.
 */
public class SqlInfo {
    private String sql;
    private final List<Object> bindArgs = new ArrayList<>();

    public SqlInfo() {
    }

    public SqlInfo(String sql) {
        this.sql = sql;
    }

    public SqlInfo(String sql, Object... bindArgs) {
        this.sql = sql;
        // A null varargs array adds no values.
        if (bindArgs != null) addBindArgs(bindArgs);
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void addBindArg(Object arg) {
        bindArgs.add(ColumnInfo.toDbValue(arg));
    }

    public void addBindArgs(Object... args) {
        for (Object a : args) addBindArg(a);
    }

    public Object[] getBindArgs() {
        return bindArgs.toArray();
    }

    @Override
    public String toString() {
        // For logging, the bind values are listed after the SQL rather than written into it.
        return sql + (bindArgs.isEmpty() ? "" : " " + Arrays.toString(getBindArgs()));
    }
}
