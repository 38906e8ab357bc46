/*
 * Collects the parts of one SELECT in fields and writes them in SQL order only when build() runs:
 * the column list or *, the quoted table name, the WHERE from the held WhereBuilder, the ORDER BY
 * terms, then LIMIT/OFFSET. The builder methods change this instance and return it for chaining.
 * select, where, limit and offset replace any earlier value, while orderBy appends. toSqlInfo and
 * toString each call build with a fresh argument list, so one Selector can be written out any
 * number of times.
 */
package im.xinda.youdu.lib.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

import im.xinda.youdu.lib.xutils.db.table.TableInfo;

/**
 * A SELECT on one table class: optional columns, a WHERE (see WhereBuilder), ORDER BY, LIMIT and
 * OFFSET. toSqlInfo() gives it with bound values; toString() gives the same statement with the
 * values written in as escaped SQL literals.
 */
public class Selector {
    private final Class<?> entityType;
    private final String tableName;
    private String[] columns;
    private WhereBuilder where;
    private final List<String> orderBy = new ArrayList<>();
    private int limit = 0;
    private int offset = 0;

    private Selector(Class<?> entityType, String tableName) {
        this.entityType = entityType;
        this.tableName = tableName;
    }

    public static Selector from(Class<?> entityType) {
        // The table name comes from TableInfo.get, which reads the class's annotations on first
        // use and caches the result.
        return new Selector(entityType, TableInfo.get(entityType).tableName);
    }

    /** Reads the class's columns from the named table. */
    public static Selector from(Class<?> entityType, String tableName) {
        return new Selector(entityType, tableName);
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public Selector select(String... columnNames) {
        this.columns = columnNames;
        return this;
    }

    public Selector where(WhereBuilder whereBuilder) {
        // The builder is kept by reference, so later and/or calls on this Selector add their terms
        // to the caller's WhereBuilder object too.
        this.where = whereBuilder;
        return this;
    }

    public Selector where(String columnName, String op, Object value) {
        // Replaces any earlier condition, including one set through where(WhereBuilder).
        this.where = WhereBuilder.create(columnName, op, value);
        return this;
    }

    public Selector and(String columnName, String op, Object value) {
        // With no condition yet, and() starts a new one with this term; the AND is dropped because
        // it is the first term. or() below does the same.
        if (where == null) return where(columnName, op, value);
        where.and(columnName, op, value);
        return this;
    }

    public Selector or(String columnName, String op, Object value) {
        if (where == null) return where(columnName, op, value);
        where.or(columnName, op, value);
        return this;
    }

    public Selector orderBy(String columnName) {
        // Terms keep their call order, so the first orderBy call gives the primary sort key.
        orderBy.add("\"" + columnName + "\"");
        return this;
    }

    public Selector orderBy(String columnName, boolean desc) {
        orderBy.add("\"" + columnName + "\"" + (desc ? " DESC" : ""));
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Selector offset(int offset) {
        this.offset = offset;
        return this;
    }

    public SqlInfo toSqlInfo() {
        List<Object> args = new ArrayList<>();
        String sql = build(args);
        SqlInfo info = new SqlInfo(sql);
        for (Object a : args) info.addBindArg(a);
        return info;
    }

    private String build(List<Object> args) {
        StringBuilder sb = new StringBuilder("SELECT ");
        if (columns == null || columns.length == 0) {
            sb.append('*');
        } else {
            for (int i = 0; i < columns.length; i++) {
                if (i > 0) sb.append(',');
                sb.append('"').append(columns[i]).append('"');
            }
        }
        sb.append(" FROM \"").append(tableName).append('"');
        // A WhereBuilder with no terms, such as one from create(), adds no WHERE clause.
        if (where != null && where.getWhereItemSize() > 0) {
            sb.append(" WHERE ").append(where.build(args));
        }
        if (!orderBy.isEmpty()) {
            sb.append(" ORDER BY ");
            for (int i = 0; i < orderBy.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append(orderBy.get(i));
            }
        }
        // SQLite has no OFFSET without LIMIT, so an offset alone is written with LIMIT -1, meaning
        // no limit. For example, offset(20) alone gives " LIMIT -1 OFFSET 20", and limit(10) alone
        // gives " LIMIT 10 OFFSET 0". A limit of zero or less counts as no limit.
        if (limit > 0) {
            sb.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
        } else if (offset > 0) {
            sb.append(" LIMIT -1 OFFSET ").append(offset);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        List<Object> args = new ArrayList<>();
        return WhereBuilder.inline(build(args), args);
    }
}
