/*
 * Connection spec selected when driver is readwrite. It pairs a read-write spec with an optional
 * read-only spec and a flag enabling read-only use.
 */
package welmevia.shared.jdbc.internal

import welmevia.shared.serialization.SerializeCase
import welmevia.shared.serialization.SerializeProp

@SerializeCase(key = "driver",value = "readwrite")
class ReadWriteJdbcConnectionSpec constructor(
    @SerializeProp("readwrite")val readwrite: JdbcConnectionSpec,
    @SerializeProp("readonly")val readonly: JdbcConnectionSpec?,
    @SerializeProp("readonlyEnabled")val readonlyEnabled: Boolean): JdbcConnectionSpec {

}
