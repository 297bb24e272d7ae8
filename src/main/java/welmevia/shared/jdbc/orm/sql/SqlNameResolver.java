/*
 * Turns table and column definitions into the names used in generated SQL. Subclasses supply a
 * column name and a table alias, which getTableNameWithAlias combines into a FROM or JOIN item.
 */
package welmevia.shared.jdbc.orm.sql;

import welmevia.shared.jdbc.orm.DbColumnDef;
import welmevia.shared.jdbc.orm.DbTableDef;

/**
 * Interface for how columns and tables are named, el al.
 *
 */
public abstract class SqlNameResolver {

    public abstract String getColumnName(DbColumnDef column);

    public abstract String getTableAlias(DbTableDef table);

    public final String getTableNameWithAlias(DbTableDef table) {
        String name = table.getTableName();
        String alias = getTableAlias(table);
        // A null alias, or one equal to the name as a passthrough sets, gives the bare name, e.g.
        // "A" rather than "A A".
        if(alias == null || name.equals(alias)) {
            return name;
        }
        return name + " " + alias;
    }

    public static final SqlNameResolver NULL = new SqlNameResolver() {

        @Override
        public String getColumnName(DbColumnDef column) {
            return column.getFullName();
        }

        @Override
        public String getTableAlias(DbTableDef table) {
            return table.toString();
        }
    };

}
