/*
 * Describes how to reach a PostgreSQL database, with serialization annotations on every property
 * and a parser that reads a compact text form.
 */
package welmevia.shared.jdbc.driver.postgres

import welmevia.shared.jdbc.internal.JdbcConnectionSpec
import welmevia.shared.serialization.SerializeCase
import welmevia.shared.serialization.SerializeProp
import welmevia.shared.string.extensions.headTail
import welmevia.shared.string.extensions.or

@SerializeCase(key = "driver", value = "postgres")
class PostgresJdbcConnectionSpec @JvmOverloads constructor(

    @SerializeProp("dbname")
    val dbname: String,

    @SerializeProp("host")
    val host: String,

    @SerializeProp("username")
    val username: String,

    @SerializeProp("password")
    val password: String? = null,

    @SerializeProp("port")
    val port: Int = 5432
) : JdbcConnectionSpec {

    /**
     * Copies every other setting, including the password and the port, into a new spec that names
     * a different database.
     */
    fun newDbName(dbname: String): PostgresJdbcConnectionSpec {
        return PostgresJdbcConnectionSpec(
            dbname = dbname,
            host = host,
            username = username,
            password = password,
            port = port
        )
    }

    override fun toString(): String {
        return "postgres:$username/${password or ""}@$host:$port/$dbname"
    }

    companion object {
        @JvmStatic
        fun fromString(input: String): PostgresJdbcConnectionSpec {
            // The text before the @ holds the credentials, and the rest holds the host, the port
            // and the database name; each part is split again below.
            var (userpwd, hostportname) = input.headTail("@")

            var (username, password) = userpwd.headTail(":", 1, true)

            var (hostport, dbname) = hostportname.headTail("/", -1)

            var (host, port) = hostport.headTail(":", 1, true)

            // Falls back to the text 5432 through the or extension; toInt below throws
            // NumberFormatException if the port text is not numeric.
            port = port or "5432"

            return PostgresJdbcConnectionSpec(
                dbname = dbname,
                username = username,
                password = password.takeIf { it.isNotEmpty() },
                host = host,
                port = port.toInt()
            )
        }
    }
}
