package welmevia.shared.jdbc.orm.select;

import welmevia.shared.jdbc.orm.sql.SqlNameResolver;

/**
 * Contains a single item of the result list of a select. DbResultItem and {@link DbResultItemSet DbResultItemSet}
 * have the same relation as a table (Database) and a list of columns (Java). A result item can access all informations
 * it needs from a {@link SqlNameResolver}.
 *
 */
public abstract class DbResultItem {

    // =========================================================================
    // Abstract Methods
    // =========================================================================
    public abstract String buildSql(SqlNameResolver resolver);

    /**
     * The wrapper reuses the wrapped item's id, so a result set treats an item and its aliased
     * form as duplicates. getAlias() on the wrapper still returns null.
     */
    public DbResultItem alias(String name) {
        return new DbAliasedResultItem(this, name);
    }

    public abstract Object getId();

    // =========================================================================
    // Public Methods
    // =========================================================================
    @Override
    public String toString() {
        // Uses SqlNameResolver.NULL so the item can be printed without a query context.
        return buildSql(SqlNameResolver.NULL);
    }

    public String getAlias() {
        return null;
    }

    // =========================================================================
    // Inner Class: DbAliasedResultItem
    // =========================================================================
    private static class DbAliasedResultItem extends DbResultItem {

        private final String name;
        private final DbResultItem item;

        private DbAliasedResultItem(DbResultItem item, String name) {
            this.name = name;
            this.item = item;
        }

        // =====================================================================
        // DbResultItem
        // =====================================================================
        @Override
        public Object getId() {
            return item.getId();
        }

        @Override
        public String buildSql(SqlNameResolver resolver) {
            return item.buildSql(resolver) + " AS " + name;
        }
    }
}
