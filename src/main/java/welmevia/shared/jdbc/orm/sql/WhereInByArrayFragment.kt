/*
 * Builds an IN or NOT IN condition on one column, optionally wrapped in a function call, against a
 * single array parameter that the database unnests into rows. buildSql always writes exactly one
 * placeholder, and prepare binds the whole collection to it as one Postgres array, so the SQL text
 * stays the same whatever the number of values.
 */
package welmevia.shared.jdbc.orm.sql

import welmevia.shared.collection.extensions.append
import welmevia.shared.jdbc.driver.postgres.PostgresArrayParameter
import welmevia.shared.jdbc.internal.JdbcContext
import welmevia.shared.jdbc.internal.JdbcStatement
import welmevia.shared.jdbc.orm.DbColumnDef
import welmevia.shared.jdbc.orm.select.PreparableSqlFragment

class WhereInByArrayFragment(
        val isNot: Boolean,
        val column: DbColumnDef,
        val values: Collection<Any?>,
        val transformColumnFn: String? = null) :
        PreparableSqlFragment {
    override fun buildSql(context: JdbcContext, resolver: SqlNameResolver): String =
            buildString {
                if (transformColumnFn == null)
                    append(resolver.getColumnName(column))
                else
                    append("$transformColumnFn(${resolver.getColumnName(column)})")

                // The doubled space this gives, as in "col NOT  IN", is harmless in SQL.
                if (isNot) append(" NOT ")
                // An empty array unnests to no rows, so IN matches nothing and NOT IN matches
                // every row.
                append(" IN ( SELECT( UNNEST(?) ) )")
            }

    override fun prepare(statement: JdbcStatement) {
        // The column definition goes along with the values when converting them, and the resulting
        // array fills the one placeholder written by buildSql.
        val jdbcArray = PostgresArrayParameter.toArrayValue(statement, column, values)
        statement.bind(jdbcArray, PostgresArrayParameter)
    }

    override fun appendParameterValues(context: JdbcContext, values: MutableList<Any?>) {
        values.append(this.values)
    }
}
