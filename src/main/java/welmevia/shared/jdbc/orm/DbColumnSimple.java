/*
 * A plain named column whose generation, key, version and immutable flags are all false, so it
 * passes isInserted and isUpdated and fails isGenerated. It serves as its own column definition
 * for any context.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.jdbc.internal.JdbcContext;

public class DbColumnSimple implements DbColumnDef {

    private final DbTableDef table;
    private final String column;

    /**
     * Each call builds a new single-column table and registers the column in it; the constructor
     * alone does not add the column to the table.
     */
    public static DbColumnSimple fromNames(String tablename,
            String columnname) {
        DbTableSimple table = new DbTableSimple(tablename);
        DbColumnSimple column = new DbColumnSimple(table, columnname);
        table.columns.add(column);
        return column;
    }

    public DbColumnSimple(DbTableSimple table, String column) {
        this.table = table;
        this.column = column;
    }

    @Override
    public String getFullName() {
        // Example: table orders and column id give orders.id.
        return table.getTableName() + "." + column;
    }

    @Override
    public DbTableDef getTable() {
        return table;
    }

    @Override
    public String getColumnName() {
        return column;
    }

    @Override
    public boolean isGenerated() {
        return false;
    }

    @Override
    public boolean isSequenced() {
        return false;
    }

    @Override
    public String getPrefix() {
        return null;
    }

    @Override
    public boolean isKey() {
        return false;
    }

    @Override
    public boolean isAlternateKey() {
        return false;
    }

    @Override
    public boolean isVersion() {
        return false;
    }

    @Override
    public boolean isImmutable() {
        return false;
    }

    @Override
    public int hashCode() {
        return column.hashCode();
    }

    @Override
    public boolean equals(Object test) {
        if (test == null) {
            return false;
        }
        // Matches any object whose toString equals the column name, such as a plain String or a
        // column of another table with the same name.
        return this.column.equals(test.toString());
    }

    @Override
    public String toString() {
        return column;
    }

    @Override
    public DbColumnDef buildColumnDef(JdbcContext context) {
        return this;
    }
}
