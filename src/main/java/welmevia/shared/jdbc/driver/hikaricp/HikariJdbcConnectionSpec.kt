/*
 * Holds the Hikari pool settings and is selected when the serialized "driver" key is "hikari". The
 * password may be null, and maxSize falls back to 5 when it is not passed.
 */
package welmevia.shared.jdbc.driver.hikaricp

import welmevia.shared.jdbc.internal.JdbcConnectionSpec
import welmevia.shared.serialization.SerializeCase
import welmevia.shared.serialization.SerializeProp

@SerializeCase(key = "driver", value = "hikari")
data class HikariJdbcConnectionSpec(@SerializeProp("jdbcUrl") val jdbcUrl: String,
									@SerializeProp("username") val username: String,
									@SerializeProp("password") val password: String?,
									@SerializeProp("maxSize") val maxSize: Int = 5) : JdbcConnectionSpec
