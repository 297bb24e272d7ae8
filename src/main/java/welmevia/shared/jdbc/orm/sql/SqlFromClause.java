/*
 * Renders the FROM part of a query: a base table or a parent clause comes first, then each INNER
 * or LEFT OUTER join in the order it was added. buildSqlClause passes an isFirst flag through the
 * parent and the join fragments, so only the first piece writes a leading table. One
 * SqlNameResolver is shared by all pieces, so every table keeps one alias. Nested joins also
 * register a DbViewBuilder, whose parameters prepare and appendParameterValues pass on in join
 * order.
 */
package welmevia.shared.jdbc.orm.sql;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.jdbc.internal.Preparable;
import welmevia.shared.jdbc.orm.DbColumnDef;
import welmevia.shared.jdbc.orm.DbColumnDefFactory;
import welmevia.shared.jdbc.orm.DbTableDef;
import welmevia.shared.jdbc.orm.select.DbViewBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SqlFromClause implements Preparable {

    /**
     * Renders one join; isFirst true means nothing has been written yet, so the fragment must also
     * emit its left table.
     */
    public interface SqlJoinFragment {
        String toSql(JdbcContext context, SqlNameResolver resolver, boolean isFirst);
    }
    private final DbTableDef first;
    /**
     * When set, its SQL comes before this clause's joins, but prepare, appendParameterValues and
     * isJoined here look only at this clause's own lists.
     */
    private final SqlFromClause parent;
    private final List<SqlJoinFragment> joinList = new LinkedList<SqlJoinFragment>();
    private final List<Preparable> preparableList = new LinkedList<Preparable>();
    private final Set<DbTableDef> joinedTables = new HashSet<DbTableDef>();


    public SqlFromClause(DbTableDef base) {
        parent = null;
        first = base;
        joinedTables.add(base);
    }
    public SqlFromClause(SqlFromClause parent) {
        this.parent = parent;
        first = null;
    }
    /**
     * No base and no parent, so the output starts with the first join's left table and carries no
     * FROM keyword.
     */
    public SqlFromClause() {
        this((SqlFromClause)null);
    }
    /**
     * Each call returns a fresh resolver, so alias numbering restarts at the prefix followed by 0.
     */
    public SqlNameResolver getNameResolver(String prefix) {
        return new CountingSqlNameResolver(prefix);
    }

    public boolean isJoined(DbTableDef table) {
        return joinedTables.contains(table);
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append("(FROM ");
        for(SqlJoinFragment join: joinList) {
            buf.append(join.toString());
            buf.append("; ");
        }
        if(parent != null) {
            buf.append(parent.toString());
        }
        buf.append(")");
        return buf.toString();
    }

    public String buildSqlClause(JdbcContext context) {
        return buildSqlClause(context, getNameResolver("T"), true);
    }
    public String buildSqlClause(JdbcContext context, SqlNameResolver resolver) {
        return buildSqlClause(context, resolver, true);
    }
    /**
     * Only the base-table branch writes the FROM keyword. Example: base A plus join(A.x, B.y) with
     * a fresh counting resolver gives " FROM A T0 INNER JOIN B T1 ON T0.x = T1.y". When a caller
     * passes isFirst false, the base table is not written at all.
     */
    public String buildSqlClause(JdbcContext context, SqlNameResolver resolver, boolean isFirst) {
        StringBuilder buf = new StringBuilder();
        if(first != null && isFirst) {
            buf.append(" FROM ").append(resolver.getTableNameWithAlias(first));
            // Cleared after any piece is written so later joins do not repeat a leading table.
            isFirst = false;
        } else if(parent != null) {
            String str = parent.buildSqlClause(context, resolver, isFirst);
            buf.append(str);
            isFirst = false;
        }
        for(SqlJoinFragment join: joinList) {
            String str = join.toSql(context, resolver, isFirst);
            buf.append(str);
            isFirst = false;
        }
        return buf.toString();
    }

    @Override
    public void prepare(JdbcStatement stmt) throws JdbcException {
        for(Preparable preparable: preparableList) {
            preparable.prepare(stmt);
        }
    }

    @Override
    public void appendParameterValues(JdbcContext context, List<Object> dest) {
        for(Preparable preparable: preparableList) {
            preparable.appendParameterValues(context, dest);
        }
    }

    /**
     * Copies only the other clause's joins, preparables and joined tables; its base table and
     * parent are not taken over.
     */
    public void mergeIn(SqlFromClause other) {
        for(SqlJoinFragment j: other.joinList) {
            joinList.add(j);
        }
        preparableList.addAll(other.preparableList);
        joinedTables.addAll(other.joinedTables);
    }
    /**
     * Arguments are column pairs spanning exactly two tables; the count is checked now, the tables
     * only when the SQL is built.
     */
    public SqlFromClause join(DbColumnDef... defs) {
        joinList.add(new SqlJoinInnerFragment(defs));
        for(DbColumnDef def: defs) {
            joinedTables.add(def.getTable());
        }
        return this;
    }
    public SqlFromClause joinLeftOuter(DbColumnDef... defs) {
        joinList.add(new SqlJoinLeftOuterFragment(defs));
        for(DbColumnDef def: defs) {
            joinedTables.add(def.getTable());
        }
        return this;
    }

    /**
     * The right side becomes a DbViewBuilder around the right column, returned for the caller to
     * fill in; adding it to preparableList lets its parameters be bound with the statement.
     */
    public DbViewBuilder joinNested(DbColumnDef left, DbColumnDef right) {
        DbViewBuilder view = new DbViewBuilder(right);
        joinList.add(new SqlJoinInnerFragment(left, view));
        preparableList.add(view);
        joinedTables.add(left.getTable());
        joinedTables.add(right.getTable());
        return view;
    }
    public DbViewBuilder joinLeftOuterNested(DbColumnDef left, DbColumnDef right) {
        DbViewBuilder view = new DbViewBuilder(right);
        joinList.add(new SqlJoinLeftOuterFragment(left, view));
        preparableList.add(view);
        joinedTables.add(left.getTable());
        joinedTables.add(right.getTable());
        return view;
    }

    public static class BaseSqlJoinFragment implements SqlJoinFragment {
        private final String joinStr;
        private final DbColumnDefFactory[] columns;

        public BaseSqlJoinFragment(String joinStr, DbColumnDefFactory ... columns) {
            // An odd count, such as three columns, cannot form pairs.
            if(columns.length % 2 == 1) {
                throw new IllegalArgumentException("Columns must match, not equal number: "+ Arrays.toString(columns));
            }
            // Zero passes the odd check, so this rejects an empty array.
            if(columns.length < 2) {
                throw new IllegalArgumentException("Must have at least two columns: "+ Arrays.toString(columns));
            }
            this.columns = columns;
            this.joinStr = joinStr;

        }

        @Override
        public String toString() {
            return String.format("%s JOIN %s", joinStr, Arrays.toString(columns));
        }

        // Columns of the first column's table form the left side, the other table the right; pairs match by order.
        @Override
        public String toSql(JdbcContext context, SqlNameResolver resolver, boolean isFirst) {
            // Column definitions are built from the context at render time, not when the fragment
            // is created.
            DbColumnDef part = columns[0].buildColumnDef(context);
            DbTableDef leftTable = part.getTable();
            DbTableDef rightTable = null;
            List<DbColumnDef> leftList = new ArrayList<DbColumnDef>(columns.length);
            leftList.add(part);
            List<DbColumnDef> rightList = new ArrayList<DbColumnDef>(columns.length);
            for(int i = 1; i < columns.length; i++) {
                part = columns[i].buildColumnDef(context);
                // Example: (A.x, B.y, A.z, B.w) and (A.x, A.z, B.y, B.w) both give left [A.x, A.z]
                // and right [B.y, B.w], rendered as ON A.x = B.y AND A.z = B.w.
                if(leftTable.equals(part.getTable())) {
                    leftList.add(part);
                } else {
                    if(rightTable == null) {
                        rightTable = part.getTable();
                    } else if(!rightTable.equals(part.getTable())) {
                        // A column from a third table fails the join.
                        throw new IllegalArgumentException("Third Table:"+part.getTable());
                    }
                    rightList.add(part);
                }
            }
            // An even count can still be unbalanced, e.g. (A.x, A.z, A.q, B.y) yields three left
            // columns and one right.
            if(leftList.size() !=  rightList.size()) {
                throw new IllegalArgumentException("Columns sets must match, see left: "+leftList+" right:"+rightList);
            }
            if(leftList.isEmpty() || rightList.isEmpty() ) {
                throw new IllegalArgumentException("Columns set empty, see left: "+leftList+" right:"+rightList);
            }
            DbColumnDef left = leftList.get(0);
            DbColumnDef right  = rightList.get(0);

            String sql = "";
            // As the first piece, the left table is written bare, with no FROM keyword before it.
            if(isFirst) {
                sql =  resolver.getTableNameWithAlias(left.getTable());
            }
            sql +=  String.format(" %s JOIN %s ON %s = %s", joinStr,
                    resolver.getTableNameWithAlias(right.getTable()),
                    resolver.getColumnName(left), resolver.getColumnName(right));
            // Pairs after the first become AND conditions in the ON clause.
            for(int i = 1; i < leftList.size(); i++) {
                left = leftList.get(i);
                right = rightList.get(i);
                sql +=  String.format(" AND %s = %s", resolver.getColumnName(left), resolver.getColumnName(right));
            }
            return sql;
        }
    }
    public static class SqlJoinInnerFragment extends BaseSqlJoinFragment {
        public SqlJoinInnerFragment(DbColumnDefFactory ... defs) {
            super("INNER", defs);
        }
    }
    public static class SqlJoinLeftOuterFragment extends BaseSqlJoinFragment {
        public SqlJoinLeftOuterFragment(DbColumnDefFactory ... defs) {
            super("LEFT OUTER", defs);
        }
    }
}
