/*
 * Keeps ORDER BY items in the order added, so earlier calls sort first. Each item renders as the
 * resolver's column name followed by ASC or DESC, optionally wrapped in lower() to ignore case.
 * Builder methods return this for chaining, and the ORDER BY keyword itself is left to the caller.
 */
package welmevia.shared.jdbc.orm.sql;

import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.jdbc.orm.DbColumnDef;
import welmevia.shared.jdbc.orm.DbOrderByItem;
import welmevia.shared.util.Separator;

import java.util.LinkedList;
import java.util.List;

/**
 * Builds the comma separated column list of an ORDER BY clause.
 */
public class SqlOrderByClause implements SqlFragment {
    private final List<OrderByFragment> orderListPre = new LinkedList<OrderByFragment>();

    @Override
    public String buildSql(JdbcContext context, SqlNameResolver resolver) {
        // The context is ignored; only the resolver shapes the names.
        return buildSql(resolver);
    }
    public String buildSql(SqlNameResolver resolver) {
        final Separator sep = new Separator(", ");
        StringBuilder buf = new StringBuilder();
        for(OrderByFragment item: orderListPre) {
            buf.append(sep.getNext()).append(item.buildSql(resolver));
        }
        return buf.toString();
    }

    /**
     * Each column gets its own ASC item, in argument order.
     */
    public SqlOrderByClause orderByAsc(DbColumnDef ... defs) {
        for(DbColumnDef def: defs) {
            orderListPre.add(new OrderByFragment("ASC", def));
        }
        return this;
    }
    public SqlOrderByClause orderByAscIgnoreCase(DbColumnDef def) {
        orderListPre.add(new OrderByIgnoreCaseFragment("ASC", def));
        return this;
    }
    public SqlOrderByClause orderByDesc(DbColumnDef def) {
        orderListPre.add(new OrderByFragment("DESC", def));
        return this;
    }
    public SqlOrderByClause orderByDescIgnoreCase(DbColumnDef def) {
        orderListPre.add(new OrderByIgnoreCaseFragment("DESC", def));
        return this;
    }
    /**
     * Reversed maps to DESC and lower-cased to the ignore-case variant, so all four combinations
     * are covered.
     */
    public SqlOrderByClause orderBy(DbOrderByItem item) {
        if(item.isReversed() )   {
            if(item.isLowerCased()) {
                orderByDescIgnoreCase(item.getColumn());
            } else {
                orderByDesc(item.getColumn());
            }
        } else {
            if(item.isLowerCased()) {
                orderByAscIgnoreCase(item.getColumn());
            } else {
                orderByAsc(item.getColumn());
            }
        }
        return this;
    }
    public SqlOrderByClause orderBy(List<DbOrderByItem> list) {
        for(DbOrderByItem item : list) {
            orderBy(item);
        }
        return this;
    }
    @Override
    public String toString() {
        // Uses the NULL resolver so the text shows full column names without needing a statement's
        // aliases.
        return buildSql(SqlNameResolver.NULL);
    }

    private static class OrderByFragment {
        final String prefix;
        final DbColumnDef column;

        OrderByFragment(String prefix, DbColumnDef column ) {
            this.prefix = prefix;
            this.column = column;

        }
        public String buildSql(SqlNameResolver resolver) {
            // E.g. "T0.x ASC" with a counting resolver.
            return resolver.getColumnName(column)+" "+ prefix;
        }
    }
    public static class OrderByIgnoreCaseFragment extends OrderByFragment {
        OrderByIgnoreCaseFragment(String prefix, DbColumnDef column) {
            super(prefix, column);
        }

        @Override
        public String buildSql(SqlNameResolver resolver) {
            // E.g. "lower(T0.x) DESC", sorting on the lower-cased value.
            return String.format("lower(%s) %s", resolver.getColumnName(column), prefix);
        }
    }
}
