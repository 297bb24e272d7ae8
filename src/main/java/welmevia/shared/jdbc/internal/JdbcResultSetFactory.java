/*
 * Owner of JdbcResultSets; JdbcResultSet.close calls releaseResultSet exactly once per result set.
 */
package welmevia.shared.jdbc.internal;

public interface JdbcResultSetFactory {

    void releaseResultSet(JdbcResultSet resultSet);

    String toDebugString();

    void close();

    boolean isClosed();

    JdbcStatementFactory getConnection();

}
