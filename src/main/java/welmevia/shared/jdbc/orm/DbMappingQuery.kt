/*
 * Wraps a session query so callers use typed column keys. column picks the selected column, and
 * each where method adds a condition on col.column and returns this. get or list then runs the
 * query, using the Java class of the given Kotlin class.
 */
package welmevia.shared.jdbc.orm

import kotlin.reflect.KClass

class DbMappingQuery<ID, T: Any, C: DbColumn<T>> internal constructor(db: DbSession, table: DbTableMapping) {

  val query = db.query(table)

  fun column(col: C): DbMappingQuery<ID, T, C> {
    query.column(col.column)
    return this
  }

  fun whereEquals(col: C, value: Any): DbMappingQuery<ID, T, C> {
    query.whereEquals(col.column, value)
    return this
  }

  fun whereTrue(col: C): DbMappingQuery<ID, T, C> {
    whereEquals(col, true)
    return this
  }

  fun whereFalse(col: C): DbMappingQuery<ID, T, C> {
    whereEquals(col, false)
    return this
  }

  fun whereIn(col: C, values: Collection<*>): DbMappingQuery<ID, T, C> {
    query.whereIn(col.column, values)
    return this
  }

  fun whereNull(col: C): DbMappingQuery<ID, T, C> {
    query.whereIsNull(col.column)
    return this
  }

  fun whereNotNull(col: C): DbMappingQuery<ID, T, C> {
    query.whereNotNull(col.column)
    return this
  }

  /**
   * Unwraps the KClass to its Java class for query.get and casts the result to E without a check.
   */
  fun <E: Any> get(col: C, type: KClass<E>): E {
    return query.get(col.column, type.java) as E
  }

  fun <E: Any> list(col: C, type: KClass<E>): List<E> {
    return query.list(col.column, type.java)
  }


}
