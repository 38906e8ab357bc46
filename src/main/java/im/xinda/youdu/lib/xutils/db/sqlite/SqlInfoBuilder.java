/*
 * Writes a DELETE on the class's table, taking the name from TableInfo. The WhereBuilder fills the
 * argument list in placeholder order, and each value then passes through SqlInfo.addBindArg.
 */
package im.xinda.youdu.lib.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.lib.xutils.db.table.TableInfo;

/**
 * Builds statements on a table class with bound values.
 */
public class SqlInfoBuilder {
    public static SqlInfo buildDeleteSqlInfo(DbManager db, Class<?> entityType, WhereBuilder whereBuilder) {
        StringBuilder sb = new StringBuilder("DELETE FROM \"").append(TableInfo.get(entityType).tableName).append('"');
        List<Object> args = new ArrayList<>();
        // With a null or empty WhereBuilder the statement has no WHERE clause and removes every
        // row of the table.
        if (whereBuilder != null && whereBuilder.getWhereItemSize() > 0) {
            sb.append(" WHERE ").append(whereBuilder.build(args));
        }
        SqlInfo info = new SqlInfo(sb.toString());
        for (Object a : args) info.addBindArg(a);
        return info;
    }
}
