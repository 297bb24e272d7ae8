/*
 * Holds an HSQL location string and is selected when the serialized "driver" key is "hsql".
 */
package welmevia.shared.jdbc.driver.hsql

import welmevia.shared.jdbc.internal.JdbcConnectionSpec
import welmevia.shared.serialization.SerializeCase
import welmevia.shared.serialization.SerializeProp
import kotlin.jvm.JvmStatic

@SerializeCase(key = "driver", value = "hsql")
class HsqlJdbcConnectionSpec(@SerializeProp("value") val value: String) : JdbcConnectionSpec {

	companion object {
		/**
		 * For example, mem("test") gives "mem:test", and file("/data/db") gives "file:/data/db".
		 */
		@JvmStatic fun mem(name: String) = HsqlJdbcConnectionSpec("mem:$name")
		@JvmStatic fun file(path: String) = HsqlJdbcConnectionSpec("file:$path")
	}

	/**
	 * Returns the raw prefixed value, with no added text.
	 */
	override fun toString() = value

}
