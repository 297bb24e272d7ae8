/*
 * Scopes the update to the row whose id column equals id at construction. set adds values, and
 * update runs the update and closes it.
 */
package welmevia.shared.jdbc.orm

class DbMappingUpdate<ID, T: Any, C: DbColumn<T>> internal constructor(db: DbSession, table: DbTableMapping, idColumn: C, id: ID) {

  private val dbUpdate = db.update(table).whereEquals(idColumn.column, id)

  fun set(col: C, value: Any): DbMappingUpdate<ID, T, C> {
    dbUpdate.set(col.column, value)
    return this
  }

  fun update(): Int {
    return dbUpdate.executeAndClose()
  }

}
