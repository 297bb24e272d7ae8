/*
 * Builds and runs one SQL INSERT for a table, filled either from VALUES placeholders or from a
 * SELECT. Callers chain set, setSerialize, setFrom and whereEquals calls, and each target column
 * is recorded in insertColumns in call order. Once setFrom or whereEquals creates the SELECT,
 * later values become SELECT inputs instead of VALUES entries. toSql renders the statement from
 * this state. executeAndClose parses that SQL, binds parameters in the same order, runs it and
 * closes the statement.
 */
package welmevia.shared.jdbc.orm

import welmevia.shared.dao.DaoTransientException
import welmevia.shared.dao.DaoValueException
import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor
import welmevia.shared.jdbc.exception.JdbcException
import welmevia.shared.jdbc.exception.JdbcValueException
import welmevia.shared.jdbc.internal.JdbcConnection
import welmevia.shared.jdbc.internal.JdbcStatement
import welmevia.shared.jdbc.orm.select.DbSelectBuilder
import welmevia.shared.serialization.Syntax
import welmevia.shared.transform.TransformException
import welmevia.shared.util.StringUtil
import java.util.LinkedList

@Suppress("MemberVisibilityCanBePrivate")
class DbInsert(private val connection: JdbcConnection, private val table: DbTableDef) {

    /**
     * One entry of the INSERT column list. A Value binds one parameter in VALUES form, while an
     * Inner marks a column whose value the SELECT supplies.
     */
    private sealed class InsertColumn(val column: DbColumnDef) {

        abstract fun toValueSql(): String
        @Throws(DaoTransientException::class, DaoValueException::class)
        abstract fun prepare(statement: JdbcStatement)

        class Value(column: DbColumnDef, val value: Any?, val adaptor: JdbcValueAdaptor<*>) : InsertColumn(column) {
            override fun toValueSql(): String {
                return "?"
            }

            @Throws(DaoTransientException::class, DaoValueException::class)
            override fun prepare(statement: JdbcStatement) {
                try {
                    statement.bind(value, adaptor)
                } catch (ex: JdbcException) {
                    // The rethrown error names the column and the value with its type, so the
                    // message shows which assignment failed.
                    throw DaoUtil.rethrowChange("Column($column) = ${StringUtil.toStringAndType(value)}: ${ex.message}", ex)
                }
            }
        }

        class Inner(column: DbColumnDef) : InsertColumn(column) {
            override fun toValueSql(): String {
                return ""
            }

            override fun prepare(statement: JdbcStatement) {
            }
        }
    }

    /**
     * The order of this list fixes the INSERT column list and, in VALUES form, the placeholder and
     * binding order.
     */
    private val insertColumns = LinkedList<InsertColumn>()

    private var select: DbSelectBuilder? = null

    /**
     * The SELECT is created on first use. Values set before then become inputs of the SELECT, so
     * the INSERT column list and the SELECT column list stay aligned.
     */
    private fun getOrNewSelect(column: DbColumnDef): DbSelectBuilder {
        if (select == null) {
            select = DbSelectBuilder().also { select ->
                insertColumns.forEach {
                    // For example, set(a, 1) followed by setFrom(b, x.c) makes the SELECT take
                    // input 1 and then column c, which lines up with INSERT columns a and b.
                    if (it is InsertColumn.Value) select.input(it.value) else select.column(it.column)
                }
                // The FROM table comes from the column that triggered creation, so the first
                // setFrom or whereEquals call picks the source table.
                select.from(column.table)
            }
        }
        return this.select!!
    }

    fun setFrom(dest: DbColumnDef, source: DbColumnDef): DbInsert {
        getOrNewSelect(source)
            .column(source)
        insertColumns.add(InsertColumn.Inner(dest))
        return this
    }

    @Throws(DaoValueException::class)
    fun setSerialize(column: DbColumnDef, value: Any?): DbInsert {
        try {
            val serializer = connection.context.serializer
            // This local shadows the parameter, so the JSON text is what gets stored, and the
            // adaptor is chosen for that text.
            val value = serializer.serialize(Syntax.JSON, value)
            return set(column, value)
        }
        catch (ex: TransformException) {
            throw DaoValueException("Transform Exception on column ($column)", ex)
        }
    }

    @Throws(DaoValueException::class)
    operator fun set(column: DbColumnDef, value: Any?): DbInsert {
        try {
            // The adaptor is picked from the column and the runtime value, and a
            // JdbcValueException from that lookup becomes a DaoValueException.
            val adaptor = DaoUtil.getBestAdaptor(connection, column, value)
            return set(column, value, adaptor)
        } catch (e: JdbcValueException) {
            throw DaoValueException(e)
        }
    }


    fun set(column: DbColumnDef, value: Any?, adaptor: JdbcValueAdaptor<*>): DbInsert {
        // Once a SELECT exists, the value goes in as a SELECT input and the adaptor argument is
        // not used.
        if (select != null) {
            insertColumns.add(InsertColumn.Inner(column))
            select!!.input(value)
        } else {
            insertColumns.add(InsertColumn.Value(column, value, adaptor))
        }
        return this
    }


    enum class OnDuplicate {
        THROW,
        SKIP,   //Skip command
        UPDATE
    }

    private var onDuplicate: OnDuplicate = OnDuplicate.THROW

    fun onDuplicateSkip(): DbInsert {
        onDuplicate = OnDuplicate.SKIP
        return this
    }

    fun onDuplicateUpdate(): DbInsert {
        onDuplicate = OnDuplicate.UPDATE
        return this
    }

    fun whereEquals(column: DbColumnDef, value: Any?): DbInsert {
        // Creates the SELECT if needed, so calling this method before any setFrom switches the
        // statement to INSERT ... SELECT and moves earlier values into the SELECT.
        getOrNewSelect(column).whereEquals(column, value)
        return this
    }

    fun toSql(): String {
        // For example, set(a, 1) and set(b, 2) on table t give INSERT INTO t (a,b) VALUES (?,?),
        // and onDuplicateSkip adds ON CONFLICT DO NOTHING. UPDATE throws here, before any
        // statement is parsed.
        return buildString {
            append("INSERT INTO ").append(table.tableName).append(" (")
            insertColumns.joinTo(this, ",") {
                it.column.columnName
            }
            append(") ")
            if (select == null) {
                append("VALUES (")
                insertColumns.joinTo(this, ",") {
                    it.toValueSql()
                }
                append(")")
            } else {
                append(select!!.buildSql(connection.context))
            }
            when (onDuplicate) {
                OnDuplicate.SKIP -> {
                    append(" ON CONFLICT DO NOTHING")
                }
                OnDuplicate.UPDATE -> {
                    throw IllegalArgumentException("OnDuplicate.UPDATE is not currently supported")
                }
                else -> {
                }
            }
        }
    }

    @Throws(DaoTransientException::class, DaoValueException::class)
    fun executeAndClose(): Int {
        val sql = toSql()
        val statement = connection.parse(sql)
        try {
            // Binds insert values when there is no SELECT, otherwise the SELECT's parameters. This
            // must match the placeholder order produced by toSql.
            if (select == null) {
                // In SELECT form, Value entries are bound as the SELECT's inputs, so binding them
                // here too would duplicate parameters.
                insertColumns.forEach {
                    it.prepare(statement)
                }
            }
            select?.prepare(statement)

            return statement.executeAndClose()
        } catch (ex: JdbcException) {
            throw DaoUtil.rethrowChange(ex)
        } finally {
            // Runs on success and on failure, so a statement whose binding failed is still closed.
            statement.close()
        }
    }

    fun toDebugString(): String {
        // Gives only the SQL text, without bound values, and throws in the same cases as toSql.
        return toSql()
    }
}
