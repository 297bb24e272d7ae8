/*
 * Callbacks a JdbcStatement uses to report each execution and to hand itself back on close.
 */
package welmevia.shared.jdbc.internal;

public interface JdbcStatementFactory {
    void onAfterExecute(JdbcStatement jdbcStatement, Integer count, long start);
    void releaseStatement(JdbcStatement jdbcStatement);
    void close();
}
