/*
 * Maps result-set rows to objects; mapNext returns any result still pending after the rows end.
 */
package welmevia.shared.jdbc.orm.select;

import welmevia.shared.jdbc.exception.JdbcException;

public interface DbSelectMapper {
    public Object mapResult(DbResultSet resultSet) throws JdbcException;

    public Object mapNext();
}
