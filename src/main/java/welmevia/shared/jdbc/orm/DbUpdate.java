/*
 * Builds and runs one SQL UPDATE on one table through a fluent chain. The set-style methods add
 * ColumnUpdate entries to an ordered list, and the where-style methods add conditions to a shared
 * SqlWhereClause. toSql renders each entry's SET fragment in insertion order and then the WHERE
 * clause. executeAndClose parses that text and binds values in the same order, set entries first
 * and where conditions second, so every placeholder gets the right value. toSql refuses to build
 * an update that has no where criteria.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.dao.DaoTransientException;
import welmevia.shared.dao.DaoValueException;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.jdbc.orm.select.DbViewBuilder;
import welmevia.shared.jdbc.orm.sql.CountingSqlNameResolver;
import welmevia.shared.jdbc.orm.sql.SqlNameResolver;
import welmevia.shared.jdbc.orm.sql.SqlWhereClause;
import welmevia.shared.serialization.Syntax;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.AssertUtil;
import welmevia.shared.util.Separator;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class DbUpdate {

    /**
     * The table whose name follows UPDATE; its name is also used when resolving subquery and
     * where-clause names.
     */
    private final DbTableDef table;
    private final JdbcConnection connection;
    /**
     * Both toSql and executeAndClose walk this list front to back, so the order in which set
     * methods were called fixes both the SQL text and the placeholder positions.
     */
    private final List<ColumnUpdate> columnUpdateList = new LinkedList<>();

    /**
     * Shared by every where method and exposed through whereClause(), so conditions added directly
     * on it count just the same.
     */
    private final SqlWhereClause whereClause;

    public DbUpdate(JdbcConnection connection, DbTableDef table) {
        this.connection = connection;
        this.table = table;
        this.whereClause = new SqlWhereClause();
    }

    /**
     * The bean property is read now, when this is called, and the value is held until execution;
     * later changes to that bean field are not seen.
     */
    public DbUpdate setFromBean(DbColumnMapping column, Object instance) {
        Object value = column.getProperty(instance);
        columnUpdateList.add(new ColumnUpdateFromParam(column, value));
        return this;
    }

    /**
     * The format receives only the columns' names and binds nothing, so it must write the whole
     * assignment itself. For example, "%s = %s * 2" with (qty, qty) renders "qty = qty * 2".
     */
    public DbUpdate setComplex(String format, DbColumnDef... others) {
        columnUpdateList.add(new ColumnUpdateFromColumn(format, others));
        return this;
    }

    /**
     * Column arguments render as their names, and all other arguments are inlined as literals
     * through the context's adaptor manager. For example, (total, "coalesce", price, 0) renders
     * "total = coalesce(price,<literal of 0>)" with nothing bound.
     */
    public DbUpdate setFunction(DbColumnDef column, String fnName, Object... args) {
        columnUpdateList.add(new ColumnUpdateFromFunction(column, fnName, args));
        return this;
    }

    public DbUpdate set(DbColumnDef column, Object value) {
        columnUpdateList.add(new ColumnUpdateFromParam(column, value));
        return this;
    }

    /**
     * Takes a value from the bean for every column that DbUpdateCommand.isUpdated accepts; the
     * parameter shadows the field, so it chooses columns but not the table named in the UPDATE.
     */
    public DbUpdate setBean(DbTableMapping table, Object instance) {
        table.getColumns().stream()
                .filter(c -> DbUpdateCommand.isUpdated.matches(c))
                .forEach(col -> {
                    setFromBean(col, instance);
                });
        return this;
    }

    /**
     * A value that DaoUtil.isNull reports as null leaves the column out of the SET list instead of
     * writing NULL.
     */
    public DbUpdate setOrSkip(DbColumnDef column, Object value) {
        // skip nulls
        if (DaoUtil.isNull(value)) {
            return this;
        }
        return set(column, value);
    }

    /**
     * The value is serialized to JSON with the context's serializer and bound as a string; a
     * TransformException becomes a DaoValueException that names the column.
     */
    public DbUpdate setSerialize(DbColumnDef column, Object value) throws DaoValueException {
        try {
            String str = connection.getContext().getSerializer()
                    .serialize(Syntax.JSON, value);
            return set(column, str);
        } catch (TransformException ex) {
            throw new DaoValueException("Transform Exception on column ("
                    + column + ")", ex);
        }
    }

    /**
     * Renders "col = (col + ?)", and the value is bound with the column's own binding.
     */
    public DbUpdate setIncrement(DbColumnDef column, Object value) {
        columnUpdateList.add(new ColumnMathUpdate(column, ColumnMathOperation.ADD, value));
        return this;
    }

    /**
     * Same as setIncrement but with "-", for example "stock = (stock - ?)".
     */
    public DbUpdate setDecrement(DbColumnDef column, Object value) {
        columnUpdateList.add(new ColumnMathUpdate(column, ColumnMathOperation.SUBTRACT, value));
        return this;
    }

    /**
     * Sets columnToSet to the number of childColumn rows whose value equals parentColumnEquals in
     * the row being updated. columnToSet and parentColumnEquals must be on the same table, because
     * the subquery names the parent column by the updated table's name.
     */
    public DbUpdate setCount(DbColumnDef columnToSet, DbColumnDef parentColumnEquals, DbColumnDef childColumn) {
        AssertUtil.assertEquals(columnToSet.getTable(), parentColumnEquals.getTable(), "ColumnTo must be from same table as parentColumnEquals");

        // The count subquery is written with table-qualified names and has no placeholders, so
        // this entry binds nothing.
        columnUpdateList.add(new ColumnUpdateFromCount(columnToSet, parentColumnEquals, childColumn));
        return this;
    }

    /**
     * Returns the subquery builder instead of this, which ends the DbUpdate chain. The view is
     * rendered only when toSql runs, so conditions the caller adds to the returned builder
     * afterwards still appear in the SQL.
     */
    public DbViewBuilder setMax(DbColumnDef columnToSet, DbColumnDef childToScan) {
        DbViewBuilder view = new DbViewBuilder(childToScan).max();

        columnUpdateList.add(new ColumnUpdateViewWrapper(columnToSet, view));
        return view;
    }

    public DbViewBuilder setSum(DbColumnDef columnToSet, DbColumnDef childToSum) {
        DbViewBuilder view = new DbViewBuilder(childToSum).sum();
        columnUpdateList.add(new ColumnUpdateViewWrapper(columnToSet, view));
        return view;
    }

    public DbViewBuilder setCountComplex(DbColumnDef columnToSet, DbColumnDef innerToCount) {
        DbViewBuilder view = new DbViewBuilder(innerToCount).count();
        columnUpdateList.add(new ColumnUpdateViewWrapper(columnToSet, view));
        return view;
    }

    /**
     * Same as setMax, but the builder wraps the inner column with no aggregate applied.
     */
    public DbViewBuilder setColumnValue(DbColumnDef columnToSet, DbColumnDef innerColumn) {
        DbViewBuilder view = new DbViewBuilder(innerColumn);
        columnUpdateList.add(new ColumnUpdateViewWrapper(columnToSet, view));
        return view;
    }

    /**
     * Sets every updatable column from the bean and matches the row on the bean's key columns.
     * With no key columns, no condition is added, and toSql throws unless something else was added
     * to the where clause.
     */
    public DbUpdate bean(DbTableMapping table, Object instance) {
        setBean(table, instance);
        whereEqualsBean(table, instance);
        return this;

    }

    public DbUpdate whereEquals(DbColumnDef column, Object value) {
        whereClause.whereEquals(column, value);
        return this;
    }

    public DbUpdate whereNotEquals(DbColumnDef column, Object value) {
        whereClause.whereNotEquals(column, value);
        return this;
    }

    public DbUpdate whereIn(DbColumnDef column, Collection values) {
        whereClause.whereIn(column, values);
        return this;
    }

    /**
     * Hands back the where clause's subquery builder for the inner column, so this call cannot be
     * chained further on DbUpdate.
     */
    public DbViewBuilder whereIn(DbColumnDef column, DbColumnDef innerColumn) {
        return whereClause.whereIn(column, innerColumn);
    }

    public DbUpdate whereNotIn(DbColumnDef column, Collection values) {
        whereClause.whereNotIn(column, values);
        return this;
    }

    public DbUpdate whereIsNull(DbColumnDef column) {
        whereClause.whereIsNull(column);
        return this;
    }

    public DbUpdate whereNotNull(DbColumnDef column) {
        whereClause.whereNotNull(column);
        return this;
    }

    public DbUpdate whereLessThan(DbColumnDef column, Object value) {
        whereClause.whereLessThan(column, value);
        return this;
    }

    public DbUpdate whereEqualsBean(DbColumnMapping column, Object instance) {
        Object value = column.getProperty(instance);
        this.whereEquals(column, value);
        return this;
    }

    /**
     * Adds one equality condition per key column, with each value read from the bean at call time.
     */
    public DbUpdate whereEqualsBean(DbTableMapping table, Object instance) {
        table.getColumns().stream()
                .filter(DbColumnDef::isKey)
                .forEach(column -> {
                    whereEqualsBean(column, instance);
                });
        return this;
    }

    public SqlWhereClause whereClause() {
        return whereClause;
    }

    /**
     * Renders the statement but binds nothing. It is rebuilt on every call, so builders changed
     * after an earlier call are reflected.
     */
    public String toSql() {
        JdbcContext context = connection.getContext();
        StringBuilder builder = new StringBuilder();

        builder.append("UPDATE ").append(table.getTableName()).append(" SET ");
        Separator separator = new Separator(", ");

        // With no set entries the text ends at "SET "; only the missing where criteria are
        // rejected below.
        for (ColumnUpdate columnUpdate : columnUpdateList) {
            builder.append(separator.getNext()).append(columnUpdate.toSql(context));
        }

        // Checked after the SET text is built, so a ColumnUpdateFromColumn format with too few
        // columns fails before this check is reached.
        if (whereClause.isEmpty()) {
            throw new IllegalArgumentException("No criteria for update to table: "
                    + table.getTableName());
        }

        // Where names resolve through a fresh resolver with prefix "T" and the updated table
        // registered through definePassthrough; view subqueries use their own "I" resolver.
        SqlNameResolver resolver = new CountingSqlNameResolver("T")
                .definePassthrough(table);

        whereClause.buildSqlWithWhere(connection.getContext(), builder, resolver);

        return builder.toString();
    }

    /**
     * toSql runs before any statement is parsed, so a missing where clause fails without touching
     * the connection. A JdbcException is turned into a DAO exception by DaoUtil.rethrowChange.
     */
    public int executeAndClose() throws DaoTransientException, DaoValueException {
        String sql = toSql();
        // This stays null if parse throws; the finally block hands it to the static
        // JdbcStatement.close in either case.
        JdbcStatement statement = null;
        try {
            statement = connection.parse(sql);

            // inputs for set
            for (ColumnUpdate columnUpdate : columnUpdateList) {
                columnUpdate.prepare(statement);
            }

            // inputs for where
            whereClause.prepare(statement);

            return statement.executeAndClose();
        } catch (JdbcException ex) {
            throw DaoUtil.rethrowChange(ex);
        } finally {
            JdbcStatement.close(statement);
        }
    }

    /**
     * Each entry renders one SET fragment and binds exactly the placeholders that fragment
     * contains, in the order they appear.
     */
    private abstract class ColumnUpdate {

        public abstract String toSql(JdbcContext context);

        public abstract void prepare(JdbcStatement statement) throws JdbcException;
    }

    private class ColumnUpdateFromCount extends ColumnUpdate {

        private final DbColumnDef columnToUpdated;
        private final DbColumnDef parentId;
        private final DbColumnDef childParentId;

        protected ColumnUpdateFromCount(DbColumnDef columnToUpdated, DbColumnDef parentId, DbColumnDef childParentId) {
            this.columnToUpdated = columnToUpdated;
            this.parentId = parentId;
            this.childParentId = childParentId;
        }

        @Override
        public String toSql(JdbcContext context) {
            // Correlated subquery: the table-qualified parent column resolves against the row being
            // updated. For example, "cnt = (SELECT count(*) FROM item WHERE item.order_id = orders.id)".
            return String.format("%s = (SELECT count(*) FROM %s WHERE %s.%s = %s.%s)",
                    columnToUpdated.getColumnName(),
                    childParentId.getTable().getTableName(),
                    childParentId.getTable().getTableName(),
                    childParentId.getColumnName(),
                    parentId.getTable().getTableName(),
                    parentId.getColumnName());
        }

        /**
         * The count subquery has no placeholders.
         */
        @Override
        public void prepare(JdbcStatement statement) throws JdbcException {
        }
    }

    /**
     * One "col = ?" placeholder, bound with the column so that the column's definition drives the
     * binding.
     */
    private class ColumnUpdateFromParam extends ColumnUpdate {

        private final DbColumnDef column;
        private final Object value;

        private ColumnUpdateFromParam(DbColumnDef column, Object value) {
            this.column = column;
            this.value = value;
        }

        @Override
        public String toSql(JdbcContext context) {
            return String.format("%s = ?", column.getColumnName());
        }

        @Override
        public void prepare(JdbcStatement statement) throws JdbcException {
            statement.bind(value, column);
        }
    }

    /**
     * No "col =" prefix is added; the template supplies the whole fragment.
     */
    private class ColumnUpdateFromColumn extends ColumnUpdate {

        private final String template;
        private final DbColumnDef[] otherColumns;

        private ColumnUpdateFromColumn(String template, DbColumnDef... otherColumns) {
            this.template = template;
            this.otherColumns = otherColumns;
        }

        @Override
        public String toSql(JdbcContext context) {
            Object[] names = new Object[otherColumns.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = otherColumns[i].getColumnName();
            }
            // String.format ignores extra names, but a template with more %s than columns throws
            // MissingFormatArgumentException.
            String sql = String.format(template, names);
            return sql;
        }

        @Override
        public void prepare(JdbcStatement statement) throws JdbcException {
        }
    }

    /**
     * Everything is inlined into the SQL text, so prepare binds nothing.
     */
    private class ColumnUpdateFromFunction extends ColumnUpdate {

        private final DbColumnDef columnToSet;
        private final String functionName;
        private final Object[] values;

        private ColumnUpdateFromFunction(DbColumnDef columnToSet, String functionName, Object... values) {
            this.columnToSet = columnToSet;
            this.functionName = functionName;
            this.values = values;
        }

        @Override
        public String toSql(JdbcContext context) {
            StringBuilder paramStr = new StringBuilder();
            for (Object value : values) {
                if (paramStr.length() > 0) {
                    paramStr.append(",");
                }
                if (value instanceof DbColumnDef) {
                    paramStr.append(((DbColumnDef) value).getColumnName());
                } else {
                    paramStr.append(context.getAdaptorManager().toLiteralValue(value));
                }
            }
            String sql = String.format("%s = %s(%s)", columnToSet.getColumnName(), functionName, paramStr);
            return sql;
        }

        @Override
        public void prepare(JdbcStatement statement) throws JdbcException {
        }
    }

    /**
     * Supplies the operator symbol that ColumnMathUpdate places between the column and the bound
     * value.
     */
    public static enum ColumnMathOperation {
        ADD("+"),
        SUBTRACT("-");

        private final String operator;

        private ColumnMathOperation(String operator) {
            this.operator = operator;
        }

        public String getOperator() {
            return operator;
        }
    }

    private class ColumnMathUpdate extends ColumnUpdate {

        private final DbColumnDef column;
        private final Object value;
        private final ColumnMathOperation operation;

        private ColumnMathUpdate(DbColumnDef column, ColumnMathOperation operation, Object value) {
            this.column = column;
            this.value = value;
            this.operation = operation;
        }

        @Override
        public String toSql(JdbcContext context) {
            // For example, a qty column with ADD renders "qty = (qty + ?)"; only the value is a
            // parameter.
            return String.format("%s = (%s %s ?)", column.getColumnName(), column.getColumnName(), operation.getOperator());
        }

        @Override
        public void prepare(JdbcStatement statement) throws JdbcException {
            statement.bind(value, column);
        }
    }

    /**
     * Sets a column from a DbViewBuilder subquery that is built when the update is rendered rather
     * than when it is registered.
     */
    private class ColumnUpdateViewWrapper extends ColumnUpdate {

        private final DbColumnDef columnToUpdate;
        private final DbViewBuilder view;

        private ColumnUpdateViewWrapper(DbColumnDef columnToUpdate, DbViewBuilder view) {
            this.columnToUpdate = columnToUpdate;
            this.view = view;
        }

        @Override
        public String toSql(JdbcContext context) {
            // A new resolver with prefix "I" is made on every render, separate from the "T"
            // resolver used for the where clause.
            SqlNameResolver resolver = new CountingSqlNameResolver("I")
                    .definePassthrough(table);

            return columnToUpdate.getColumnName() + " = " + view.buildSql(context, resolver);
        }

        @Override
        public void prepare(JdbcStatement statement) throws JdbcException {
            // The view's own parameters are bound at this entry's place in the list, which matches
            // where its SQL sits among the SET fragments.
            view.prepare(statement);
        }

    }

}
