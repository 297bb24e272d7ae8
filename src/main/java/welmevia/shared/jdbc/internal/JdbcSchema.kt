/*
 * Holds database metadata, a schema name and that schema's tables.
 */
package welmevia.shared.jdbc.internal

import java.sql.DatabaseMetaData

class JdbcSchema(
    val meta: DatabaseMetaData,
    val name: String,
    val tables: List<JdbcTable>)
