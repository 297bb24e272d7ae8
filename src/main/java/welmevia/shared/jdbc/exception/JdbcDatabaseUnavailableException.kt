/*
 * Exception carrying a context message when a database connection is unavailable.
 */
package welmevia.shared.jdbc.exception

class JdbcDatabaseUnavailableException(val context: String) : JdbcIOException(context)
