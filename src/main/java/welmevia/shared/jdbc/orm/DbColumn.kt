/*
 * Wraps a DbColumnMapping and tags it with the Kotlin value type T.
 */
package welmevia.shared.jdbc.orm

class DbColumn<T : Any>(val column: DbColumnMapping)
