/*
 * Gives each table a SQL alias made of a prefix and a running counter, and caches it so the table
 * keeps that alias for the resolver's lifetime. Column names are qualified with the table's alias.
 * Aliases set through defineAlias or definePassthrough win because the map lookup finds them
 * first.
 */
package welmevia.shared.jdbc.orm.sql;

import welmevia.shared.jdbc.orm.DbColumnDef;
import welmevia.shared.jdbc.orm.DbTableDef;

import java.util.HashMap;
import java.util.Map;

/**
 * Names tables by a prefix and a running count, unless an alias was defined.
 *
 */
public class CountingSqlNameResolver extends SqlNameResolver {
    private int count = 0;
    private final Map<DbTableDef,String> aliasMap = new HashMap<DbTableDef, String>(10);
    private final String prefix;

    public CountingSqlNameResolver() {
        this("T");
    }
    public CountingSqlNameResolver(String prefix) {
        this.prefix = prefix;
    }
    public CountingSqlNameResolver defineAlias(DbTableDef table, String alias) {
        aliasMap.put(table, alias);
        return this;
    }
    public CountingSqlNameResolver definePassthrough(DbTableDef table) {
        // The alias equals the table name, so getTableNameWithAlias prints the name alone.
        return defineAlias(table, table.getTableName());
    }
    public int getCount() {
        return count;
    }

    @Override
    public String getColumnName(DbColumnDef column) {
        String alias = getTableAlias(column.getTable());
        return alias + "." + column.getColumnName();
    }

    @Override
    public String getTableAlias(DbTableDef table) {
        String alias = aliasMap.get(table);
        if(alias == null) {
            // With the default prefix the first unseen table gets T0 and the next T1; tables
            // already in the map never bump count.
            alias =  prefix + count;
            count++;
            aliasMap.put(table, alias);
        }
        return alias;
    }
}
