/*
 * Base class for declaring how a type maps onto a table. Subclasses call the protected helpers,
 * and each built column is added to the columns list. session binds the table, the optional
 * delete-flag column and an id supplier to a DbSession. The id column is resolved lazily, only
 * when that supplier is invoked, so every column must be declared by then.
 */
package welmevia.shared.jdbc.orm

import welmevia.shared.dao.DaoException
import welmevia.shared.event.EventSender
import kotlin.jvm.javaObjectType
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

open class DbTable<ID: Any, T: Any>(val tableName: String, val binding: KClass<T>) {
    private val table = DbBuilder.table(tableName, binding.javaObjectType)
    private val columns = mutableListOf<DbColumn<T>>()
    private var deleteColumn: DbColumn<T>? = null
    // Prefers sequenced key columns, falling back to any key column; exactly one must remain.
    private val singleIdColumn by lazy {
        // With key columns a (sequenced) and b, only a qualifies. With unsequenced keys b and c,
        // both remain and the lookup throws.
        val idColumns = columns.filter { it.column.isKey && it.column.isSequenced }
            .ifEmpty { columns.filter { it.column.isKey } }
        if (idColumns.isEmpty()) throw DaoException("No id column for ${table.tableName}")
        if (idColumns.size > 1) throw DaoException("Too many id columns for ${table.tableName}")
        idColumns.first()
    }

    protected fun column(name: String): DbColumnBuilder<T> {
        // Each mapping handed back through this callback becomes a DbColumn appended to columns,
        // the list singleIdColumn later searches.
        return DbColumnBuilder<T>(name, table) { mapping ->
            DbColumn<T>(mapping).also { columns.add(it) }
        }
    }

    protected fun id(columnName: String): DbColumn<T> {
        return column(columnName).id().build()
    }
    protected fun key(columnName: String): DbColumn<T> {
        return column(columnName).key().build()
    }
    protected fun noSetter(columnName: String): DbColumn<T> {
        return column(columnName).noSetter().build()
    }
    protected fun property(columnName: String): DbColumn<T> {
        return column(columnName).build()
    }
    protected fun<T : Any, R> property(columnName: String, property: KProperty1<T, R>): DbColumn<T> {
        return column(columnName).property(property).build()
    }
    protected fun constructor(columnName: String): DbColumn<T> {
        return column(columnName).constructor().build()
    }
    protected fun<T : Any, R> constructor(columnName: String, property: KProperty1<T, R>): DbColumn<T> {
        return column(columnName).property(property).constructor().build()
    }
    protected fun serializeList(columnName: String, elementType: KClass<*>): DbColumn<T> {
        return column(columnName).serializeList(elementType).build()
    }
    protected fun deleteFlag(columnName: String = "isDeleted"): DbColumn<T> {
        // A table allows only one delete flag, so a second call throws before registering another
        // column.
        if (deleteColumn != null) throw IllegalArgumentException("Delete column already set")
        deleteColumn = column(columnName).build()
        return deleteColumn!!
    }
    protected fun version(): DbColumn<T> {
        return DbBuilder.version(table).let { DbColumn<T>(it) }.also { columns.add(it) }
    }

    fun session(db: DbSession, sender: EventSender? = null): DbTableSession<ID, T, DbColumn<T>> {
        // deleteColumn is read at this call, so deleteFlag must come first. Passing the id as a
        // supplier defers the lookup and its exceptions.
        return DbTableSession(db, sender, binding, table, deleteColumn) { singleIdColumn }
    }
}
