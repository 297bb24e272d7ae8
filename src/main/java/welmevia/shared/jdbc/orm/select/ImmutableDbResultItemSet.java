package welmevia.shared.jdbc.orm.select;

import welmevia.shared.jdbc.exception.JdbcFatalException;
import welmevia.shared.jdbc.orm.sql.SqlNameResolver;

import java.util.Iterator;

/**
 * Read-only view of a select's items, looked up by the column object; require variants throw
 * instead of returning nothing.
 */
public interface ImmutableDbResultItemSet extends Iterable<DbResultItem> {

    boolean isEmpty();

    @Override
    Iterator<DbResultItem> iterator();

    boolean hasColumn(Object column);

    DbResultItem get(Object column);

    DbResultItem require(Object column) throws JdbcFatalException;

    /**
     * Get a local position in the select
     *
     * @param column defining the select column
     * @return the position in the select
     */
    Integer getPosition(Object column);

    int requirePosition(Object column) throws JdbcFatalException;

    /**
     * @return the SQL for the selected items
     */
    public String buildSql(SqlNameResolver resolver);
}
