/*
 * Keeps its terms in call order; each is either a column/operator/value triple or a raw expression
 * string. build() walks the terms, writes the join word before every term but the first, and
 * appends one value to the caller's list for each '?' it writes, so placeholders and values line
 * up. inline() replaces the placeholders with literals and also serves Selector.toString.
 */
package im.xinda.youdu.lib.xutils.db.sqlite;

import android.database.DatabaseUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import im.xinda.youdu.lib.xutils.db.table.ColumnInfo;

/**
 * A WHERE condition built from (column, operator, value) terms joined by AND / OR. Operators:
 * = <> != < <= > >= like, "in" / "not in" (a collection or array), "between" (two values). A
 * null value with = or <> becomes IS NULL / IS NOT NULL.
 * build() gives the condition with '?' placeholders and its values; toString() gives it with the
 * values written in as escaped SQL literals.
 */
public class WhereBuilder {
    private final List<Term> terms = new ArrayList<>();

    /**
     * join is null only for the first term. When expr is set, column, op and value are null and
     * the text goes into the condition as written.
     */
    private static class Term {
        final String join;
        final String column;
        final String op;
        final Object value;
        final String expr;

        Term(String join, String column, String op, Object value, String expr) {
            this.join = join;
            this.column = column;
            this.op = op;
            this.value = value;
            this.expr = expr;
        }
    }

    private WhereBuilder() {
    }

    public static WhereBuilder create() {
        return new WhereBuilder();
    }

    public static WhereBuilder create(String columnName, String op, Object value) {
        return new WhereBuilder().add(null, columnName, op, value);
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        return add("AND", columnName, op, value);
    }

    public WhereBuilder or(String columnName, String op, Object value) {
        return add("OR", columnName, op, value);
    }

    public WhereBuilder expr(String expr) {
        // A raw expression after other terms is always joined with AND.
        terms.add(new Term(terms.isEmpty() ? null : "AND", null, null, null, expr));
        return this;
    }

    private WhereBuilder add(String join, String columnName, String op, Object value) {
        // The join word given for the first term is discarded, so or() on an empty builder gives
        // just the condition.
        terms.add(new Term(terms.isEmpty() ? null : join, columnName, op, value, null));
        return this;
    }

    public int getWhereItemSize() {
        return terms.size();
    }

    /** The condition with placeholders, its values appended to args. */
    public String build(List<Object> args) {
        StringBuilder sb = new StringBuilder();
        for (Term t : terms) {
            // Example: create("a", "=", 1).or("b", ">", 2) builds "\"a\" = ? OR \"b\" > ?" and
            // appends [1, 2] to args.
            if (t.join != null) sb.append(' ').append(t.join).append(' ');
            if (t.expr != null) {
                sb.append(t.expr);
            } else {
                appendTerm(sb, t, args);
            }
        }
        return sb.toString();
    }

    private static void appendTerm(StringBuilder sb, Term t, List<Object> args) {
        // in, not in and between are matched in any case, and the operator is written upper-cased,
        // so "like" becomes LIKE. The null checks below compare the trimmed operator exactly.
        String op = t.op.trim();
        String lower = op.toLowerCase();
        sb.append('"').append(t.column).append("\" ");
        // With a null value, "=" gives IS NULL and "<>" or "!=" gives IS NOT NULL, and nothing is
        // bound. With any other operator the null is bound as a value.
        if (t.value == null && ("=".equals(op) || "<>".equals(op) || "!=".equals(op))) {
            sb.append("=".equals(op) ? "IS NULL" : "IS NOT NULL");
            return;
        }
        sb.append(op.toUpperCase()).append(' ');
        // Each element gets its own placeholder; for example, a list [3, 4] gives "IN (?,?)". An
        // empty collection gives "IN ()", and a single non-collection value counts as a
        // one-element list.
        if ("in".equals(lower) || "not in".equals(lower)) {
            sb.append('(');
            boolean first = true;
            for (Object v : values(t.value)) {
                if (!first) sb.append(',');
                sb.append('?');
                args.add(ColumnInfo.toDbValue(v));
                first = false;
            }
            sb.append(')');
        } else if ("between".equals(lower)) {
            List<Object> vs = values(t.value);
            // The column and operator have already been written to sb when this throws.
            if (vs.size() != 2) throw new IllegalArgumentException("between needs two values");
            sb.append("? AND ?");
            args.add(ColumnInfo.toDbValue(vs.get(0)));
            args.add(ColumnInfo.toDbValue(vs.get(1)));
        } else {
            sb.append('?');
            args.add(ColumnInfo.toDbValue(t.value));
        }
    }

    /**
     * Iterables keep their iteration order. Arrays, primitive ones such as int[] included, are
     * read through java.lang.reflect.Array. Any other value, including null, becomes a one-element
     * list.
     */
    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Iterable) {
            for (Iterator<?> it = ((Iterable<?>) value).iterator(); it.hasNext(); ) list.add(it.next());
        } else if (value != null && value.getClass().isArray()) {
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) list.add(Array.get(value, i));
        } else {
            list.add(value);
        }
        return list;
    }

    /** Writes the statement with its placeholders replaced by escaped SQL literals. */
    static String inline(String sql, List<Object> args) {
        StringBuilder sb = new StringBuilder();
        int arg = 0;
        // Tracks single quotes so a '?' inside a quoted literal, for example in a raw expression,
        // is not replaced. A doubled quote toggles twice, which leaves the state unchanged.
        // Placeholders beyond the number of args stay as '?'.
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') quoted = !quoted;
            if (c == '?' && !quoted && arg < args.size()) {
                sb.append(literal(args.get(arg++)));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static String literal(Object v) {
        if (v == null) return "NULL";
        // Numbers are written as their toString form. Everything else goes through
        // DatabaseUtils.sqlEscapeString, which wraps the text in single quotes and doubles any
        // quotes inside it.
        if (v instanceof Number) return v.toString();
        return DatabaseUtils.sqlEscapeString(v.toString());
    }

    @Override
    public String toString() {
        List<Object> args = new ArrayList<>();
        return inline(build(args), args);
    }
}
