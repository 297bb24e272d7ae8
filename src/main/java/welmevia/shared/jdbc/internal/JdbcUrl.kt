/*
 * Holds the parts of a JDBC URL and formats them back into a URL string.
 */
package welmevia.shared.jdbc.internal

import welmevia.shared.transform.Value

@Value
class JdbcUrl(
    val provider: String,
    val host: String,
    val database: String,
    val port: Int? = null
){
    companion object {
        @JvmStatic
        @Value
        fun fromString(url: String) {
            throw UnsupportedOperationException()
        }

    }
    @Value
    override fun toString(): String {
        return "jdbc:$provider://$host${if (port != null) ":$port" else ""}/$database"
    }
}
