/*
 * Reads one result-set column, picking the ResultSet getter from its java.sql.Types code, and
 * renders values back as SQL literal text. pos is passed straight to the ResultSet getters, which
 * count columns from one.
 */
package welmevia.shared.jdbc.internal

import welmevia.shared.date.extensions.toStringDateTimeMills
import welmevia.shared.jdbc.exception.JdbcFatalException
import java.sql.ResultSet
import java.sql.Types
import java.util.Date

/** A column in the JDBC result set. */
class JdbcColumn(
    val pos: Int,
    val name: String,
    val dataType: Int
) {

    /**
     * Any read failure is rethrown as JdbcFatalException naming this column. The primitive getters
     * such as getLong or getInt return 0 or false for a SQL NULL, not null.
     */
    fun readValue(resultSet: ResultSet): Any? {
        return try {
            when (dataType) {
                Types.BIT -> resultSet.getBoolean(pos)
                Types.BIGINT -> resultSet.getLong(pos)
                Types.BOOLEAN -> resultSet.getBoolean(pos)
                Types.CHAR -> resultSet.getString(pos)
                Types.CLOB -> resultSet.getString(pos)
                // DATE is read as a Timestamp, so any time part the driver supplies is kept.
                Types.DATE -> resultSet.getTimestamp(pos)
                Types.DECIMAL -> resultSet.getBigDecimal(pos)
                Types.DOUBLE -> resultSet.getDouble(pos)
                Types.FLOAT -> resultSet.getFloat(pos)
                Types.INTEGER -> resultSet.getInt(pos)
                Types.NUMERIC -> resultSet.getBigDecimal(pos)
                Types.OTHER -> resultSet.getObject(pos)
                Types.TIMESTAMP -> resultSet.getTimestamp(pos)
                Types.VARCHAR -> resultSet.getString(pos)
                else -> resultSet.getObject(pos)
            }
        } catch (ex: Exception) {
            throw JdbcFatalException("Unable to read column $this", ex)
        }
    }

    override fun toString() = "JdbcColumn($pos:$name <$dataType>)"

    /**
     * Null renders as NULL for every type. A BOOLEAN given as an Int maps 0 to false and any other
     * number to true, so 2 gives true.
     */
    fun toLiteral(value: Any?): String {
        if (value == null) return "NULL"
        return when (dataType) {
            Types.BOOLEAN -> when {
                value is Boolean -> when (value) {
                    true -> "true"
                    false -> "false"
                }
                value is Int -> when (value) {
                    0 -> "false"
                    else -> "true"
                }
                else -> value.toString()
            }
            // Single quotes are doubled as SQL escaping, so O'Brien becomes 'O''Brien'.
            Types.CHAR, Types.VARCHAR, Types.CLOB -> "'${value.toString().replace("'", "''")}'"

            // A TIMESTAMP literal keeps the time of day, which a DATE one drops.
            Types.DATE, Types.TIMESTAMP -> (if (dataType == Types.TIMESTAMP) "timestamp" else "date").let { type ->
                when {
                    value is Date -> "$type '${value.toStringDateTimeMills()}'"
                    // A Long is taken as epoch milliseconds and formatted through Date.
                    value is Long -> "$type '${Date(value).toStringDateTimeMills()}'"
                    else -> "$type '$value'"
                }
            }

            else -> value.toString()
        }
    }
}
