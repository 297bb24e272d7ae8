/*
 * Builds and runs a row-count query by wrapping a DbQuery. The constructor switches it to count
 * all rows, the where methods add filters and return this for chaining, and execute reads the
 * first result as an int. execute leaves the query open, while executeAndClose closes it even when
 * the read throws.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.dao.DaoIOException;
import welmevia.shared.util.Closable;

import java.util.Collection;

public class DbCount implements Closable {

    private final DbQuery query;

    public DbCount(DbQuery query) {
        this.query = query;
        // Done at construction so every filter added afterwards applies to the count.
        query.columnCountAll();
    }

    public DbCount whereIsNull(DbColumnDef column) {
        query.whereIsNull(column);
        return this;
    }

    public DbCount whereNotNull(DbColumnDef column) {
        query.whereNotNull(column);
        return this;
    }

    public DbCount whereEquals(DbColumnDef column, Object value) {
        query.whereEquals(column, value);
        return this;
    }

    public DbCount whereNotEquals(DbColumnDef column, Object value) {
        query.whereNotEquals(column, value);
        return this;
    }

    public DbCount whereLessThan(DbColumnDef column, Object value) {
        query.whereLessThan(column, value);
        return this;
    }

    public DbCount whereGreaterThan(DbColumnDef column, Object value) {
        query.whereGreaterThan(column, value);
        return this;
    }

    public DbCount whereIn(DbColumnDef column, Collection<?> values) {
        query.whereIn(column, values);
        return this;
    }

    @Override
    public String toString() {
        return query.toString();
    }

    @Override
    public void close() {
        query.close();
    }

    public int execute() throws DaoIOException {
        return query.first("*", int.class);
    }

    public int executeAndClose() throws DaoIOException {
        try {
            return execute();
        } finally {
            close();
        }
    }

}
