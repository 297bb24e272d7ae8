package welmevia.shared.jdbc.internal

import welmevia.shared.serialization.SerializeAbstract

/** Base internal class for connection configuration.
 * @property CASE_KEY The key in JSON that will discriminate configuration types.
 * @property CONNECTION_TIMEOUT_MS The maximum wait time for a connection acquiral to be issued. **/
@SerializeAbstract
interface JdbcConnectionSpec {
    companion object {

        /**
         * Checkout waits at most 2000 ms, i.e. two seconds, for a connection.
         */
        const val CONNECTION_TIMEOUT_MS = 2000

        /** The key in config to indicate the type of JDBC data source we are working with. */
        internal const val CASE_KEY = "driver"
    }
}
