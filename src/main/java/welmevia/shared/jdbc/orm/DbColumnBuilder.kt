/*
 * A fluent wrapper around DbBuilder's column mapping builder. Each flag method forwards to the
 * underlying builder and returns this for chaining. build() then finishes the mapping and passes
 * it to the callback given at construction, which produces the typed DbColumn.
 */
package welmevia.shared.jdbc.orm

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

class DbColumnBuilder<T : Any> internal constructor(
    columnName: String,
    table: DbTableMapping,
    private val callback: (DbColumnMapping) -> DbColumn<T>
) {

    private val builder = DbBuilder.column(table, columnName)

    fun id(): DbColumnBuilder<T> {
        builder.id()
        return this
    }

    fun key(): DbColumnBuilder<T> {
        builder.key()
        return this
    }

    fun constructor(): DbColumnBuilder<T> {
        builder.constructor()
        return this
    }

    /**
     * This method declares its own T, which shadows the class's T, so the same builder is returned
     * retyped to the property's owner type. The cast is unchecked because generic types are erased
     * at runtime.
     */
    fun <T : Any, R> property(property: KProperty1<T, R>): DbColumnBuilder<T> {
        builder.property(property)
        @Suppress("UNCHECKED_CAST")
        return this as DbColumnBuilder<T>
    }

    fun property(): DbColumnBuilder<T> {
        return this
    }

    fun noSetter(): DbColumnBuilder<T> {
        builder.noSetter()
        return this
    }

    fun serializeList(elementType: KClass<*>): DbColumnBuilder<T> {
        builder.serializeList(elementType.java)
        return this
    }

    fun custom(fn: DbBuilder.DbColumnMappingBuilder.() -> Unit): DbColumnBuilder<T> {
        fn.invoke(builder)
        return this
    }

    /**
     * The caller that supplied the callback decides how the finished mapping becomes a DbColumn.
     */
    fun build(): DbColumn<T> {
        val mapping = builder.build()
        return callback(mapping)
    }

}
