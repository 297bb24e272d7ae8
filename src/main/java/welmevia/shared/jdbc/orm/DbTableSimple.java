/*
 * Holds a fixed table name and a public column list that callers fill directly; toString yields
 * the bare name.
 */
package welmevia.shared.jdbc.orm;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple concrete implementation of DbTableDef.
 */
public class DbTableSimple implements DbTableDef {
    private final String name;
    /**
     * Starts empty; getColumns returns this same list, so additions show through it.
     */
    public List<DbColumnDef> columns = new ArrayList<DbColumnDef>(1);

    public DbTableSimple(String name) {
        this.name = name;
    }

    @Override
    public String getTableName() {
        return name;
    }

    @Override
    public List<? extends DbColumnDef> getColumns() {
        return columns;
    }

    @Override
    public String toString() {
        return name;
    }

}
