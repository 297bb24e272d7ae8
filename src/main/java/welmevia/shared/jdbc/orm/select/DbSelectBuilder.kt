/*
 * Builds a single-table SELECT: callers add selected columns or bound input values, set the FROM
 * table once, and add equality conditions, then render the text with buildSql. prepare binds
 * parameters to a JdbcStatement, and appendParameterValues collects them into a list. Both follow
 * the placeholder order of the SQL: select list, then FROM, then WHERE. All three entry points
 * throw IllegalStateException until from has been called.
 */
package welmevia.shared.jdbc.orm.select

import welmevia.shared.jdbc.exception.JdbcException
import welmevia.shared.jdbc.internal.JdbcContext
import welmevia.shared.jdbc.internal.JdbcStatement
import welmevia.shared.jdbc.internal.Preparable
import welmevia.shared.jdbc.orm.DbColumnDef
import welmevia.shared.jdbc.orm.DbTableDef
import welmevia.shared.jdbc.orm.sql.SqlFromClause
import welmevia.shared.jdbc.orm.sql.SqlNameResolver
import welmevia.shared.jdbc.orm.sql.SqlWhereClause

import java.util.LinkedList

/**
 * Select columns from one table and where
 */
class DbSelectBuilder : Preparable {
    /**
     * Each selected item renders its own SQL fragment and supplies its own bind parameters. A
     * column name binds nothing.
     */
    private sealed class Column : Preparable {
        abstract fun toSql(resolver: SqlNameResolver): String

        class Name(val column: DbColumnDef) : Column() {
            override fun toSql(resolver: SqlNameResolver): String {
                return resolver.getColumnName(column)
            }

            override fun prepare(statement: JdbcStatement) {}

            override fun appendParameterValues(context: JdbcContext, values: MutableList<Any?>) {}
        }

        /**
         * A literal value selected as a ? placeholder. It is bound positionally, ahead of any FROM
         * and WHERE parameters.
         */
        class Input(val value: Any?) : Column() {
            override fun toSql(resolver: SqlNameResolver): String {
                return "?"
            }

            @Throws(JdbcException::class)
            override fun prepare(statement: JdbcStatement) {
                statement.bind(this.value)
            }

            override fun appendParameterValues(context: JdbcContext, values: MutableList<Any?>) {
                values.add(this.value)
            }
        }
    }

    /**
     * Kept in call order, which fixes both the select-list order and the bind order.
     */
    private val columns = LinkedList<Column>()
    val whereClause = SqlWhereClause()
    var fromClause: SqlFromClause? = null

    var primaryTable: DbTableDef? = null
        private set

    fun column(column: DbColumnDef): DbSelectBuilder {
        columns.add(Column.Name(column))
        return this
    }

    fun input(value: Any?): DbSelectBuilder {
        columns.add(Column.Input(value))
        return this
    }

    fun whereEquals(column: DbColumnDef, value: Any?): DbSelectBuilder {
        whereClause.whereEquals(column, value)
        return this
    }

    /**
     * Calling from a second time throws, so the primary table and FROM clause never change once
     * set.
     */
    fun from(table: DbTableDef): DbSelectBuilder {
        if (fromClause != null) {
            throw IllegalStateException("FROM is already define, current: $fromClause, setting: $table")
        }
        primaryTable = table
        fromClause = SqlFromClause(table)
        return this
    }

    fun buildSql(context: JdbcContext, resolver: SqlNameResolver = SqlNameResolver.NULL): String {
        if (fromClause == null) throw IllegalStateException("FROM is not defined")
        return buildString {
            append("SELECT ")
            columns.joinTo(this, ", ") { it.toSql(resolver) }
            append(fromClause!!.buildSqlClause(context, resolver))
            append(whereClause.buildSqlWithWhere(context, resolver))
        }
    }

    @Throws(JdbcException::class)
    override fun prepare(statement: JdbcStatement) {
        if (fromClause == null) throw IllegalStateException("FROM is not defined")
        // This order must match the placeholder order in buildSql: select inputs, then FROM, then
        // WHERE. Swapping steps would bind values to the wrong placeholders.
        columns.forEach { it.prepare(statement) }
        fromClause!!.prepare(statement)
        whereClause.prepare(statement)
    }

    /**
     * Mirrors prepare step for step, so the list holds values in the same positions as the bound
     * parameters.
     */
    override fun appendParameterValues(context: JdbcContext, values: MutableList<Any?>) {
        if (fromClause == null) throw IllegalStateException("FROM is not defined")
        columns.forEach { it.appendParameterValues(context, values) }
        fromClause!!.appendParameterValues(context, values)
        whereClause.appendParameterValues(context, values)
    }
}
