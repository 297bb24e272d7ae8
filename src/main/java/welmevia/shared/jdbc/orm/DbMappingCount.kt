/*
 * Wraps a count from the session so callers filter by typed column keys. Each where method unwraps
 * col.column, adds that condition to the shared count and returns this for chaining. Conditions
 * build up until execute, hasAny or hasNone runs the count and closes it, so each instance serves
 * one count.
 */
package welmevia.shared.jdbc.orm

class DbMappingCount<ID, T: Any, C: DbColumn<T>>(db: DbSession, table: DbTableMapping) {

  val count = db.count(table)

  fun whereIsNull(col: C): DbMappingCount<ID, T, C> {
    count.whereIsNull(col.column)
    return this
  }

  fun whereNotNull(col: C): DbMappingCount<ID, T, C> {
    count.whereNotNull(col.column)
    return this
  }

  fun whereEquals(col: C, value: Any): DbMappingCount<ID, T, C> {
    count.whereEquals(col.column, value)
    return this
  }

  fun whereNotEquals(col: C, value: Any): DbMappingCount<ID, T, C> {
    count.whereNotEquals(col.column, value)
    return this
  }

  fun whereLessThan(col: C, value: Any): DbMappingCount<ID, T, C> {
    count.whereLessThan(col.column, value)
    return this
  }

  fun whereGreaterThan(col: C, value: Any): DbMappingCount<ID, T, C> {
    count.whereGreaterThan(col.column, value)
    return this
  }

  fun whereTrue(col: C): DbMappingCount<ID, T, C> {
    return whereEquals(col, true)
  }

  fun whereFalse(col: C): DbMappingCount<ID, T, C> {
    return whereEquals(col, false)
  }

  fun whereIn(col: C, values: Collection<*>): DbMappingCount<ID, T, C> {
    count.whereIn(col.column, values)
    return this
  }

  fun execute(): Int {
    return count.executeAndClose()
  }

  /**
   * True for any count above zero. It runs and closes the count, so call only one of execute,
   * hasAny or hasNone.
   */
  fun hasAny(): Boolean {
    return execute() > 0
  }

  fun hasNone(): Boolean {
    return !hasAny()
  }

}
