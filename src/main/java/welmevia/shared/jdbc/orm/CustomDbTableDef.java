/*
 * Describes a table and its columns built up in code. addColumn creates a column bound to this
 * table and keeps it in insertion order, and each column is then marked through chained flag calls
 * that return the same column. A table equals any DbTableDef with the same name. A column equals
 * any DbColumnDef with the same column name and an equal table.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.jdbc.internal.JdbcContext;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CustomDbTableDef implements DbTableDef {
    private final List<DbColumnDef> columnList = new LinkedList<>();
    private final String name;

    public CustomDbTableDef(String name) {
        this.name = name;
    }

    /**
     * Names are not checked for duplicates, so adding one twice keeps two entries that compare
     * equal.
     */
    public CustomDbColumnDef addColumn(String name) {
        CustomDbColumnDef columnDef = new CustomDbColumnDef(this, name);
        columnList.add(columnDef);
        return columnDef;
    }

    @Override
    public String getTableName() {
        return name;
    }

    @Override
    public List<? extends DbColumnDef> getColumns() {
        // Returns a fresh copy so callers cannot alter this table's list, though the column
        // objects themselves are shared.
        return new ArrayList<>(columnList);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Accepts any DbTableDef implementation, so equality rests on the name alone; a null name
        // makes this and hashCode throw NullPointerException.
        if (!(o instanceof DbTableDef))
            return false;

        DbTableDef that = (DbTableDef) o;

        if (!getTableName().equals(that.getTableName()))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return getTableName().hashCode();
    }

    @Override
    public String toString() {
        return getTableName();
    }

    /**
     * Column definition whose flags start false and can only be switched on; the prefix stays null
     * until prefix() sets it.
     */
    public static class CustomDbColumnDef implements DbColumnDef {
        private final DbTableDef table;
        private final String name;
        private boolean generated;
        private boolean sequenced;
        private boolean key;
        private boolean alternateKey;
        private boolean version;
        private boolean immutable;
        private String prefix;

        public CustomDbColumnDef(DbTableDef table, String name) {
            this.table = table;
            this.name = name;
        }

        public CustomDbColumnDef generated() {
            this.generated = true;
            return this;
        }

        public CustomDbColumnDef sequenced() {
            this.sequenced = true;
            return this;
        }

        public CustomDbColumnDef immutable() {
            this.immutable = true;
            return this;
        }

        public CustomDbColumnDef prefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public CustomDbColumnDef key() {
            this.key = true;
            return this;
        }

        public CustomDbColumnDef alternateKey() {
            this.alternateKey = true;
            return this;
        }

        public CustomDbColumnDef version() {
            this.version = true;
            return this;
        }

        @Override
        public String getFullName() {
            // For table "orders" and column "id" this yields "orders.id".
            return table.getTableName() + "." + getColumnName();
        }

        @Override
        public DbTableDef getTable() {
            return table;
        }

        @Override
        public String getColumnName() {
            return name;
        }

        @Override
        public boolean isGenerated() {
            // Sequenced and version columns also count as generated, so sequenced() alone makes
            // this true while the generated field stays false.
            return generated || sequenced || version;
        }

        @Override
        public boolean isSequenced() {
            return sequenced;
        }

        @Override
        public boolean isImmutable() {
            return immutable;
        }

        @Override
        public boolean isKey() {
            return key;
        }

        @Override
        public boolean isAlternateKey() {
            return alternateKey;
        }

        @Override
        public boolean isVersion() {
            return version;
        }

        @Override
        public String getPrefix() {
            return prefix;
        }

        @Override
        public DbColumnDef buildColumnDef(JdbcContext context) {
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof DbColumnDef))
                return false;

            DbColumnDef that = (DbColumnDef) o;

            if (!getColumnName().equals(that.getColumnName()))
                return false;
            // Delegates to the table's equals, which for CustomDbTableDef compares names only.
            if (!getTable().equals(that.getTable()))
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the hashes as 31 * table + column, matching the two values equals compares.
            int result = getTable().hashCode();
            result = 31 * result + getColumnName().hashCode();
            return result;
        }

        @Override
        public String toString() {
            return getTable() + "." + getColumnName();
        }
    }
}
