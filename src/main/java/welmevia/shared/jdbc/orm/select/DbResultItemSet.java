/*
 * Collects the items of a select list in insertion order, keyed by an id that is the DbColumnDef
 * itself for plain columns or the alias string for formatted ones, and gives each a 1-based
 * position. buildSql joins the items with ", " in that same order, so an item's recorded position
 * is its index in the generated select list. Adding an item whose id is already present is
 * silently ignored and keeps the first position, except that defineColumn with an alias rejects a
 * duplicate alias. Lookups return null from get and getPosition and throw from require and
 * requirePosition when nothing matches.
 */
package welmevia.shared.jdbc.orm.select;

import welmevia.shared.jdbc.exception.JdbcFatalException;
import welmevia.shared.jdbc.exception.JdbcResultNotExistException;
import welmevia.shared.jdbc.orm.DbColumnDef;
import welmevia.shared.jdbc.orm.DbTableDef;
import welmevia.shared.jdbc.orm.sql.SqlNameResolver;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.Separator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class contains all DbResultItems that consists one resultset. It converts a database result to a java list. It
 * is very important, that the column names are unique inside one result or duplicate will be removed.
 *
 */
public class DbResultItemSet implements ImmutableDbResultItemSet {

    // =========================================================================
    // Members
    // =========================================================================
    private Map<Object, DbResultItem> resultItems = new LinkedHashMap<Object, DbResultItem>(10);
    /**
     * Kept in step with resultItems by add and clear, the only methods that change either map; no
     * single item can be removed, so positions stay 1..n without gaps.
     */
    private Map<Object, Integer> posMap = new HashMap<Object, Integer>(10);

    // =========================================================================
    // Public Methods
    // =========================================================================
    public void defineColumn(String aliasName, String format, DbColumnDef... columns) {

        // A repeated alias is an error here, whereas add() would just skip it.
        if (resultItems.containsKey(aliasName)) {
            throw new FatalException("Cannot register another result with same alias, \"" + aliasName + "\"");
        }

        DbResultItem resultItem = new DbCustomResultItem(aliasName, format, columns);
        add(resultItem);

    }

    /**
     * The column definition object is the id, so matching relies on DbColumnDef equality, and a
     * column defined twice keeps its first position.
     */
    public void defineColumn(DbColumnDef column) {
        DbResultItem resultItem = new DbColumnResultItem(column);
        add(resultItem);
    }

    public void defineColumns(DbTableDef table) {
        defineColumns(table.getColumns());
    }

    public void defineColumns(Iterable<? extends DbColumnDef> columns) {
        for (DbColumnDef column : columns) {
            defineColumn(column);
        }
    }

    public void add(DbResultItem resultItem) {
        if (resultItems.containsKey(resultItem.getId())) {
            return;
        }

        resultItems.put(resultItem.getId(), resultItem);
        // Size is read after the put, so positions start at 1: adding A then B gives A=1, B=2, and
        // re-adding A changes nothing because of the early return.
        posMap.put(resultItem.getId(), resultItems.size());
    }

    public void addAll(Iterable<DbResultItem> resultItems) {
        for (DbResultItem item : resultItems) {
            add(item);
        }
    }

    public void clear() {
        resultItems.clear();
        posMap.clear();
    }

    // =========================================================================
    // ImmutableDbResultItemSet
    // =========================================================================
    @Override
    public boolean isEmpty() {
        return resultItems.isEmpty();
    }

    @Override
    public Iterator<DbResultItem> iterator() {
        return resultItems.values().iterator();
    }

    @Override
    public boolean hasColumn(Object aliasOrColumn) {
        // Keys are either DbColumnDef instances or alias strings, so callers must pass the same
        // kind of object the item was registered with.
        return resultItems.containsKey(aliasOrColumn);
    }

    @Override
    public DbResultItem get(Object aliasOrColumn) {
        return resultItems.get(aliasOrColumn);
    }

    @Override
    public DbResultItem require(Object aliasOrColumn) throws JdbcFatalException {
        DbResultItem item = get(aliasOrColumn);
        if (item == null) {
            throw new JdbcResultNotExistException("Undefined result item: \"" + aliasOrColumn + "\"");
        }
        return item;
    }

    @Override
    public Integer getPosition(Object aliasOrColumn) {
        return posMap.get(aliasOrColumn);
    }

    @Override
    public int requirePosition(Object aliasOrColumn) throws JdbcFatalException {
        Integer pos = getPosition(aliasOrColumn);
        if (pos == null) {
            throw new JdbcResultNotExistException("Undefined result item: \"" + aliasOrColumn + "\"");
        }
        return pos;
    }

    @Override
    public String buildSql(SqlNameResolver resolver) {

        StringBuilder builder = new StringBuilder();

        Separator separator = new Separator(", ");
        // Iterates the LinkedHashMap in insertion order, which is what makes posMap's numbers
        // match the generated column order; an empty set yields an empty string.
        for (DbResultItem item : resultItems.values()) {
            builder.append(separator.getNext()).append(item.buildSql(resolver));
        }

        return builder.toString();
    }

    // =========================================================================
    // Inner Class: DbColumnResultItem
    // =========================================================================
    private static class DbColumnResultItem extends DbResultItem {

        private final DbColumnDef column;

        private DbColumnResultItem(DbColumnDef column) {
            this.column = column;
        }

        // =====================================================================
        // DbResultItem
        // =====================================================================
        @Override
        public Object getId() {
            // Column items are keyed by the definition itself and carry no alias, so getAlias
            // keeps the base class's null.
            return column;
        }

        @Override
        public String buildSql(SqlNameResolver resolver) {
            return resolver.getColumnName(column);
        }

    }

    // =========================================================================
    // Inner Class: DbCustomResultItem
    // =========================================================================
    private static class DbCustomResultItem extends DbResultItem {

        private final String aliasName;
        private final String format;
        private final DbColumnDef[] columns;

        private DbCustomResultItem(String aliasName, String format, DbColumnDef[] columns) {
            this.aliasName = aliasName;
            this.format = format;
            this.columns = columns;
        }

        // =====================================================================
        // DbResultItem
        // =====================================================================
        @Override
        public Object getId() {
            return aliasName;
        }

        @Override
        public String getAlias() {
            return aliasName;
        }

        @Override
        public String buildSql(SqlNameResolver resolver) {
            // Columns are resolved in array order and plain %s specifiers take them in that order;
            // e.g. format "MAX(%s)" with one column resolving to t.price and alias total renders
            // "MAX(t.price) AS total".
            String[] replacements = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                replacements[i] = resolver.getColumnName(columns[i]);
            }

            return String.format(format, (Object[]) replacements) + " AS " + aliasName;
        }
    }
}
