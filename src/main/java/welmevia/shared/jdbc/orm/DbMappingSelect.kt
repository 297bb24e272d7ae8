/*
 * Builds a select for mapped objects of type T. Each modifier turns the typed column key into its
 * DbColumnMapping through column, forwards it to the shared selector and returns this for
 * chaining. fetch, first and list pass the session and T's Java object type to the selector that
 * holds these conditions. The selector is a public field, so conditions added to it directly take
 * part too.
 */
package welmevia.shared.jdbc.orm

import welmevia.shared.jdbc.orm.select.DbSelectModifier
import welmevia.shared.jdbc.orm.select.DbViewBuilder
import kotlin.reflect.KClass

class DbMappingSelect<ID: Any, T: Any, C: DbColumn<T>> internal constructor(private val db: DbSession, private val type: KClass<T>, val selector: DbSelectModifier) {

  fun column(col: C): DbColumnMapping {
    return col.column
  }

  fun select(col: C): DbMappingSelect<ID, T, C> {
    selector.select(column(col))
    return this
  }

  fun orderByAsc(col: C): DbMappingSelect<ID, T, C> {
    selector.orderByAsc(column(col))
    return this
  }

  fun orderByDesc(col: C): DbMappingSelect<ID, T, C> {
    selector.orderByDesc(column(col))
    return this
  }

  fun whereEquals(col: C, value: Any): DbMappingSelect<ID, T, C> {
    selector.whereEquals(column(col), value)
    return this
  }

  fun whereNotEquals(col: C, value: Any): DbMappingSelect<ID, T, C> {
    selector.whereNotEquals(column(col), value)
    return this
  }

  fun whereTrue(col: C): DbMappingSelect<ID, T, C> {
    selector.whereTrue(column(col))
    return this
  }

  fun whereFalse(col: C): DbMappingSelect<ID, T, C> {
    selector.whereFalse(column(col))
    return this
  }

  fun whereNull(col: C): DbMappingSelect<ID, T, C> {
    selector.whereIsNull(column(col))
    return this
  }

  fun whereNotNull(col: C): DbMappingSelect<ID, T, C> {
    selector.whereNotNull(column(col))
    return this
  }

  /**
   * Copies the varargs into a list and forwards them to the collection overload.
   */
  fun whereIn(col: C, vararg values: Any): DbMappingSelect<ID, T, C> {
    return whereIn(col, values.toList())
  }

  fun whereIn(col: C, values: Collection<*>): DbMappingSelect<ID, T, C> {
    selector.whereIn(column(col), values)
    return this
  }

  /**
   * Returns the selector's DbViewBuilder, not this, so the chain on this type ends here.
   */
  fun whereIn(left: C, right: DbColumnMapping): DbViewBuilder {
    return selector.whereIn(column(left), right)
  }

  /**
   * javaObjectType gives the boxed class when T maps to a primitive, for example Integer for Int.
   */
  fun fetch(): T {
    return selector.fetch(db, type.javaObjectType)
  }

  fun first(): T? {
    return selector.first(db, type.javaObjectType)
  }

  fun list(): List<T> {
    return selector.list(db, type.javaObjectType)
  }

}
