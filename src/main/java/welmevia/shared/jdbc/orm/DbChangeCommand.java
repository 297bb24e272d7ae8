/*
 * Base for commands that write one mapped object to the database, plus shared predicates that sort
 * columns and tables by how their values are produced. Subclasses implement execute and bind each
 * column through prepareInput, which uses the override map when it holds the column and otherwise
 * reads the property from the instance. initialize does nothing here, so a subclass needing setup
 * with a connection overrides it. The column predicates decide which columns take part in INSERT
 * and UPDATE, and the table predicates report whether any column of a table gets its value from
 * the database.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.predicate.Predicate;

import java.util.Map;

public abstract class DbChangeCommand {

    public DbChangeCommand() {
    }

    public void initialize(JdbcConnection connection) throws JdbcException {
        //No default implementation.
    }

    public abstract int execute(JdbcConnection connection,
            Object instance,
            Map<DbColumnMapping, Object> inputOverrides) throws JdbcException;

    protected void prepareInput(DbColumnMapping column,
            JdbcStatement statement, int pos, Object instance,
            Map<DbColumnMapping, Object> inputOverrides) throws JdbcException {

        Object value;
        // Uses containsKey rather than a null result from get, so a column overridden with null
        // binds null instead of falling back to the property value.
        if (inputOverrides == null || !inputOverrides.containsKey(column)) {
            value = column.getProperty(instance);
        } else {
            value = inputOverrides.get(column);
        }
        // pos is the 1-based parameter index chosen by the caller; the adaptor is looked up on
        // each call from the statement's context.
        statement.prepare(pos, value, column.getAdaptor(statement.getContext()));
    }

    /**
     * Exact complement of isGenerated, so generated, sequenced and version columns are left out of
     * the insert list; a version column fails here even when it is not generated.
     */
    public static Predicate<DbColumnDef> isInserted
            = new Predicate<DbColumnDef>() {
                @Override
                public boolean matches(DbColumnDef test) {
                    return !isGenerated.matches(test);
                }
            };

    public static Predicate<DbColumnDef> isUpdated
            = new Predicate<DbColumnDef>() {
                @Override
                public boolean matches(DbColumnDef test) {
                    // && binds tighter than ||, so a version column always matches, and any other
                    // column matches only when it is none of generated, sequenced, key or
                    // immutable. Example: a non-version key column gives false.
                    return test.isVersion()
                            || !test.isGenerated()
                            && !test.isSequenced()
                            && !test.isKey()
                            && !test.isImmutable();
                }
            };

    public static Predicate<DbColumnDef> isGenerated
            = new Predicate<DbColumnDef>() {
                @Override
                public boolean matches(DbColumnDef test) {
                    return test.isGenerated() || test.isSequenced()
                            || test.isVersion();
                }
            };

    /**
     * True when some column is generated or versioned but not sequenced; a table whose only such
     * column is sequenced gives false, and an empty column list gives false.
     */
    public static Predicate<DbTableDef> hasUpdateGenerated
            = new Predicate<DbTableDef>() {
                @Override
                public boolean matches(DbTableDef test) {
                    for (DbColumnDef column : test.getColumns()) {
                        if (isGenerated.matches(column) && !column.isSequenced()) {
                            return true;
                        }
                    }
                    return false;
                }
            };

    /**
     * Unlike hasUpdateGenerated, a sequenced column alone is enough to match.
     */
    public static Predicate<DbTableDef> hasInsertGenerated
            = new Predicate<DbTableDef>() {
                @Override
                public boolean matches(DbTableDef test) {
                    for (DbColumnDef column : test.getColumns()) {
                        if (isGenerated.matches(column)) {
                            return true;
                        }
                    }
                    return false;
                }
            };

    public static Predicate<DbTableDef> hasSequenced
            = new Predicate<DbTableDef>() {
                @Override
                public boolean matches(DbTableDef test) {
                    for (DbColumnDef column : test.getColumns()) {
                        if (column.isSequenced()) {
                            return true;
                        }
                    }
                    return false;
                }
            };

    /**
     * Applies the same per-column test as hasUpdateGenerated.
     */
    public static Predicate<DbTableDef> hasGeneratedNotSequenced
            = new Predicate<DbTableDef>() {
                @Override
                public boolean matches(DbTableDef test) {
                    for (DbColumnDef column : test.getColumns()) {
                        if (isGenerated.matches(column) && !column.isSequenced()) {
                            return true;
                        }
                    }
                    return false;
                }
            };

    public static Predicate<DbColumnDef> isAlternateKey
            = new Predicate<DbColumnDef>() {
                @Override
                public boolean matches(DbColumnDef column) {
                    return column.isAlternateKey();
                }
            };
}
